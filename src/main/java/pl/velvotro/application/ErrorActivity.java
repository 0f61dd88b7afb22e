/*
 * Error screen built on the BaseActivity shell with the toolbar hidden; its back button always
 * starts MainActivity, whatever screen preceded the error.
 */
package pl.velvotro.application;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import pl.velvotro.application.models.LanguagePages;

public class ErrorActivity extends BaseActivity {
    private boolean actionBarEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button mBackView = (Button) findViewById(R.id.btBack);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves through Base directly, not through the History navigation that
                // onBackPressed uses.
                Base.getInstance().startApplicationActivity("MainActivity");
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_error;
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
