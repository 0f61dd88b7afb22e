/*
 * Shows the signed-in user's matches as a vertical list of cards followed by a footer row, loading
 * them page by page from the like_me API. onCreate binds the views, sets the grid layout and
 * requests page 1. Each response either appends users to the shared MatchesAdapter or, on a count
 * of zero or a failure, swaps the list for the empty-state layout with its search button. The
 * adapter's footer button calls nextPage, which advances the page counter and repeats the request,
 * so pages pile up in the adapter rather than replacing each other. setLangs reads mNoMatches and
 * mSearch, so it depends on onCreate having bound them.
 */
package pl.velvotro.datingpro.modules.like_me;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.like_me.adapters.MatchesAdapter;
import pl.velvotro.datingpro.modules.like_me.api.LikeMeApiClient;
import pl.velvotro.datingpro.modules.like_me.handlers.LikeMeResponseHandler;
import pl.velvotro.datingpro.modules.users.models.User;

public class MatchesActivity extends BaseActivity {
    private final boolean backNavigationEnabled = true;
    /**
     * Column counts for the grid; with both set to 1 the grid lays out as a single vertical list
     * in either orientation.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;

    private LinearLayout mNoMatchesLayout;
    private TextView mNoMatches;
    private RecyclerView mMatches;
    private Button mSearch;

    /**
     * Created with the activity and kept for its whole life; each page returned by the API is
     * appended to it, and onDestroy empties it.
     */
    private MatchesAdapter adapter = new MatchesAdapter();
    /**
     * Page number sent to the API, starting at 1; nextPage is the method that advances it by one.
     */
    private int page = 1;

    @Override
    public int getActivityLayout() {
        return R.layout.content_matches;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_like_me;
    }

    @Override
    public boolean isBackNavigation() {
        return backNavigationEnabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sprawdzenie czy uzytkownik jest zalogowany
        if(this.checkUserLogin(true)) {
            // The empty state starts hidden and is shown only after a response with a count of 0
            // or a failed request.
            mNoMatchesLayout = (LinearLayout) findViewById(R.id.no_matches_layout);
            mNoMatchesLayout.setVisibility(View.GONE);

            mNoMatches = (TextView) findViewById(R.id.no_matches);
            mMatches = (RecyclerView) findViewById(R.id.matches);
            // Adapter changes do not alter the RecyclerView's own size, so it can skip
            // re-measuring itself on each update.
            mMatches.setHasFixedSize(true);
            mMatches.setAdapter(adapter);
            mSearch = (Button) findViewById(R.id.button_search);
            mSearch.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Base.getInstance().startModuleActivity("users", "SearchActivity");
                }
            });

            setRecyclerViewLayout();
            // Runs last because its asynchronous callbacks use the views and layout manager set up
            // above.
            populateMatches();
        }
    }

    /**
     * Requests the current page. On success with count 0 the empty state replaces the list;
     * otherwise the users are appended through updateData, which also stores the total count that
     * decides whether the footer's more button shows. A failure shows the empty state even when
     * earlier pages are already listed.
     */
    private void populateMatches() {
        LikeMeApiClient.getInstance().getMatches(page, new LikeMeResponseHandler() {
            @Override
            public void onSuccess(User[] users, int count) {
                if(count == 0) {
                    mNoMatchesLayout.setVisibility(View.VISIBLE);
                    mMatches.setVisibility(View.GONE);
                } else {
                    adapter.updateData(users, count);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                mNoMatchesLayout.setVisibility(View.VISIBLE);
                mMatches.setVisibility(View.GONE);
            }
        });
    }

    private void setRecyclerViewLayout() {
        // Picks the column count from the current orientation; called once from onCreate.
        int orientation = this.getResources().getConfiguration().orientation;
        int columns;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = COLUMN_OF_LANDSCAPE;
        } else {
            columns = COLUMN_OF_PORTRATE;
        }

        final GridLayoutManager manager = new GridLayoutManager(this, columns, GridLayoutManager.VERTICAL, false);
        mMatches.setLayoutManager(manager);
        // The footer ("more" button) spans the full row
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The adapter is read back from mMatches and cast, so this needs a MatchesAdapter
                // attached; cards take one span, the footer the manager's span count, which is 1
                // here.
                return ((MatchesAdapter)mMatches.getAdapter()).isFooter(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Called from the adapter's footer button; the next page's users are appended after those
     * already shown.
     */
    public void nextPage() {
        page += 1;
        populateMatches();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every item the base activity placed in the menu, so this screen shows no options.
        for(int i = 0; i < menu.size(); ++i) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();

        // Each text falls back to the activity title or a local string resource when the language
        // pack has no entry for its key.
        getSupportActionBar().setTitle(langs.get("page_matches", getTitle().toString()));

        mNoMatches.setText(langs.get("no_matches", getString(R.string.no_matches)));
        mSearch.setText(langs.get("btn_go_to_search", getString(R.string.btn_go_to_search)));

        return langs;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        if(level >= TRIM_MEMORY_RUNNING_LOW) {
            page = 1000000;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the loaded users before the base teardown runs.
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
