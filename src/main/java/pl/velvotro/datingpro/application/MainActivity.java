/*
 * Home screen that shows a paged grid of user profiles fetched from the server. onCreate checks
 * login and starts BackendManager. An inactive account gets a message and is sent to
 * MyProfileActivity. Otherwise onCreate sets up the grid, reads optional search filters passed as
 * JSON in the intent, and loads the first page. populateUsers asks UsersApiClient for the current
 * filters and page and switches between the list and the "no users" label. nextPage advances the
 * shared page counter and reloads, and the grid gives footer rows the full width.
 */
package pl.velvotro.datingpro.application;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.backend.models.BackendManager;
import pl.velvotro.datingpro.application.adapters.MainAdapter;
import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users.models.User;

/**
 * View to display profiles with pagination
 */
public class MainActivity extends BaseActivity {

    private static final int COLUMN_OF_LANDSCAPE = 3;
    private static final int COLUMN_OF_PORTRATE = 2;
    /**
     * Intent extra key for the filters, which arrive as a JSON string that Gson parses in
     * onCreate.
     */
    private static final String SEARCH_FILTERS = "filters";

    /**
     * 1-based page number sent with every request; nextPage and onTrimMemory are the only places
     * that change it.
     */
    private int page = 1;
    private HashMap<String, String> filters = new HashMap<>();

    private RecyclerView mUsers;
    private TextView mNoUsers;

    /**
     * Created eagerly, so setLangs and onDestroy can use it even on the inactive-account path
     * where the list is never set up.
     */
    private MainAdapter adapter = new MainAdapter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("main activity", "main activity");

        // Everything below runs only when checkUserLogin(true) returns true.
        if (checkUserLogin(true)) {
            BackendManager.getInstance().start();

            // Inactive accounts never reach the view setup in the else branch, so mUsers and
            // mNoUsers stay null on that path.
            if (!AuthUser.getInstance().getActivity()) {
                Messages.getInstance().add(
                        LanguagePages.getInstance().get("text_activate", getString(R.string.text_activate))
                );

                Base.getInstance().startModuleActivity("users", "MyProfileActivity");

            } else {
                mNoUsers = (TextView) findViewById(R.id.tvNoUsers);
                // Kept hidden until the first response decides whether the label or the list is
                // shown.
                mNoUsers.setVisibility(View.GONE);

                mUsers = (RecyclerView) findViewById(R.id.users_list_rv);
                mUsers.setHasFixedSize(true);
                mUsers.setAdapter(adapter);

                FloatingActionButton fabSearch = (FloatingActionButton) findViewById(R.id.fabSearch);
                fabSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Base.getInstance().startModuleActivity("users", "SearchActivity");
                    }
                });

                setRecyclerViewLayout();

                // Any extras bundle triggers parsing. If the filters key is absent, Gson gets a
                // null string and returns null, and the check below replaces that with an empty
                // map.
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, Object>>() {
                    }.getType();
                    filters = gson.fromJson(bundle.getString(SEARCH_FILTERS), type);
                    if (filters == null) {
                        filters = new HashMap<>();
                    }
                }

                populateUsers();
            }
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_main;
    }


    /**
     * Fetch data from server and load data to the list
     */
    private void populateUsers() {
        UsersApiClient usersApiClient = UsersApiClient.getInstance();
        // The request reads filters and page at call time, so the page fetched depends on how many
        // times nextPage has run.
        usersApiClient.getUsers(filters, page, new UsersResponseHandler() {
            @Override
            public void onSuccess(User[] users, int count) {

                // A count of zero shows the "no users" label and hides the grid; any other count
                // shows the grid and passes both users and count to the adapter.
                if(count == 0) {
                    mNoUsers.setVisibility(View.VISIBLE);
                    mUsers.setVisibility(View.GONE);

                } else {
                    mNoUsers.setVisibility(View.GONE);
                    mUsers.setVisibility(View.VISIBLE);

                    adapter.updateData(users, count);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                // No error text is shown; a failure looks the same to the user as an empty result.
                mNoUsers.setVisibility(View.VISIBLE);
                mUsers.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Correct list layout depending on screen orientation
     */
    private void setRecyclerViewLayout() {
        Integer numberOfColumns;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 3 columns for landscape mode!
            numberOfColumns = COLUMN_OF_LANDSCAPE;
        }
        else {
            numberOfColumns = COLUMN_OF_PORTRATE;
        }
        final GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns,
                GridLayoutManager.VERTICAL, false);
        mUsers.setLayoutManager(manager);
        // Footer positions span every column and other rows take one. For example, in landscape a
        // footer takes 3 spans and each profile 1, so the footer sits alone on its row.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the adapter back from the RecyclerView and casts it, relying on mUsers
                // holding the MainAdapter set in onCreate.
                boolean isFooter = ((MainAdapter)mUsers.getAdapter()).isFooter(position);
                return isFooter ? manager.getSpanCount() : 1;
            }
        });
    }

    /**
     * Set new page for filters
     */
    public void nextPage() {
        // Increments before fetching, so the first call after creation requests page 2.
        page++;
        populateUsers();
    }

    @Override
    protected int getActiveMenuItemId(){
        return R.id.nav_home;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        getSupportActionBar().setTitle(languagePages.get("home",
                getString(R.string.text_home)));

        // Rebinds the adapter's rows after the language pages are applied.
        adapter.notifyDataSetChanged();

        return languagePages;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            page = 1000000;
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on both the list path and the inactive-account path, since the adapter always
        // exists.
        adapter.clearData();

        super.onDestroy();
        super.getDelegate().onDestroy();
    }

}
