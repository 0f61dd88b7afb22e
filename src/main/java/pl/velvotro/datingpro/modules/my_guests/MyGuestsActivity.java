/*
 * Shows the signed-in user's visitors as a grid of cards, loaded page by page from the
 * "users/my_guests" API call. onCreate binds the views, installs a MyGuestsAdapter and an
 * orientation-dependent grid, and requests page 1. Each successful response is turned into User
 * objects and appended to the adapter with the server's total row count and visit dates. The
 * adapter's footer button calls nextPage, which raises the page number and repeats the request. A
 * total of zero hides the grid and shows the empty-state layout, whose button opens the search
 * screen.
 */
package pl.velvotro.datingpro.modules.my_guests;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.users.models.User;

@SuppressWarnings("all")
public class MyGuestsActivity extends BaseActivity {

    /**
     * Landscape gets three columns and portrait two; the footer item spans the whole row in both
     * cases.
     */
    private static final int COLUMN_OF_LANDSCAPE = 3;
    private static final int COLUMN_OF_PORTRATE = 2;

    /**
     * Created at field initialisation with this activity as context; it starts with no users, so
     * only the footer item exists until the first response arrives.
     */
    private MyGuestsAdapter adapter = new MyGuestsAdapter(this);
    private RecyclerView mGuests;
    private LinearLayout mNoGuestsLayout;
    private TextView mNoGuests;
    private Button mSearch;
    /**
     * One-based page number sent as the "page" parameter; only nextPage changes it.
     */
    private int page = 1;
    /**
     * Total number of guests reported by the server, not the number loaded so far; if total_rows
     * cannot be parsed it keeps its previous value.
     */
    private int count = 0;
    private String getGuestsMethod = "users/my_guests";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up and the first request is sent only when the login check passes;
        // otherwise the view fields stay null.
        if (checkUserLogin(true)) {
            
            mNoGuestsLayout = (LinearLayout) findViewById(R.id.no_guests_layout);
            // Stays hidden until a response reports zero guests.
            mNoGuestsLayout.setVisibility(View.GONE);
            mNoGuests = (TextView) findViewById(R.id.tvNoGuests);
            mSearch = (Button) findViewById(R.id.button_search);
            mSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Base.getInstance().startModuleActivity("users", "SearchActivity");
                }
            });

            mGuests = (RecyclerView) findViewById(R.id.guests_list_rv);
            mGuests.setHasFixedSize(true);
            mGuests.setAdapter(adapter);
            // The layout is set after the adapter because the span lookup reads the adapter back
            // from mGuests.
            setRecyclerViewLayout();
            populateGuests();
        }

    }
    /**
     * Populate Guests from searchResponse
     */
    private void populateGuests() {

        RequestParams params = new RequestParams();
        params.put("page", page);
        // The reply arrives later in a callback, so the grid is filled asynchronously after
        // onCreate returns.
        ApiClient.getInstance().post(getGuestsMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // The whole response is ignored unless the permission check accepts it.
                if(Base.getInstance().checkPermissions(response)) {

                    Map<String, Object> data = (Map<String, Object>) response.get("data");

                    // Visit dates keyed by user id as a string; the adapter looks each one up with
                    // String.valueOf of the card's id.
                    Map<String, Object> viewsDates = (Map<String, Object>) data.get("view_dates");

                    /* Count of guestList is stored in "page_data" section of response field */
                    Map<String, Object> pageData = (Map<String, Object>) data.get("page_data");

                    try {
                        // total_rows arrives as a String, so "25" becomes 25; a missing page_data
                        // or a non-string value is caught and leaves count unchanged.
                        count = Integer.parseInt((String) pageData.get("total_rows"));
                    } catch (Exception e) {
                        // TODO: catch error
                    }

                    // Decided by the reported total, not by how many users this page contains.
                    if (count == 0) {
                        mNoGuestsLayout.setVisibility(View.VISIBLE);
                        mGuests.setVisibility(View.GONE);
                    } else {
                        ArrayList<User> users = new ArrayList<>();

                        ArrayList<Map<String, Object>> rawUsers = (ArrayList<Map<String, Object>>) data.get("users");

                        Log.d("Guests", "Guests = " + rawUsers);
                        // prepare users data
                        for (Map<String, Object> user : rawUsers) {
                            // Each field is read in its own try block, so a missing or mistyped
                            // field leaves only that value null and the rest of the user is still
                            // built.
                            String id = null;
                            try {
                                id = (String) user.get("id");
                            } catch (Exception e) {
                                // TODO: catch error
                            }

                            String name = null;
                            try {
                                name = (String) user.get("output_name");
                            } catch (Exception e) {
                                // TODO: catch error
                            }

                            String age = null;
                            try {
                                age = (String) user.get("age");
                            } catch (Exception e) {
                                // TODO: catch error
                            }

                            String logoUrl = null;
                            try {
                                // The photo URL sits at media.user_logo.thumbs.big; if any level
                                // is absent or is not a map, the cast or lookup fails and logoUrl
                                // stays null.
                                logoUrl = (String) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) user.get("media"))
                                        .get("user_logo"))
                                        .get("thumbs")).get("big");
                            } catch (Exception e) {
                                // TODO: catch error

                            }
                            // prepare user data
                            User unitUser = new User();

                            // The id must be a numeric string here; unlike the other fields, this
                            // parse is not guarded.
                            unitUser.setId(Integer.parseInt(id));
                            unitUser.setName(name);
                            unitUser.setAge(age);
                            unitUser.setIcon("big", logoUrl);
                            // City is set only when the key exists; String.valueOf turns a null
                            // value into the text "null".
                            if(user.containsKey("city")) {
                                unitUser.setCityName(String.valueOf(user.get("city")));
                            }

                            // add user to array for pass to adapter
                            users.add(unitUser);
                        }
                        // show guests fields ignoring layout for no guests
                        mNoGuests.setVisibility(View.GONE);
                        // The users from this page are then appended by updateData, so a later
                        // page adds cards after the earlier ones instead of replacing them.
                        mGuests.setVisibility(View.VISIBLE);
                        // add data to adapter
                        adapter.updateData(users, count, viewsDates);
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                // Failures are only logged; the page number is not rolled back, so the next
                // nextPage call asks for the page after the failed one.
                Log.d("APP", "Failure = " + response);
                // TODO: show error for user
            }
        });
    }

    /**
     * method for set layout to recycler view of {@code mGuests}
     */
    private void setRecyclerViewLayout() {
        // set the layout manager to recycler view
        int orientation = this.getResources().getConfiguration().orientation;
        // initialisesing the spanCount variable
        int spanCount;
        //checking the orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // set span count for landscape
            spanCount = COLUMN_OF_LANDSCAPE;
        } else {
            // Any orientation other than landscape, including undefined, uses the portrait column
            // count.
            spanCount = COLUMN_OF_PORTRATE;
        }

        final GridLayoutManager manager = new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false);
        mGuests.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Footer items take every column, so with 3 columns the footer gets span 3 and
                // sits alone on the last row; cards take one column each.
                return ((MyGuestsAdapter) mGuests.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * load next page of guests list
     */
    public void nextPage() {
        // Example: after page 1, a click on the footer sets page to 2, and that response's users
        // are appended below the first page.
        page++;
        populateGuests();
    }

    /**
     * Custom realization of method
     * @return {@code false}
     */
    @Override
    public boolean isBackNavigation() {
        // This screen does not use back navigation.
        return false;
    }

    /**
     * Custom id of menu item for this activity
     * @return id of resource {@code R.id.nav_my_guests}
     */
    @Override
    protected int getActiveMenuItemId() {
        // Marks the My Guests entry as active in the navigation menu.
        return R.id.nav_my_guests;
    }


    @Override
    public int getActivityLayout() {
        return R.layout.content_guests;
    }

    /**
     * Set languages settings
     * @return LanguagePages
     */
    @Override
    @SuppressWarnings("all")
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        // Each label uses the server-provided language text when present and falls back to the
        // bundled string resource otherwise.
        getSupportActionBar().setTitle(languagePages.get("my_guests", getString(R.string.action_my_guests)));
        mNoGuests.setText(languagePages.get("no_guests", getString(R.string.no_guests)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        return languagePages;
    }
}
