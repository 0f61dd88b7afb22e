/*
 * Shows the signed-in user's pending friend requests followed by their friends in a paged
 * one-column list, with an edit mode for deleting checked entries. Each load first fetches both
 * totals in parallel and joins them with jdeferred. A zero sum shows the empty-state panel instead
 * of the list. Otherwise a page of requests and a page of friends are fetched together, and
 * friends are appended only once every request has been listed, at which point requestsPage
 * becomes -1. nextPage advances whichever counter is active and runs the whole load again, while
 * the adapter keeps the rows from earlier pages.
 */
package pl.velvotro.datingpro.modules.friendlist;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.friendlist.adapters.FriendsAdapter;
import pl.velvotro.datingpro.modules.friendlist.api.FriendlistApiClient;
import pl.velvotro.datingpro.modules.friendlist.handlers.FriendlistResponseHandler;
import pl.velvotro.datingpro.modules.friendlist.models.Friend;
import pl.velvotro.datingpro.modules.friendlist.models.IFriend;
import pl.velvotro.datingpro.modules.friendlist.models.Request;

/**
 * Friends activity.
 */
public class FriendsActivity extends BaseActivity {
    /**
     * Both orientations use a single column; setRecyclerViewLayout picks one of these two
     * constants from the current configuration.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /**
     * Built during field initialisation with this activity, so it exists before onCreate runs; the
     * menu, paging and delete code all use it without creating it again.
     */
    private FriendsAdapter adapter = new FriendsAdapter(this);
    private RecyclerView mFriendlist;
    private LinearLayout mNoFriendsLayout;
    private TextView mNoFriends;
    private Button mSearch;
    /**
     * One-based page numbers sent to the API. Setting requestsPage to -1 marks that all requests
     * are loaded and paging has moved on to friends.
     */
    private int friendsPage = 1;
    private int requestsPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login check fails the method returns before any view lookup, so no views are
        // bound and no data is loaded.
        if (!checkUserLogin(true)) {
            return;
        }

        // Set no friends layout and hide it.
        mNoFriendsLayout = (LinearLayout)findViewById(R.id.no_friends_layout);
        mNoFriendsLayout.setVisibility(View.GONE);

