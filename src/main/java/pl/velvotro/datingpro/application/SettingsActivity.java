/*
 * Builds the settings screen once the base login check passes. It collects a localized label for
 * each settings entry, hands them to SettingsAdapter and lays the list out in a vertical grid. "My
 * profile" is added only when the "users" module is active. SettingsAdapter repeats that module
 * check to turn a tapped position back into a screen, so the order of labels added here must match
 * its switch. setLangs re-titles the screen and rebinds the rows, and onDestroy empties the
 * adapter.
 */
package pl.velvotro.datingpro.application;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.application.adapters.SettingsAdapter;

/**
 * Class: Settings Activity<br/>
 * Shows user settings and preferences
 *
 */

public class SettingsActivity extends BaseActivity{

    /**
     * Both orientations use one column, so the grid shows as a plain vertical list; raise either
     * value to get more columns in that orientation.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /**
     * Created with the activity, so setLangs and onDestroy can reach it even when the login check
     * fails and onCreate skips all setup.
     */
    private SettingsAdapter adapter = new SettingsAdapter();

    /**
     * Assigned only when the login check passes; setRecyclerViewLayout assumes it is already set.
     */
    private RecyclerView mSettingsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /**
         * Check if the user is logged in<br/>
         * If yes, proceed
         */
        if (checkUserLogin(true)) {

            mSettingsView = (RecyclerView) findViewById(R.id.settings);
            mSettingsView.setHasFixedSize(true);

            // Each label is looked up by key, with the app's own string resource passed as the
            // second argument.
            LanguagePages languagePages = LanguagePages.getInstance();

            ArrayList<String> items = new ArrayList<>();
            // Position 0 holds "My profile" only while the users module is active. SettingsAdapter
            // checks the same condition and shifts positions by one, so the two checks must stay
            // identical.
            if(Arrays.asList(Base.getActiveModules()).contains("users")) {
                items.add(languagePages.get("page_my_profile", getString(R.string.action_my_profile)));
            }

            // The remaining order (email, password, language, feedback, push notifications,
            // logout) must match cases 0 to 5 of SettingsAdapter's click switch.
            items.add(languagePages.get("page_settings_change_email", getString(R.string.action_change_mail)));
            items.add(languagePages.get("page_settings_change_password", getString(R.string.action_change_password)));
            items.add(languagePages.get("page_settings_change_lang", getString(R.string.action_select_language)));
            items.add(languagePages.get("text_feedback", getString(R.string.text_feedback)));
            items.add(languagePages.get("text_push_notifications", getString(R.string.text_push_notifications)));

            items.add(languagePages.get("btn_logout", getString(R.string.action_logout)));

            // setData appends rather than replaces, so calling it again without clearData would
            // list every entry twice.
            adapter.setData(items.toArray(new String[0]));

            mSettingsView.setAdapter(adapter);

            setRecyclerViewLayout();
        }

    }

    @Override
    public int getActivityLayout(){

        return R.layout.content_settings;
    }

    @Override
    protected int getActiveMenuItemId(){

        return R.id.nav_settings;
    }

    /**
     * Creates the menu
     *
     * @param menu Menu
     * @return success boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        return true;
    }

    /**
     * Hides all menu items
     *
     * @param menu Menu
     * @return success boolean
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Hides every item, including any added by the base class in onCreateOptionsMenu, before
        // the base class prepares the menu.
        for(int i=0;i<menu.size();i++) {
            menu.getItem(i).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Invoked when menu item is selected<br/>
     * Delegates to the base activity
     *
     * @param item Item selected
     * @return success boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    private void setRecyclerViewLayout() {
        // The orientation is read once, when setRecyclerViewLayout runs from onCreate.
        int orientation = getResources().getConfiguration().orientation;
        int column;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            column = COLUMN_OF_LANDSCAPE;
        } else {
            column = COLUMN_OF_PORTRATE;
        }

        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, column, GridLayoutManager.VERTICAL,false);
        mSettingsView.setLayoutManager(mGridLayoutManager);
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        // The title uses the "page_settings" key, with the current activity title as the second
        // argument.
        getSupportActionBar().setTitle(languagePages.get("page_settings", getTitle().toString()));
        // Rebinds the existing rows; the label strings themselves were fixed in onCreate.
        adapter.notifyDataSetChanged();
        return languagePages;
    }

    @Override
    protected void onDestroy() {
        // Empties the label list before the base teardown runs; the delegate's onDestroy is then
        // called after super.onDestroy.
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
