/*
 * Screen built on the BaseActivity shell with the toolbar hidden. Tapping its button starts
 * MainActivity only when Utils reports an internet connection; while offline, taps do nothing.
 */
package pl.velvotro.application;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.util.Utils;

/**
 * Checks is device connected to Internet before returning to the main screen
 */
public class ConnectActivity extends BaseActivity {
    /**
     * BaseActivity reads this value through the isActionBar override below, so the toolbar is
     * hidden on this screen.
     */
    private boolean actionBarEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button mConnectView = (Button) findViewById(R.id.btConnect);
        mConnectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No feedback is given when the device is still offline; the user stays here and
                // can tap again.
                if (Utils.isConnectedToInternet()) {
                    Base.getInstance().startApplicationActivity("MainActivity");
                }
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_connect;
    }

    @Override
    public boolean isActionBar() {
        return actionBarEnabled;
    }

    @Override
    protected LanguagePages setLangs() {
        return super.setLangs();
    }
}
