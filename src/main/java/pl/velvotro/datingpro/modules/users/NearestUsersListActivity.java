/*
 * Lists the users within a radius of a given point, fetched page by page from the server and shown
 * in a grid. Once checkUserLogin(true) succeeds, onCreate wires the RecyclerView to the adapter,
 * reads lat, lon and range from the launching intent and calls populateUsers. populateUsers posts
 * the point and radius to the search endpoint for the current page and hands the parsed users and
 * the total count to the adapter. nextPage advances the page and repeats the call. The count from
 * the last response also gates the map action, which forwards the same search parameters to
 * NearestUsersMapActivity.
 */
package pl.velvotro.datingpro.modules.users;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.users.adapters.NearestUsersListAdapter;
import pl.velvotro.datingpro.modules.users.models.User;

/**
 * Activity show a list nearest users.
 * You need lat, lon and range extras to search by circle range.
 */
public class NearestUsersListActivity extends BaseActivity{
    /**
     * Grid column counts for landscape and for every other orientation, read by
     * setRecyclerViewLayout.
     */
    private static final int COLUMN_OF_LANDSCAPE = 3;
    private static final int COLUMN_OF_PORTRATE = 2;
    private TextView mNoUsers;
    private RecyclerView mUsers;
    private NearestUsersListAdapter adapter = new NearestUsersListAdapter(this);
    /**
     * Endpoint prefix; populateUsers appends order, direction and page, for example
     * nearest_users/searchNearestUsers/date_created/DESC/1 for the first page.
     */
    private String getNearestUsersMethod = "nearest_users/searchNearestUsers/";
    private String order = "date_created";
    private String orderDirection = "DESC";
    /**
     * Page index starting at 1, incremented only by nextPage.
     */
    private int page = 1;
    private String latitude = "0.0";
    private String longitude = "0.0";
    /**
     * Radius as passed from the previous screen; it is sent multiplied by 1000, so 25 becomes
     * 25000.
     */
    private Integer range = 0;
    /**
     * Total matches from the last response; it is 0 until then, and the map action opens the map
     * only when it is above 0.
     */
    private int count = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * Check if user is still logged in
         */
        if (checkUserLogin(true)) {

            mNoUsers = (TextView) findViewById(R.id.tvNoUsers);
            mNoUsers.setVisibility(View.GONE);

            mUsers = (RecyclerView) findViewById(R.id.users_list_rv);
            mUsers.setHasFixedSize(true);
            mUsers.setAdapter(adapter);
            setRecyclerViewLayout();

            /**
             * Check if received args from previous activity is existing
             */
            try {
                // Any exception here records a message and finishes the activity; a missing range
                // reads as 0.
                latitude = getIntent().getStringExtra("lat");
                longitude = getIntent().getStringExtra("lon");
                range = getIntent().getIntExtra("range", 0);
            } catch (Exception e) {
                Messages.getInstance().add(LanguagePages.getInstance().get("parameters_not_difiend", "Parameters not defined!"));
                finish();
            }

            RequestParams params = new RequestParams();
            params.put("circle_center_lat", latitude);
            params.put("circle_center_lon", longitude);
            params.put("circle_radius", (range * 1000) );

            populateUsers();
        }
    }

    /**
     * Populate user list
     */
    private void populateUsers() {
        // The request body is rebuilt on every call, so each page is sent with the current
        // latitude, longitude and range.
        RequestParams params = new RequestParams();
        params.put("circle_center_lat", latitude);
        params.put("circle_center_lon", longitude);
        params.put("circle_radius", (range * 1000) );
        ApiClient.getInstance().post(getNearestUsersMethod + order + "/" + orderDirection + "/" + page, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // Only a response that passes checkPermissions is read; the count arrives as a
                // string and is parsed to an int.
                if (Base.getInstance().checkPermissions(response)) {
                    Map<String, Object> data = (Map<String, Object>) response.get("data");
                    count = Integer.parseInt((String) data.get("count"));

                    // A count of 0 swaps the grid for the no-users text. Otherwise each user map
                    // becomes a User: gid parsed to int, info as the name, the coordinates, the
                    // logo under the "big" size key, and the location text.
                    if (count == 0) {
                        mNoUsers.setVisibility(View.VISIBLE);
                        mUsers.setVisibility(View.GONE);
                    } else {
                        ArrayList<User> users = new ArrayList<>();
                        User marker = null;
                        String id;
                        Double lat, lon;
                        String info, userLogo, location;
                        ArrayList<Map<String, Object>> _users = (ArrayList<Map<String, Object>>) data.get("users");
                        for(Map<String, Object> user : _users) {
                            id = (String) user.get("gid");
                            lat = (Double) user.get("lat");
                            lon = (Double) user.get("lon");
                            info = (String) user.get("info");
                            userLogo = (String) user.get("logo");
                            location = (String) user.get("location");

                            marker = new User();
                            marker.setId(Integer.parseInt(id));
                            marker.setName(info);
                            marker.setLatitude(lat);
                            marker.setLongitude(lon);
                            marker.setIcon("big", userLogo);
                            marker.setLocation(location);
                            users.add(marker);
                        }

                        mNoUsers.setVisibility(View.GONE);
                        mUsers.setVisibility(View.VISIBLE);
                        // Hands this page's users, together with the overall count, to the
                        // adapter.
                        adapter.updateData(users, count);
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {

            }
        });
    }

    /**
     * Grid layout by orientation; the "show more" footer spans the whole row
     */
    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;

        final int numberOfColumns;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfColumns = COLUMN_OF_LANDSCAPE;
        } else {
            numberOfColumns = COLUMN_OF_PORTRATE;
        }
        final GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns, GridLayoutManager.VERTICAL, false);
        mUsers.setLayoutManager(manager);

        // Footer rows take every span (both columns in portrait, all three in landscape), while
        // every other item takes a single cell.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return ((NearestUsersListAdapter) mUsers.getAdapter()).isFooter(position) ?
                        manager.getSpanCount() :
                        1;
            }
        });
    }

    /**
     * Load more users
     */
    public void nextPage() {
        // Requests the following page with the same parameters; the page number advances before
        // the request, whether or not that request succeeds.
        page++;
        populateUsers();
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_nearest_users_list;
    }

    @Override
    protected int getActiveMenuItemId () {
        return R.id.nav_nearest_users;
    }

    /**
     * Menu - displays an action button
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuId = R.menu.map_menu;
        getMenuInflater().inflate(menuId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isOk;
        // The map opens only after a response has reported at least one user; other items, and the
        // map item while the count is 0, go to the base handling.
        if (item.getItemId() == R.id.action_map && count > 0) {
            Intent intent = new Intent(NearestUsersListActivity.this, NearestUsersMapActivity.class);
            intent.putExtra("lat", latitude);
            intent.putExtra("lon", longitude);
            intent.putExtra("range", range);
            startActivity(intent);
            isOk = true;
        } else {
            isOk = super.onOptionsItemSelected(item);
        }
        return isOk;
    }

    @Override
    protected LanguagePages setLangs(){
        LanguagePages lang = super.setLangs();

        getSupportActionBar().setTitle(lang.get("title_nearest_users", this.getTitle().toString()));
        mNoUsers.setText(lang.get("no_users", getString(R.string.no_users)));

        return lang;
    }

    /**
     * Adds this activity to history, marked with "no_finish"
     */
    @Override
    public void setHistory() {
        // Marks the intent with no_finish before storing its extras in History, so the stored
        // entry carries the flag together with lat, lon and range.
        getIntent().putExtra("no_finish", true);
        History.getInstance().add(this.getClass().getCanonicalName(), getIntent().getExtras());
    }
}
