/*
 * Shows the user's uploads in two tabs, incoming and outgoing, each holding an UploadsFragment in
 * a ViewPager that is linked to a PagerSlidingTabStrip. The pager and tabs are set up only when
 * checkUserLogin(true) returns true. Tab titles come from the language pages, with string
 * resources as fallback.
 */
package pl.velvotro.datingpro.modules.users;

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

public class UploadsActivity extends BaseActivity
{

    ViewPager pager;
    PagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login check fails, neither the pager nor the tab strip gets an adapter.
        if (checkUserLogin(true)) {
            pager = (ViewPager) findViewById(R.id.pager);
            pagerAdapter = new UploadsFragmentPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);

            // Give the PagerSlidingTabStrip the ViewPager
            PagerSlidingTabStrip tabsStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
            // Attach the view pager to the tab strip
            tabsStrip.setViewPager(pager);
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_uploads;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_uploads;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    @Override
    protected LanguagePages setLangs()
    {
        LanguagePages langs = super.setLangs();
        getSupportActionBar().setTitle(langs.get("files", getString(R.string.menu_files)));

        return langs;
    }


    /**
     * Fixed two-page adapter. Position 0 is incoming and creates
     * UploadsFragment.newInstance(false); position 1 is outgoing and uses true. Other positions
     * fall back to the values of page 0.
     */
    private class UploadsFragmentPagerAdapter extends FragmentPagerAdapter {

        public UploadsFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            LanguagePages langs = LanguagePages.getInstance();

            switch (position) {
                case 0:
                    title = langs.get("title_incoming_uploads", getString(R.string.action_incoming_uploads));
                    break;
                case 1:
                    title = langs.get("title_outgoing_uploads", getString(R.string.action_outgoing_uploads));
                    break;
                default:
                    title = langs.get("title_incoming_uploads", getString(R.string.action_incoming_uploads));
            }

            return title;
        }

        /**
         * The flag passed to newInstance is what tells the two pages apart; going by the titles,
         * false pairs with incoming and true with outgoing.
         */
        @Override  public Fragment getItem(int position) {
            Boolean type;
            switch (position) {
                case 0:
                    type = false;
                    break;
                case 1:
                    type = true;
                    break;
                default:
                    type = false;
            }
            return UploadsFragment.newInstance(type);
        }

        @Override
        public int getCount() {
            // The count is fixed at 2, so the default branches above are reached only for
            // positions outside 0 and 1.
            return 2;
        }
    }
}
