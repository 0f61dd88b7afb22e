/*
 * Drives the nearby-users screens under Robolectric against the stub server. The first test gives
 * the device a GPS fix at Warsaw and checks that an out-of-range distance is refused on the search
 * screen. It then checks that a valid range starts the list screen, which pages through the users
 * one at a time behind a "more" row. The second test opens the map screen straight from an intent,
 * takes the GoogleMap through getMapAsync and waits for its markers. It then taps one marker and
 * follows the dialog's only entry to a profile. waitForRows forces a layout on every poll so the
 * RecyclerView has child views to count, and names reads the user-name texts off those children.
 */
package pl.velvotro.datingpro.modules.users;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pl.velvotro.datingpro.R;
import pl.velvotro.testing.AppTest;
import stubserver.modules.NearestUsersEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NearestUsersTest extends AppTest {
    /**
     * Serves as the device's fix in the list test and as the intent's coordinates in the map test,
     * so both searches are centred on the same point.
     */
    private static final double WARSAW_LAT = 52.2297;
    private static final double WARSAW_LON = 21.0122;

    @Test
    public void findingPeopleNearbyListsThemPageByPage() {
        signIn("anna@example.com", "secret1");
        // With one user per page, the two users inside 300 km need two requests, which is what
        // makes the "more" row appear and then disappear.
        server().module(NearestUsersEndpoints.class).perPage = 1;
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the screen opens, so no runtime permission
        // request stands between the click and the search.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(WARSAW_LAT);
        fix.setLongitude(WARSAW_LON);
        // The provider is enabled and given this fix as its last known location, so the shadow
        // LocationManager has a location to report at once.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        NearestUsersActivity search = show(NearestUsersActivity.class, null);
        EditText range = (EditText) search.findViewById(R.id.editRange);
        range.setText("600");
        search.findViewById(R.id.btn_find_people_near).performClick();
        // Running the main looper's pending work puts the validation message on screen before the
        // texts are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // 600 lies above the 1–500 km bounds named in the message; the screen's texts serve as the
        // failure message, so a miss shows what was on screen instead.
        assertTrue(texts(search).toString(), texts(search).contains("Enter a range from 1 to 500 km"));
        // A refused range must not open the list screen.
        assertNull(shadowOf(search).getNextStartedActivity());

        // Kraków is about 250 km from Warsaw: 300 km takes in both seed users, one per page.
        range.setText("300");
        search.findViewById(R.id.btn_find_people_near).performClick();
        NearestUsersListActivity list = started(NearestUsersListActivity.class);
        final RecyclerView users = (RecyclerView) list.findViewById(R.id.users_list_rv);
        // Two children after the first page: one user row plus the footer row that holds btMore.
        waitForRows(users, 2);
        assertEquals("[TomB]", names(users).toString());

        // Child 1 is the footer, so its button is the one that asks for the next page.
        View more = users.getChildAt(1).findViewById(R.id.btMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        // Page two adds a user row, giving two users plus the footer, three children in all.
        waitForRows(users, 3);
        assertEquals("[TomB, AnnaK]", names(users).toString());
        // The footer's button is hidden once the last page has come in.
        assertEquals(View.GONE, users.getChildAt(2).findViewById(R.id.btMore).getVisibility());
    }

    @Test
    public void theMapShowsAMarkerPerPlaceAndATapOpensTheProfile() {
        signIn("anna@example.com", "secret1");
        // The coordinates travel as String extras and the range as an int extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearestUsersMapActivity.class)
                .putExtra("lat", String.valueOf(WARSAW_LAT)).putExtra("lon", String.valueOf(WARSAW_LON)).putExtra("range", 300);
        NearestUsersMapActivity activity = show(NearestUsersMapActivity.class, intent);
        // The app's MapFragment sits in mapContainer and hosts a SupportMapFragment under the id
        // map in its child fragment manager.
        MapFragment fragment = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapContainer);
        // A one-element array lets the anonymous callback hand the map back out of its final
        // capture.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Waits until the map is ready and carries one marker per place, Warsaw and Kraków.
        waitFor("markers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return map[0] != null && map[0].getMarkers().size() == 2;
            }
        });
        // The camera is centred between Warsaw and Kraków.
        assertEquals((WARSAW_LAT + 50.0647) / 2, map[0].getCameraTarget().latitude, 0.001);

        // The marker order isn't fixed, so the test picks the one south of latitude 51: Kraków at
        // about 50.06 rather than Warsaw at 52.23.
        Marker krakow = map[0].getMarkers().get(0).getPosition().latitude < 51 ? map[0].getMarkers().get(0) : map[0].getMarkers().get(1);
        // True means a click listener handled the tap, which is what opens the dialog below.
        assertTrue(map[0].performMarkerClick(krakow));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView names = (ListView) dialog.findViewById(R.id.usersListView);
        assertEquals(1, names.getAdapter().getCount());
        assertEquals("TomB", names.getAdapter().getItem(0));

        // Item 0 is clicked with a null view and id 0; the started intent must carry that user's
        // id, 2.
        names.performItemClick(null, 0, 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra("id", 0));
    }

    /**
     * Each poll measures and lays out the list at an exact 480×4000, tall enough for every row,
     * since a RecyclerView creates no children until it is laid out.
     */
    private void waitForRows(final RecyclerView list, final int rows) {
        waitFor(rows + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 4000);
                return list.getChildCount() == rows;
            }
        });
    }

    /**
     * Rows without a user_name view, such as the "more" footer, are skipped, so only users are
     * listed.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.user_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
