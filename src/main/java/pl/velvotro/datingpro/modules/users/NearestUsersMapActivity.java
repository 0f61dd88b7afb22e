/*
 * Shows the found users on a map by embedding a MapFragment that receives the search point and
 * radius from the launching intent. onCreate sets up a toolbar whose back arrow finishes the
 * activity. It then copies lat, lon and range into the fragment's arguments, adds the fragment to
 * mapContainer and records the screen in History.
 */
package pl.velvotro.datingpro.modules.users;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.R;

/**
 * Map activity to show found people on the map
 */
public class NearestUsersMapActivity extends AppCompatActivity {
    private String latitude = "0.0";
    private String longitude = "0.0";
    /**
     * The initial value 20 is replaced by the intent's range, which reads as 0 when that extra is
     * absent.
     */
    private Integer range = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_map);

        Toolbar toolbar = (Toolbar) findViewById(R.id.map_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.background));
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(pl.velvotro.application.R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NearestUsersMapActivity.this.finish();
            }
        });

        LanguagePages languagePages = LanguagePages.getInstance();
        getSupportActionBar().setTitle(languagePages.get("title_nearest_users", getTitle().toString()));

        try {
            latitude = getIntent().getStringExtra("lat");
            longitude = getIntent().getStringExtra("lon");
            range = getIntent().getIntExtra("range", 0);
        } catch (Exception e) {
            Messages.getInstance().add("Parameters not defined!");
            finish();
        }

        // The argument keys match the extras the list screen sends, so the fragment gets the same
        // point and radius used for the list search.
        MapFragment fragment = new MapFragment();
        Bundle bundle = new Bundle();
        bundle.putString("lat", latitude);
        bundle.putString("lon", longitude);
        bundle.putInt("range", range);
        fragment.setArguments(bundle);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.mapContainer, fragment);
        fragmentTransaction.commit();

        setHistoryNoFinish();
    }

    /**
     * Adds the no_finish flag to the intent before storing its extras in History, so the entry
     * carries the flag along with the search parameters.
     */
    public void setHistoryNoFinish() {
        getIntent().putExtra("no_finish", true);
        History.getInstance().add(this.getClass().getCanonicalName(), getIntent().getExtras());
    }
}
