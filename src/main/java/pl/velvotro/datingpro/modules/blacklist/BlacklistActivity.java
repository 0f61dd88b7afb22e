/*
 * Shows the logged-in user's blacklist as a paged list and lets the user remove selected entries.
 * onCreate binds the views, sets up the grid and loads page 1; each successful load turns the
 * reply's entries into User objects and appends them through adapter.updateData. The adapter's
 * footer button calls nextPage, which advances page and loads again, and a failed load rolls page
 * back. The options menu toggles the adapter's delete mode, and "done" posts the checked ids and
 * removes them locally. The page and count fields are shared between the load, paging and delete
 * callbacks.
 */
package pl.velvotro.datingpro.modules.blacklist;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.users.models.User;

public class BlacklistActivity extends BaseActivity {
    /**
     * Both constants are 1, so landscape and portrait each get a single column.
     */
    private static final int COLUMN_OF_LANDSCAPE = 1;
    private static final int COLUMN_OF_PORTRATE = 1;

    /**
     * The adapter is created with the field, before onCreate, and is held for the activity's
     * lifetime.
     */
    private BlacklistAdapter adapter = new BlacklistAdapter(this);
    private RecyclerView mBlacklist;
    private TextView mNoUsers;
    /**
     * Holds the page that was last requested; it starts at 1 and changes only through nextPage and
     * the load callbacks.
     */
    private int page = 1;
    /**
     * Holds the server's total for the list, as reported by the last successful load and reduced
     * after deletions.
     */
    private int count = 0;
    private String getBlacklistMethod = "blacklist/index", deleteFromBlacklistMethod = "blacklist/remove";
    private LinearLayout mNoUsersLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are bound and data is loaded only when checkUserLogin(true) returns true.
        if (checkUserLogin(true) == true) {
            mNoUsersLayout = (LinearLayout) findViewById(R.id.no_users_layout);
            mNoUsersLayout.setVisibility(View.GONE);
            mNoUsers = (TextView) findViewById(R.id.tvNoUsers);

            mBlacklist = (RecyclerView) findViewById(R.id.users_list_rv);
            mBlacklist.setHasFixedSize(true);
            mBlacklist.setAdapter(adapter);

            setRecyclerViewLayout();

            populateData();
        }
    }

    private void populateData() {
        RequestParams params = new RequestParams();
        // The page is captured at request time, so the callback works with the page this request
        // asked for even if the field changes before the reply arrives.
        final int requestedPage = this.page;
        params.put("page", this.page);
        params.put("formatted", true);

        ApiClient.getInstance().post(getBlacklistMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(final Map<String, Object> response) {
                Log.d("APP", "Success = " + response);
                page = requestedPage;

                Map<String, Object> data = (Map<String, Object>) response.get("data");

                // A reply without data shows the empty-list layout and hides the list.
                if(data == null) {
                    mNoUsersLayout.setVisibility(View.VISIBLE);
                    mBlacklist.setVisibility(View.GONE);
                }
                else {
                    try {
                        // Gson parses JSON numbers as Double, so for example 12.0 is rounded to
                        // 12; a missing or non-numeric count keeps the previous value.
                        count = (int) Math.round((Double) data.get("count"));
                    } catch (Exception ex) {

                    }
                    // A count of 0 shows the empty-list layout and leaves the adapter's rows
                    // unchanged.
                    if (count == 0) {
                        mNoUsersLayout.setVisibility(View.VISIBLE);
                        mBlacklist.setVisibility(View.GONE);
                    } else {
                        ArrayList<User> users = new ArrayList<>();
                        ArrayList<Map<String, Object>> _users = (ArrayList<Map<String, Object>>) data.get("list");
                        Log.d("Blacklist", "blacklist users = " + _users);
                        Log.d("Blacklist", "blacklist users count = " + count);
                        // Each list entry wraps its user under "user"; each field is read on its
                        // own, so a failed cast leaves only that field null.
                        for (Map<String, Object> map : _users) {
                            Map<String, Object> user = (Map<String, Object>) map.get("user");
                            String id = null;
                            try {
                                id = (String) user.get("id");
                            } catch (Exception e) {
                            }
                            String name = null;
                            try {
                                name = (String) user.get("output_name");
                            } catch (Exception e) {
                            }
                            String age = null;
                            try {
                                age = (String) user.get("age");
                            } catch (Exception e) {
                            }
                            String logoUrl = null;
                            try {
                                // Uses the path media.user_logo.thumbs.small, and any break in it
                                // leaves logoUrl null.
                                logoUrl = (String) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) user.get("media")).get("user_logo")).get("thumbs")).get("small");
                            } catch (Exception e) {
                            }
                            User unitUser = new User();
                            unitUser.setId(Integer.parseInt(id));
                            unitUser.setName(name);
                            unitUser.setAge(age);
                            unitUser.setIcon("small", logoUrl);
                            users.add(unitUser);
                        }
                        mNoUsersLayout.setVisibility(View.GONE);
                        mBlacklist.setVisibility(View.VISIBLE);
                        // The new rows are appended to the ones already loaded, and the server
                        // total lets the footer decide whether to offer more; for example, with
                        // count 25 and 20 rows loaded the button stays visible.
                        adapter.updateData(users, count);
                    }
                }
            }

            @Override
            public void onFailure(final Map<String, Object> response) {
                Log.d("APP", "Failure = " + response);
                // The page advanced by nextPage is rolled back, so the next tap asks for it again.
                // A 401 reaches here before the request is sent again with a renewed token, and
                // that retry's success sets the page forward again.
                if (requestedPage > 1)
                    page = requestedPage - 1;
            }
        });
    }

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        int columns = 1;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            columns = COLUMN_OF_LANDSCAPE;
        else
            columns = COLUMN_OF_PORTRATE;
        final GridLayoutManager manager = new GridLayoutManager(
                this,
                columns, GridLayoutManager.VERTICAL, false);
        mBlacklist.setLayoutManager(manager);

        // footer row spans the whole width
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer takes the full span count and a card takes one span; with one column
                // both come out as 1.
                return ((BlacklistAdapter) mBlacklist.getAdapter()).isFooter(position) ? manager
                        .getSpanCount() : 1;
            }
        });
    }

    /**
     * Called from the adapter's footer button; it advances the page before loading, and a failed
     * load steps it back.
     */
    public void nextPage() {
        this.page += 1;
        populateData();
    }