        mNoFriends = (TextView) findViewById(R.id.no_friends);
        mSearch = (Button) findViewById(R.id.button_search);

        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the search screen of the users module through Base, by module and activity
                // name.
                Base.getInstance().startModuleActivity("users","SearchActivity");
            }
        });

        // Set frieldlist view and it to show friends.
        mFriendlist = (RecyclerView) findViewById(R.id.frieldlist);
        mFriendlist.setHasFixedSize(true);
        mFriendlist.setAdapter(adapter);
        setRecyclerViewLayout();

        populateData();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_friends;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_friends;
    }

    /**
     * Load friends and requests counts from API and populate frieldlist.
     *
     */
    private void populateData() {
        // Each count call below settles one of these. The manager runs the done callback only when
        // both resolve, and runs fail on a rejection, whose value is the String[] passed to
        // onFailure.
        final Deferred countFriendsDeferred = new DeferredObject();
        final Deferred countRequestsDeferred = new DeferredObject();
        DeferredManager teamDeferrManager = new DefaultDeferredManager();

        teamDeferrManager.when(countFriendsDeferred.promise(), countRequestsDeferred.promise()).then(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults results) {
                // The deferreds were resolved with Integer values, which are cast back and unboxed
                // here.
                int frCount = (int)results.get(0).getResult();
                int reCount = (int)results.get(1).getResult();
                // Example: 0 friends and 0 requests sum to 0, so the empty-state panel replaces
                // the list; 3 friends and 0 requests go on to load pages.
                if (frCount + reCount > 0) {
                    populateFriends(frCount, reCount);
                }
                else {
                    mNoFriendsLayout.setVisibility(View.VISIBLE);
                    mFriendlist.setVisibility(View.GONE);
                }
            }
        }).fail(new FailCallback<OneReject>() {
            @Override
            public void onFail(OneReject rejection) {
                String[] messages = (String[]) rejection.getReject();
                showMessages(messages);

                mNoFriendsLayout.setVisibility(View.VISIBLE);
                mFriendlist.setVisibility(View.GONE);
            }
        });

        // Both count calls are started at once, and their order of completion does not matter
        // because the join above waits for both.
        FriendlistApiClient.getInstance().getFriendlistCount(new FriendlistResponseHandler() {
            public void onSuccess(int count) {
                countFriendsDeferred.resolve(count);
            }

            public void onFailure(String[] messages) {
                countFriendsDeferred.reject(messages);
            }
        });
        FriendlistApiClient.getInstance().getRequestsCount(new FriendlistResponseHandler() {
            public void onSuccess(int count) {
                countRequestsDeferred.resolve(count);
            }

            public void onFailure(String[] messages) {
                countRequestsDeferred.reject(messages);
            }
        });
    }

    /**
     * Populate friends and requests pages from API to frieldlist adapter.
     * Friends are added only once all requests are loaded.
     *
     */
    private void populateFriends(final int friendsCount, final int requestsCount) {
        // Same join as in populateData: the done callback needs both pages, and either failure
        // triggers the fail callback.
        final Deferred friendsDeferred = new DeferredObject();
        final Deferred requestsDeferred = new DeferredObject();
        DeferredManager teamDeferrManager = new DefaultDeferredManager();

        teamDeferrManager.when(friendsDeferred.promise(), requestsDeferred.promise()).then(new DoneCallback<MultipleResults>() {
            @Override
            public void onDone(MultipleResults results) {
                Friend[] friends = (Friend[])results.get(0).getResult();
                Request[] requests = (Request[])results.get(1).getResult();
                ArrayList<IFriend> items = new ArrayList<>();
                // Requests are added to the batch first so they sit above friends in the list.
                for (Request request : requests) {
                    items.add(request);
                }
                // Compares the adapter's row count minus one, plus this batch of requests, against
                // the request total. Example: a total of 5, an adapter holding 4 rows and 2 new
                // requests give 4 - 1 + 2 = 5, so this page's friends are appended and
                // requestsPage switches to -1. With 1 new request the sum is 4, and the fetched
                // friends are left out of this batch.
                if (adapter.getItemCount() - 1 + requests.length >= requestsCount) {
                    for (Friend friend : friends) {
                        items.add(friend);
                    }
                    requestsPage = -1;
                }
                // Passes only the new rows, plus the combined total of friends and requests, to
                // the adapter.
                adapter.updateData(items.toArray(new IFriend[0]), friendsCount + requestsCount);
            }
        }).fail(new FailCallback<OneReject>() {
            @Override
            public void onFail(OneReject rejection) {
                String[] messages = (String[]) rejection.getReject();
                showMessages(messages);

                mNoFriendsLayout.setVisibility(View.VISIBLE);
                mFriendlist.setVisibility(View.GONE);
            }
        });

        // Once requests are finished no request call is made. The empty array keeps the two-way
        // join working, so only friends are added.
        if (requestsPage != -1) {
            FriendlistApiClient.getInstance().getRequests(requestsPage,new FriendlistResponseHandler() {
                public void onSuccess(Request[] items) {
                    requestsDeferred.resolve(items);
                }

                public void onFailure(String[] messages) {
                    requestsDeferred.reject(messages);
                }
            });
        }
        else {
            requestsDeferred.resolve(new Request[0]);
        }
        // The friends page is fetched on every load, even when requests remain and the result is
        // not added.
        FriendlistApiClient.getInstance().getFriendlist(friendsPage,new FriendlistResponseHandler() {
            public void onSuccess(Friend[] items) {
                friendsDeferred.resolve(items);
            }

            public void onFailure(String[] messages) {
                friendsDeferred.reject(messages);
            }
        });
    }

    /**
     * Set data grid size.
     *
     */
    private void setRecyclerViewLayout() {
        int columnCount = 0;
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                columnCount = COLUMN_OF_LANDSCAPE;
                break;
            default:
                columnCount = COLUMN_OF_PORTRATE;
        }
        final GridLayoutManager manager = new GridLayoutManager(this, columnCount, GridLayoutManager.VERTICAL, false);
        mFriendlist.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Rows the adapter reports as a footer span every column; all other rows take one.
                return ((FriendsAdapter)(mFriendlist.getAdapter())).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Move to next page
     *
     */
    public void nextPage() {
        // While requests remain, each call moves to the next request page and leaves friendsPage
        // unchanged. After the switch to -1 only friendsPage grows.
        if (requestsPage != -1) {
            requestsPage++;
        }
        else {
            friendsPage++;
        }
        // Reloads both totals before the page, so counts that changed on the server are picked up
        // on each page.
        populateData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.friendlist_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every item in the menu first, including any the base class added, then shows only
        // the items that fit the current mode.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        if (adapter != null && adapter.getDeleteMode()){
            menu.findItem(R.id.action_friends_edit).setVisible(false);
            menu.findItem(R.id.action_friends_done).setVisible(true);
            menu.findItem(R.id.action_friends_cancel).setVisible(true);
        }
        else {
            menu.findItem(R.id.action_friends_edit).setVisible(true);
            menu.findItem(R.id.action_friends_done).setVisible(false);
            menu.findItem(R.id.action_friends_cancel).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_friends_edit) {
            adapter.setDeleteMode(true);
            invalidateOptionsMenu();
            return true;
        }

        if (id == R.id.action_friends_done) {
            // An empty selection just leaves delete mode without calling the API.
            final Integer[] selected = adapter.getChecked();
            if (selected.length > 0) {
                FriendlistApiClient.getInstance().deleteFriendlist(selected, new FriendlistResponseHandler() {
                    @Override
                    public void onSuccess() {
                        // Delete mode ends and the rows are dropped only after the server
                        // confirms; on failure both the mode and the checked entries stay as they
                        // were.
                        adapter.setDeleteMode(false);
                        adapter.removeData(selected);
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onFailure(String[] messages) {
                        showMessages(messages);
                    }
                });
            }
            else {
                adapter.setDeleteMode(false);
                invalidateOptionsMenu();
            }
            return true;
        }

        if (id == R.id.action_friends_cancel) {
            adapter.setDeleteMode(false);
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        // Each text falls back to the local title or string resource when the language pages have
        // no entry for its key.
        getSupportActionBar().setTitle(languagePages.get("page_friends", getTitle().toString()));
        mNoFriends.setText(languagePages.get("no_friends", getString(R.string.no_friends)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        return languagePages;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW){
            // Sets both counters to the same large value. This also replaces the -1 marker, so
            // later nextPage calls advance requestsPage again.
            friendsPage = requestsPage = 1000000;
        }
    }

    @Override
    protected void onDestroy() {
        // Empties the adapter's rows before the base class tears down the activity.
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
