/*
 * Screen with two swipeable tabs of kisses: received ("inbox") and sent ("outbox"). Each tab is a
 * KissesFragment made by KissesFragment.newInstance with its type. The pager and tab strip are set
 * up only when checkUserLogin(true) returns true, so the screen stays without a pager otherwise.
 * Tab and action bar titles come from LanguagePages, with the app's string resources passed as
 * fallbacks.
 */
package pl.velvotro.datingpro.modules.kisses;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;

import com.astuetz.PagerSlidingTabStrip;

import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;

public class KissesActivity extends BaseActivity {
    ViewPager pager;
    PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkUserLogin(true)) {

            // Instantiate a ViewPager and a PagerAdapter.
            pager = (ViewPager) findViewById(R.id.pager);
            pagerAdapter = new KissesFragmentPagerAdapter (getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);

            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            // The tab strip reads its titles from the pager adapter's getPageTitle, so it must be
            // attached after setAdapter.
            tabs.setViewPager(pager);
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_kisses;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_kisses;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        // Calls super first and uses its LanguagePages result, so the title is set with the same
        // translations as the rest of the screen.
        getSupportActionBar().setTitle(languagePages.get("kisses", getString(R.string.menu_kisses)));

        return languagePages;
    }


    /**
     * FragmentPagerAdapter keeps the fragments it makes in the FragmentManager and calls getItem
     * again only for positions it does not hold yet.
     */
    private class KissesFragmentPagerAdapter extends FragmentPagerAdapter {

        public KissesFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            LanguagePages languagePages = LanguagePages.getInstance();
            String title;

            switch (position) {
                case 0: title = languagePages.get("title_kisses_for_me", getString(R.string.kisses_activity));
                    break;
                case 1: title = languagePages.get("title_kisses_from_me", getString(R.string.kisses_activity_from_me));
                    break;
                // getCount is 2, so the pager asks only for positions 0 and 1. Any other position
                // falls back to the received-kisses title.
                default: title = languagePages.get("title_kisses_for_me", getString(R.string.kisses_activity));
            }

            return title;
        }

        @Override
        public Fragment getItem(int position) {
            String type = "";

            switch (position) {
                case 0: type = "inbox";
                    break;
                case 1: type = "outbox";
                    break;
                default: type = "inbox";
            }

            // Position 0 gives "inbox" and position 1 gives "outbox". The type string becomes part
            // of the request path in KissesFragment.populateData.
            return KissesFragment.newInstance(type);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
