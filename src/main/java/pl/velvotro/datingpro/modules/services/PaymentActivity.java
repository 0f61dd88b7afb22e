/*
 * Shows the purchase screen for one service named by the "service_gid" extra. It loads the service
 * through ServicesApiClient and hands it to PaymentAdapter, which builds the rows. The rows sit in
 * a GridLayoutManager whose column count follows screen orientation. The adapter's submit row
 * calls back into paymentService, which sends the payment request and, on success, opens the
 * users_payments ServicesActivity. The balance first comes from a reflective lookup when the
 * activity is built, then from AuthUser, which the activity observes from onCreate until
 * onDestroy.
 */
package pl.velvotro.datingpro.modules.services;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;

import com.google.android.gms.analytics.HitBuilders;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.modules.services.adapters.PaymentAdapter;
import pl.velvotro.datingpro.modules.services.api.ServicesApiClient;
import pl.velvotro.datingpro.modules.services.handlers.ServicesResponseHandler;
import pl.velvotro.datingpro.modules.services.models.Service;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class PaymentActivity extends BaseActivity implements Observer {

    private RecyclerView mPaymentForm;
    /**
     * Column counts used by setRecyclerViewLayout; rows the span lookup marks as full width take
     * all of them, every other row takes one.
     */
    private final int COLUMN_OF_LANDSCAPE = 4;
    private final int COLUMN_OF_PORTRATE = 2;

    /**
     * Service id read from the launching intent; the adapter reads it directly when it sends the
     * user to top up a low balance.
     */
    public String serviceGid = "";

    private PaymentAdapter adapter;


    /**
     * The adapter is built here, so getAccount runs when the activity is instantiated, before
     * onCreate, and its result is the balance shown until AuthUser reports a change.
     */
    public PaymentActivity() {
        adapter = new PaymentAdapter(this, getAccount());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below, including registering as observer, runs only when checkUserLogin(true)
        // returns true.
        if (checkUserLogin(true)) {

            // Paired with deleteObserver in onDestroy; while registered, update pushes the current
            // AuthUser balance into the adapter.
            AuthUser.getInstance().addObserver(this);

            mPaymentForm = (RecyclerView) findViewById(R.id.payment_form);
            mPaymentForm.setHasFixedSize(true);
            mPaymentForm.setAdapter(adapter);

            setRecyclerViewLayout();

            Bundle bundle = this.getIntent().getExtras();
            // With no extras, or with a null or empty service_gid, there is nothing to load, so
            // MainActivity is started instead.
            if (bundle == null) {
                Base.getInstance().startApplicationActivity("MainActivity");
            }
            else {
                serviceGid = bundle.getString("service_gid");

                if (serviceGid == null || serviceGid.isEmpty()) {
                    Base.getInstance().startApplicationActivity("MainActivity");
                }
                else {
                    populateData(serviceGid);
                }
            }
        }

    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_payment;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public void setHistory() {
        super.setHistory();
    }

    private void setRecyclerViewLayout() {
        final int orientation = getResources().getConfiguration().orientation;

        int numberOfColumns;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfColumns = COLUMN_OF_LANDSCAPE;
        } else {
            numberOfColumns = COLUMN_OF_PORTRATE;
        }

        // Example: in portrait the grid has 2 columns, so the account, name and submit rows each
        // fill a line while parameter and cost rows sit two to a line; landscape fits four.
        final GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns, GridLayoutManager.VERTICAL, false);

        mPaymentForm.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                PaymentAdapter mAdapter = (PaymentAdapter) mPaymentForm.getAdapter();
                if (mAdapter.isAccount(position) || mAdapter.isName(position) || mAdapter.isSubmit(position)) {
                    return manager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
    }

    /**
     * Shows progress during the request; on success the adapter gets the service and rebuilds its
     * rows, and on failure the error strings are displayed.
     */
    private void populateData(String serviceGid) {

        showProgress(true);

        ServicesApiClient.getInstance().getService(serviceGid, new ServicesResponseHandler() {
            @Override
            public void onSuccess(Service service) {

                showProgress(false);

                adapter.setService(service);
            }

            @Override
            public void onFailure(String[] errors) {

                showProgress(false);

                showMessages(errors);
            }
        });

    }

    /**
     * Reads the balance through reflection, and only when the users_payments module is active. It
     * loads that module's Account class and invokes getValue with a null target, which only works
     * for a static method. Returns null when the module is inactive or one of the caught
     * reflection errors occurs; the adapter then shows "..." and treats the balance as too low.
     */
    public Double getAccount() {

        Double account = null;

        if (Arrays.asList(Base.getActiveModules()).contains("users_payments")) {

            try {
                Class<?> accountClass = Class.forName("pl.velvotro.datingpro.modules.users_payments.models.Account");

                Method getValue = accountClass.getDeclaredMethod("getValue");
                account = (Double) getValue.invoke(null);

            } catch (ClassNotFoundException e) {
                Log.e("APP", "No account class");
            } catch (NoSuchMethodException e) {
                Log.e("APP", "No account class");
            } catch (IllegalAccessException e) {
                Log.e("APP", "No account class");
            } catch (InvocationTargetException e) {
                Log.e("APP", "No account class");
            }
        }

        return account;
    }

    /**
     * Called from the adapter's confirmation dialog with the id of the service being bought and
     * the state of the activation switch.
     */
    public void paymentService(final String serviceGid, boolean activateImmediately) {

        showProgress(true);

        ServicesApiClient.getInstance().payment(serviceGid, activateImmediately, new ServicesResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {

                showProgress(false);

                // Server messages go into the Messages singleton rather than being shown here,
                // since another activity is started right after.
                Messages.getInstance().set(messages);

                // Buying this particular service also marks the user as active in AuthUser.
                if (serviceGid.equals("user_activate_in_search"))
                {
                    AuthUser.getInstance().setActivity(true);
                }

                // Tracking errors are caught so a failed analytics send cannot stop the navigation
                // below.
                try {
                    // Tracker
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Event")
                            .setAction("Service bought: " + serviceGid)
                            .build());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("select_group", false);

                Base.getInstance().startModuleActivity("users_payments", "ServicesActivity", bundle);
            }

            @Override
            public void onFailure(String[] errors) {

                showProgress(false);

                showMessages(errors);
            }
        });
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langs = super.setLangs();
        // Title uses the page_payment translation and falls back to the current activity title.
        getSupportActionBar().setTitle(langs.get("page_payment", getTitle().toString()));
        return langs;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every menu item is hidden on this screen before the default handling runs.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the AuthUser singleton from holding, and calling back into, this
        // destroyed activity.
        AuthUser.getInstance().deleteObserver(this);
        adapter.clearData();

        super.onDestroy();

        this.getDelegate().onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {
        // The Observable and argument are ignored; the balance is reread from AuthUser, and
        // setAccount rebinds every row.
        adapter.setAccount(AuthUser.getInstance().getAccount());
    }
}
