/*
 * Hosts the services screen: a two-tab pager with services and memberships, and a header showing
 * the user's account balance with a link to add money. onCreate stops early when checkUserLogin
 * returns false. Otherwise it sets up the pager and tabs, registers as an Observer of AuthUser
 * after loading it, and shows the balance with the currency abbr from Settings. Each notification
 * from AuthUser rereads the balance from Account through setAccount, and onDestroy unregisters the
 * observer.
 */
package pl.velvotro.datingpro.modules.users_payments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users_payments.models.Account;

public class ServicesActivity extends BaseActivity implements Observer {
    private TextView mAccount;
    private RelativeLayout mAddMoney;

    /**
     * Pager positions of the two tabs, matching the order used in ServicesFragmentPagerAdapter.
     */
    public int SERVICES_TAB = 0;
    public int GROUP_TAB = 1;

    ViewPager pager;
    PagerAdapter pagerAdapter;

    /**
     * Balance captured when the activity is constructed, or 0 when Account has no value yet;
     * setAccount replaces it later.
     */
    private Double account = Account.getValue() != null ? Account.getValue() : 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!checkUserLogin(true)) {
            return;
        }

        pager = (ViewPager) findViewById(R.id.services_pager);
        pagerAdapter = new ServicesFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.services_tabs);
        tabs.setViewPager(pager);

        // load is called before registering, and later changes reach update, which refreshes the
        // balance text.
        AuthUser.getInstance().load().addObserver(this);
        mAccount = (TextView) findViewById(R.id.account);
        mAddMoney = (RelativeLayout) findViewById(R.id.account_block);

        String abbr = String.valueOf(((Map<String, Object>) Settings.getInstance().getProperties().get("currency")).get("abbr"));
        // Trailing zeros after the decimal point are stripped, e.g. 25.0 becomes "25" and 25.5
        // stays "25.5", then the currency abbr is appended.
        mAccount.setText(account != null ? String.valueOf(account).replaceAll("\\.0*$","") + " " + abbr : "...");

        mAddMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the payment systems screen with no extras, so no service or group gid is
                // forwarded.
                Base.getInstance().startModuleActivity("users_payments", "PaymentSystemsActivity");
            }
        });

        // True when arriving from GroupActivity after a purchase or from its back button; both
        // open the memberships tab.
        Boolean groupTab = getIntent().getBooleanExtra("select_group", false);
        if(groupTab) {
            pager.setCurrentItem(GROUP_TAB);
        } else {
            pager.setCurrentItem(SERVICES_TAB);
        }
    }

    @Override
    public boolean isBackNavigation() {
        return false;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_services;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_services;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Ignores the argument and rereads the current value from Account.
        setAccount(Account.getValue());
    }

    /**
     * A null value shows "..." instead of an amount. A missing currency setting makes the lookup
     * throw, which is caught and leaves the abbr empty.
     */
    public void setAccount(Double value) {
        this.account = value;
        Map<String, Object> currency = (Map<String, Object>) Settings.getInstance().getProperties().get("currency");
        String abbr = "";
        try {
            abbr = String.valueOf(currency.get("abbr"));
        } catch (Exception e) {
        }
        mAccount.setText(account != null ? String.valueOf(account).replaceAll("\\.0*$","") + " " + abbr : "...");
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        //set custom titles
        getSupportActionBar().setTitle(languagePages.get("page_services", getTitle().toString()));
        ((TextView) findViewById(R.id.account_title)).setText(languagePages.get("services_your_account", getString(R.string.text_account)));
        ((TextView) findViewById(R.id.services_add_money)).setText(languagePages.get("services_add_money", getString(R.string.text_add_money)));

        return languagePages;
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from AuthUser's observers before teardown, so later notifications
        // do not try to update its destroyed views.
        AuthUser.getInstance().deleteObserver(this);
        super.onDestroy();
        getDelegate().onDestroy();
    }

    private class ServicesFragmentPagerAdapter extends FragmentPagerAdapter {
        public ServicesFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from language keys, with the app's string resources as defaults.
            LanguagePages languagePages = LanguagePages.getInstance();
            String title = null;

            switch (position) {
                case 0:
                    title = languagePages.get("page_services", getString(R.string.title_activity_services));
                    break;
                case 1:
                    title = languagePages.get("page_memberships", getString(R.string.title_activity_memberships));
                    break;
                default:
                    title = languagePages.get("page_services", getString(R.string.title_activity_services));
                    break;
            }
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives a ServicesFragment and 1 a MembershipsFragment;
            // FragmentPagerAdapter calls this only when it has no existing fragment for the
            // position.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new ServicesFragment();
                    break;
                case 1:
                    fragment = new MembershipsFragment();
                    break;
                default:
                    fragment = new ServicesFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Two tabs, so the pager asks only for positions 0 and 1.
            return 2;
        }
    }
}
