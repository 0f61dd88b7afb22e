/*
 * Lists the available languages in a one-column RecyclerView, feeding a LanguageAdapter from the
 * map held by the Languages singleton. The activity registers itself as an Observer of Languages,
 * so each notification from it re-runs populateList. onDestroy clears the adapter and unregisters
 * both the activity and the adapter. All options-menu items are hidden here, and the title comes
 * from the page_settings_change_lang translation.
 */
package pl.velvotro.datingpro.application;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Languages;
import pl.velvotro.datingpro.application.adapters.LanguageAdapter;

public class LanguageActivity extends BaseActivity implements Observer {

    private RecyclerView mLanguages;
    /**
     * Both orientations use one column, so the orientation check in setRecyclerViewLayout produces
     * the same grid either way.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;

    /**
     * Created with the activity; onDestroy clears its data and also removes it from the Languages
     * observers.
     */
    LanguageAdapter adapter = new LanguageAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLanguages = (RecyclerView) findViewById(R.id.languages_list);
        mLanguages.setAdapter(adapter);
        // Tells the RecyclerView that content changes never resize it, so it can skip measuring
        // its own bounds on updates.
        mLanguages.setHasFixedSize(true);

        setRecyclerViewLayout();

        // Filled before the observer is added, so the first list shows whatever Languages holds at
        // creation time.
        populateList();

        Languages.getInstance().addObserver(this);
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_language;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    /**
     * Copies each value of the Languages map into a list, in the map's iteration order, and hands
     * the list to the adapter; the keys are dropped. A value that is not a Map throws
     * ClassCastException at the cast.
     */
    public void populateList() {
        ArrayList<Map<String, String>> values = new ArrayList<Map<String, String>>();
        Map<String, Object> languages = Languages.getInstance().get();
        for(Map.Entry<String, Object> entry : languages.entrySet()) {
            values.add((Map<String, String>)entry.getValue());
        }
        adapter.setData(values);
    }

    private void setRecyclerViewLayout () {
        Integer numberOfColumns;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfColumns = COLUMN_OF_LANDSCAPE;
        }
        else {
            numberOfColumns = COLUMN_OF_PORTRATE;
        }
        GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns,
                GridLayoutManager.VERTICAL, false);
        mLanguages.setLayoutManager(manager);
    }

    @Override
    protected LanguagePages setLangs(boolean init){
        LanguagePages languagePages = super.setLangs(init);
        // Falls back to the activity's current title when the key has no translation.
        getSupportActionBar().setTitle(languagePages.get("page_settings_change_lang",
                getTitle().toString()));

        return languagePages;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides every item in the menu before the base class prepares it, so no options show on
        // this screen.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem change = menu.getItem(i);
            change.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void update(Observable o, Object arg) {
        populateList();
    }

    @Override
    protected void onDestroy() {
        adapter.clearData();
        // Removing the activity stops later Languages notifications from calling populateList on a
        // destroyed screen.
        Languages.getInstance().deleteObserver(this);
        Languages.getInstance().deleteObserver(adapter);

        super.onDestroy();
        super.getDelegate().onDestroy();
    }
}
