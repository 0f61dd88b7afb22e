/*
 * Obtains the device position from the GPS and network providers and hands it, with a radius the
 * user types, to the nearest-users list. The screen also shows whether each provider is on, its
 * status and its latest fix. onCreate seeds mLocation from the cached fixes. onResume subscribes
 * locationListener to both providers, or asks for the missing permissions, and onPause
 * unsubscribes it, so the listener runs only while the screen is in front. The listener keeps
 * mLocation current, and findPeople reads it together with editRange when the find button is
 * pressed. Visible text comes from LanguagePages, with string resources given as defaults.
 */
package pl.velvotro.datingpro.modules.users;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.R;

/**
 * Activity to find nearest users by circle center and range.
 * First you need to get the current position by GPS/network, after that you can set the circle range and find people around.
 */
public class NearestUsersActivity extends BaseActivity {
    /**
     * Radius typed by the user; findPeople accepts only whole numbers from 1 to 500, and the list
     * screen multiplies the value by 1000 before sending it.
     */
    EditText editRange;
    TextView tvEnabledGPS;
    TextView tvStatusGPS;
    TextView tvLocationGPS;
    TextView tvEnabledNet;
    TextView tvStatusNet;
    TextView tvLocationNet;
    private LocationManager locationManager;
    private Button mLocationSettings;
    private Button mBtnFind;
    /**
     * Latest known position; it stays null until a cached fix or a listener update arrives, and
     * findPeople refuses to search while it is null.
     */
    private Location mLocation = null;
    /**
     * Shared translation lookup; each get call here passes the matching string resource as the
     * second argument.
     */
    LanguagePages lang = LanguagePages.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tvEnabledGPS = (TextView) findViewById(R.id.tvEnabledGPS);
        tvStatusGPS = (TextView) findViewById(R.id.tvStatusGPS);
        tvLocationGPS = (TextView) findViewById(R.id.tvLocationGPS);
        tvEnabledNet = (TextView) findViewById(R.id.tvEnabledNet);
        tvStatusNet = (TextView) findViewById(R.id.tvStatusNet);
        tvLocationNet = (TextView) findViewById(R.id.tvLocationNet);
        editRange = (EditText) findViewById(R.id.editRange);



        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);

        Location tLocation1 = null;
        Location tLocation2 = null;

        // A SecurityException is swallowed; if it comes from the GPS lookup, the network lookup is
        // skipped too, and whichever candidate stayed null is simply not used.
        try {
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {

                tLocation1 = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {

                tLocation2 = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {  }

        // A cached GPS fix takes precedence over a network fix; with neither, mLocation stays null
        // until the listener reports.
        if (tLocation1 != null) {
            mLocation = tLocation1;
        } else if (tLocation2 != null){
            mLocation  = tLocation2;
        }

        /**
         * Button listener for to enable GPS, lets redirect to location settings.
         */
        mLocationSettings = (Button) findViewById(R.id.btn_location_settings);
        mLocationSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickLocationSettings(view);
            }
        });

        /**
         * Find people by circle around position and range.
         */
        mBtnFind = (Button) findViewById(R.id.btn_find_people_near);
        mBtnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findPeople();
            }
        });
    }

    /**
     * When activity was resumed, we need check GPS again and again
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Updates are requested only when both fine and coarse permissions are held; both
        // providers feed the same listener, with a minimum interval of 10 000 ms and a minimum
        // distance of 10 m.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    10 * 1000, 10, locationListener);

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    10 * 1000, 10, locationListener);

            checkEnabled();

        } else {
            // Collects only the permissions still missing (for example just ACCESS_COARSE_LOCATION
            // when fine is already granted) and passes them to getPermissions; no updates are
            // requested on this pass.
            ArrayList<String> perms = new ArrayList<>();

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            getPermissions(perms);
        }

    }

    /**
     * Interface on location changes
     */
    private LocationListener locationListener = new LocationListener() {

        // Shows the new fix under its provider's row and makes it the position findPeople will
        // send, so the latest fix from either provider overwrites the earlier one.
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
            mLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Shows the raw integer status code from the callback; providers other than GPS and
            // network are ignored.
            String statusText = lang.get("text_status", getString(R.string.text_status));
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                tvStatusGPS.setText(statusText + ": " + String.valueOf(status));
            } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                tvStatusNet.setText(statusText + ": " + String.valueOf(status));
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            checkEnabled();
            // Refreshes the enabled labels, then shows the newly enabled provider's cached fix if
            // either permission is held; this path does not change mLocation.
            if (ActivityCompat.checkSelfPermission(NearestUsersActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(NearestUsersActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                showLocation(locationManager.getLastKnownLocation(provider));
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            checkEnabled();
        }
    };

    /**
     * Show formatted location data from GPS/Network in the matching text view
     * @param location UserLocation
     */
    private void showLocation(Location location) {
        // A null location, such as an empty cache, leaves the text views unchanged; fixes from any
        // provider other than GPS or network are not displayed.
        if (location == null)
            return;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            tvLocationGPS.setText(formatLocation(location));
        } else if (location.getProvider().equals(
                LocationManager.NETWORK_PROVIDER)) {
            tvLocationNet.setText(formatLocation(location));
        }
    }

    /**
     * Display coordinates in format
     * Lat = xxxx.xxxx lon = xxxx.xxxx time = yyyy-MM-dd HH:mm:ss
     * @param location UserLocation
     * @return formatted text, empty when location is null
     */
    private String formatLocation(Location location) {
        if (location == null)
            return "";
        // Example: latitude 52.2297 and longitude 21.0122 become "lat = 52.229700, lon =
        // 21.012200, time = " after the translated prefix. The date as yyyy-MM-dd and the time as
        // HH:mm:ss follow, both read from the single Date argument by index 3.
        String coordLang = lang.get("text_coordinates", getString(R.string.text_coordinates));
        return String.format(
                coordLang + ": lat = %1$.6f, lon = %2$.6f, time = %3$tF %3$tT",
                location.getLatitude(), location.getLongitude(), new Date(
                        location.getTime()));
    }

    /**
     * Show whether the GPS and network providers are enabled
     */
    private void checkEnabled() {
        // Each label is the translated prefix joined directly to the translated true or false word
        // with no separator, so any spacing must be part of the text_enabled string.
        String enabledLang = lang.get("text_enabled", getString(R.string.text_enabled));
        String trueLang = lang.get("text_true", getString(R.string.text_true));
        String falseLang = lang.get("text_false", getString(R.string.text_false));
        String gpsEnabledText = falseLang;
        Boolean gpsActived = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (gpsActived) {
            gpsEnabledText = trueLang;
        }

        String netEnabledText = falseLang;
        Boolean netActived = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (netActived) {
            netEnabledText = trueLang;
        }

        tvEnabledGPS.setText(enabledLang + gpsEnabledText);
        tvEnabledNet.setText(enabledLang + netEnabledText);

    }

    /**
     * When activity was paused, we should remove GPS service again
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Updates are removed if either permission is held, while onResume registers them only
        // when both are; removing the listener stops callbacks while the screen is paused.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Open a settings location window
     * @param view clicked view
     */
    public void onClickLocationSettings(View view) {
        startActivity(new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Is creating searched range and start activity which show result in ListView
     */
    private void findPeople() {
        // Without a position the search is not started, and an error message is shown instead.
        if (mLocation == null) {
            String errorLang = lang.get("error_coordinates", getString(R.string.error_coordinates));
            showMessage(errorLang);
        } else {
            String errorRangeLang = lang.get("error_range", getString(R.string.error_range));
            Integer range;
            // Non-numeric or empty text makes parseInt throw, which shows the range error and
            // returns; for example "25" passes, while "0", "501" and "abc" are all rejected.
            try {
                range = Integer.parseInt(editRange.getText().toString());
            } catch (Exception e) {
                showMessage(errorRangeLang);
                return;
            }
            if (range == null || range < 1 || range > 500) {
                showMessage(errorRangeLang);
            } else {
                // Coordinates travel as string extras and the range as an int extra, matching how
                // NearestUsersListActivity reads them; finish closes this screen after the list is
                // launched.
                Intent intent = new Intent(NearestUsersActivity.this, NearestUsersListActivity.class);
                String latitude =  String.valueOf(mLocation.getLatitude());
                String longitude =  String.valueOf(mLocation.getLongitude());

                intent.putExtra("lat", latitude);
                intent.putExtra("lon", longitude);
                intent.putExtra("range", range);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_nearest_users;
    }

    @Override
    protected int getActiveMenuItemId () {
        return R.id.nav_nearest_users;
    }

    @Override
    protected LanguagePages setLangs(){
        // Applies translated text to the static titles and both buttons, with the current title or
        // string resources given as defaults, so mLocationSettings and mBtnFind must already be
        // assigned.
        LanguagePages languagePages = super.setLangs();

        getSupportActionBar().setTitle(languagePages.get("title_nearest_users", getTitle().toString()));
        ((TextView) findViewById(R.id.tvTitleGPS)).setText(languagePages.get("provider_gps", getString(R.string.provider_gps)));
        ((TextView) findViewById(R.id.tvTitleNet)).setText(languagePages.get("text_network", getString(R.string.text_network)));
        ((TextView) findViewById(R.id.tvTitleRadius)).setText(languagePages.get("text_radius", getString(R.string.text_radius)));
        mLocationSettings.setText(languagePages.get("btn_gps_settings", getString(R.string.btn_gps_settings)));
        mBtnFind.setText(languagePages.get("find_people", getString(R.string.find_people)));

        return languagePages;
    }
}