//---EDIT DELETE CANCEL BUTTONS HANDLING---

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.blacklist_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Every item is hidden first, then the edit item or the done and cancel pair is shown to
        // match the adapter's delete mode.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        if (adapter != null &&
                adapter.getDeleteMode()) {
            menu.findItem(R.id.action_blacklist_edit).setVisible(false);
            menu.findItem(R.id.action_blacklist_done).setVisible(true);
            menu.findItem(R.id.action_blacklist_cancel).setVisible(true);
        } else {
            menu.findItem(R.id.action_blacklist_edit).setVisible(true);
            menu.findItem(R.id.action_blacklist_done).setVisible(false);
            menu.findItem(R.id.action_blacklist_cancel).setVisible(false);
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean wasHandled = true;
        int id = item.getItemId();

        if (id == R.id.action_blacklist_edit) {
            // Entering delete mode also clears any earlier selection, because setDeleteMode clears
            // it on every call.
            adapter.setDeleteMode(true);
            invalidateOptionsMenu();

        } else if (id == R.id.action_blacklist_done) {

            // getChecked returns a copy of the selected ids, and the callback below removes
            // exactly that set.
            final Integer[] selected = adapter.getChecked();
            if (selected.length > 0) {
                Log.d("Selected users", "Selected users = " + selected);
                RequestParams params = new RequestParams();
                // All selected ids are posted together under id_dest_user in a single request.
                params.put("id_dest_user", selected);

                ApiClient.getInstance().post(deleteFromBlacklistMethod, params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(final Map<String, Object> response) {
                        // The count drops by the number selected; this assumes the server removed
                        // every one of them.
                        count = count - selected.length;
                        Log.d("Blacklist", "blacklist users count = " + count);
                        adapter.setDeleteMode(false);
                        adapter.removeData(selected);
                        invalidateOptionsMenu();
                        // The reply's "messages" value is cast to String and shown only when it is
                        // non-empty.
                        String message = (String) response.get("messages");
                        if (message != null && message.equals("") == false)
                        {
                            showMessage(message);
                        }
                        // When nothing remains, the empty-list layout replaces the list.
                        if (count <= 0) {
                            mBlacklist.setVisibility(View.GONE);
                            mNoUsersLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(final Map<String, Object> response) {
                        // On failure, delete mode and the selection stay as they were, so the user
                        // can press done again.
                        showMessage("Error");
                    }
                });

            } else {
                // Pressing done with nothing checked only leaves delete mode.
                adapter.setDeleteMode(false);
                invalidateOptionsMenu();
            }


        } else if (id == R.id.action_blacklist_cancel) {
            adapter.setDeleteMode(false);
            invalidateOptionsMenu();
        } else {
            // Any other item goes to BaseActivity, and its return value is passed back.
            wasHandled = super.onOptionsItemSelected(item);

        }
        return wasHandled;
    }

    @Override
    public boolean isBackNavigation() {
        return false;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_blacklist;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_blacklist;

    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        // Each text comes from LanguagePages, with the string resource as the fallback.
        getSupportActionBar().setTitle(languagePages.get("blacklist", getString(R.string.action_blacklist)));
        mNoUsers.setText(languagePages.get("no_blacklist_users", getString(R.string.no_blacklist_users)));

        return languagePages;
    }
}
