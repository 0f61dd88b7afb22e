/*
 * Shows the list of chat contacts and leads to user search when there are none. onCreate checks
 * login, starts BackendManager, wires the search button to open SearchActivity and loads contacts
 * through ImApiClient.getContacts. A status reporting messaging disabled sends the user to
 * MainActivity; an empty list shows the no-contacts layout, otherwise the adapter receives the
 * contacts. setLangs fills the title and texts with translations, falling back to resources.
 * ContactListRequest builds the parameters of a contact-list backend request and ignores its
 * response.
 */
package pl.velvotro.datingpro.modules.im;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.backend.models.ARequest;
import pl.velvotro.backend.models.BackendManager;
import pl.velvotro.datingpro.modules.im.adapters.ImAdapter;
import pl.velvotro.datingpro.modules.im.api.ImApiClient;
import pl.velvotro.datingpro.modules.im.handlers.ImResponseHandler;
import pl.velvotro.datingpro.modules.im.models.Contact;
import pl.velvotro.datingpro.modules.im.models.ImStatus;

public class ImActivity extends BaseActivity {
    private RecyclerView mContacts;
    private ImAdapter adapter;

    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;

    /**
     * Incremented by nextPage before reloading and set to a large value by onTrimMemory;
     * getContacts itself takes no page argument.
     */
    private int page = 1;

    private TextView mNoChats;
    private Button mSearch;
    private LinearLayout mNoContactsLayout;

    /**
     * Creating the adapter here means it exists even when onCreate returns early, so onDestroy can
     * always clear it.
     */
    public ImActivity() {
        adapter = new ImAdapter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a failed login check the views are never looked up and no data is loaded.
        if (checkUserLogin(true) == false)
            return;

        BackendManager.getInstance().start();

        mNoChats = (TextView) findViewById(R.id.tvNoChats);
        mNoContactsLayout = (LinearLayout) findViewById(R.id.no_contacts_layout);
        // Kept hidden until a load returns zero contacts.
        mNoContactsLayout.setVisibility(View.GONE);
        mSearch = (Button) findViewById(R.id.button_search);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Base.getInstance().startModuleActivity("users", "SearchActivity");
            }
        });

        mContacts = (RecyclerView) findViewById(R.id.contacts);
        mContacts.setHasFixedSize(true);
        mContacts.setAdapter(adapter);

        setRecyclerViewLayout();

        populateData();
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_im;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_messages;
    }

    public void populateData() {
        showProgress(true);

        ImApiClient.getInstance().getContacts(new ImResponseHandler() {
            @Override
            public void onSuccess(Contact[] contacts, ImStatus status) {
                showProgress(false);

                // With messaging disabled the list is not shown; the main screen opens instead.
                if(!status.isEnabled()) {
                    Base.getInstance().startApplicationActivity("MainActivity");
                    return;
                }

                // For an empty result the no-contacts layout and the list swap visibility;
                // otherwise the reverse.
                if(contacts.length == 0) {
                    mNoContactsLayout.setVisibility(View.VISIBLE);
                    mContacts.setVisibility(View.GONE);
                }
                else {
                    mNoContactsLayout.setVisibility(View.GONE);
                    mContacts.setVisibility(View.VISIBLE);

                    // Passes the array length as the count alongside the contacts.
                    adapter.updateData(contacts, contacts.length);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);

                showMessages(errors);
            }
        });
    }

    /**
     * Both column constants are 1, so the contacts form one vertical column in either orientation.
     */
    private void setRecyclerViewLayout() {
        GridLayoutManager layoutManager;
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            layoutManager = new GridLayoutManager(this, COLUMN_OF_LANDSCAPE, GridLayoutManager.VERTICAL, false);
        else
            layoutManager = new GridLayoutManager(this, COLUMN_OF_PORTRATE, GridLayoutManager.VERTICAL, false);
        mContacts.setLayoutManager(layoutManager);
    }

    /**
     * Advances the page counter and reloads the whole contact list.
     */
    public void nextPage() {
        page++;
        populateData();
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages lang = super.setLangs();
        // Each text uses the LanguagePages value if present, otherwise the current title or the
        // string resource.
        getSupportActionBar().setTitle(lang.get("page_im", getTitle().toString()));
        mNoChats.setText(lang.get("no_messages", ImActivity.this.getString(R.string.no_contacts)));
        mSearch.setText(lang.get("btn_go_to_search", ImActivity.this.getString(R.string.btn_go_to_search)));

        return lang;
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // Hides every menu item on this screen.
        for(int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        adapter.clearData();

        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Applies at TRIM_MEMORY_RUNNING_LOW and every higher trim level.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            page = 1000000;
        }
    }

    /**
     * Parameters name the im module, im_contact_list_model and get_contact_list; handler leaves
     * the response unprocessed.
     */
    public class ContactListRequest extends ARequest {
        @Override
        public String getName() {
            return "im";
        }

        @Override
        public Map<String, Object> getData() {
            Map<String, Object> data = new HashMap<>();
            data.put("module", "im");
            data.put("model", "im_contact_list_model");
            data.put("method", "get_contact_list");

            return data;
        }

        @Override
        public void handler(Map<String, Object> data) {

        }
    }
}
