/*
 * Shows a payment screen for the package named by the "package_gid" intent extra, as one list
 * built by PaymentAdapter. The package is fetched through PackagesApiClient and handed to the
 * adapter, whose submit row calls back into paymentPackage. The balance is read by reflection from
 * an optional payments module and read again whenever the observed AuthUser notifies; onDestroy
 * removes that observer.
 */
package pl.velvotro.datingpro.modules.packages;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.packages.adapters.PaymentAdapter;
import pl.velvotro.datingpro.modules.packages.api.PackagesApiClient;
import pl.velvotro.datingpro.modules.packages.handlers.PackagesResponseHandler;
import pl.velvotro.datingpro.modules.packages.models.Package;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class PaymentActivity extends BaseActivity implements Observer {

    /**
     * List holding the whole payment form; it is set up in onCreate only after the login check
     * passes.
     */
    private RecyclerView mPaymentForm;
    /**
     * Column counts for the grid; both are 1, so the list has one column in either orientation.
     */
    private final int COLUMN_OF_LANDSCAPE = 1;
    private final int COLUMN_OF_PORTRATE = 1;
    /**
     * Shared with the span lookup and the response callbacks; it starts with the balance from
     * getAccount and gets later balances through update.
     */
    private PaymentAdapter adapter = new PaymentAdapter(this, getAccount());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When checkUserLogin(true) returns false nothing below runs: no observer, no list setup
        // and no request.
        if (checkUserLogin(true)) {
            // Subscribes to AuthUser so update refreshes the balance; onDestroy removes this
            // subscription.
            AuthUser.getInstance().load().addObserver(this);

            mPaymentForm = (RecyclerView) findViewById(R.id.payment_form);
            mPaymentForm.setHasFixedSize(true);
            mPaymentForm.setAdapter(adapter);
            setRecyclerViewLayout();

            String packageGid = getIntent().getStringExtra("package_gid");
            // A missing or empty package id sends the user to MainActivity without any request.
            if (packageGid == null || packageGid.isEmpty()) {
                Base.getInstance().startApplicationActivity("MainActivity");
            } else {
                populateData(packageGid);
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

    private void setRecyclerViewLayout() {
        int orientation = getResources().getConfiguration().orientation;
        int screenWidth = getResources().getConfiguration().screenWidthDp;
        int numberOfColumns;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfColumns = COLUMN_OF_LANDSCAPE;
        } else {
            numberOfColumns = COLUMN_OF_PORTRATE;
        }

        final GridLayoutManager manager = new GridLayoutManager(this, numberOfColumns, LinearLayoutManager.VERTICAL, false);
        mPaymentForm.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                PaymentAdapter mAdapter = (PaymentAdapter) mPaymentForm.getAdapter();
                // Account, name and submit rows take the whole width, while service and cost rows
                // take one cell; with one column every row fills the width anyway.
                return mAdapter.isAccount(position) || mAdapter.isName(position) || mAdapter.isSubmit(position) ? manager.getSpanCount() : 1;
            }
        });
    }

    private void populateData(String packageGid) {
        // The progress indicator is hidden again in both the success and the failure callback.
        showProgress(true);
        PackagesApiClient.getInstance().getPackage(packageGid, new PackagesResponseHandler() {
            @Override
            public void onSuccess(Package mPackage) {
                showProgress(false);
                adapter.setPackage(mPackage);
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    /**
     * Called from the adapter's submit button with the package gid; on success the server's
     * messages are shown and the user goes to MainActivity, while on failure the screen stays open
     * showing the errors.
     */
    public void paymentPackage(String packageGid) {
        showProgress(true);
        PackagesApiClient.getInstance().payment(packageGid, new PackagesResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                showProgress(false);
                showMessages(messages);
                Base.getInstance().startApplicationActivity("MainActivity");
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    /**
     * Returns the balance, or null when the users_payments module is not active or any reflection
     * step fails; the adapter shows null as "...".
     */
    public Double getAccount() {
        Double account = null;
        String[] modules_list = Base.getActiveModules();
        List modules = Arrays.asList(modules_list);
        if (modules.contains("users_payments")) {
            try {
                Class classModel = Class.forName("pl.velvotro.datingpro.modules.users_payments.models.Account");
                Method classMethod = classModel.getDeclaredMethod("getValue");
                // Passing null as the receiver calls getValue as a static method.
                account = (Double) classMethod.invoke(null);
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

    @Override
    public void update(Observable o, Object arg) {
        adapter.setAccount(getAccount());
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();

        // Title comes from the "page_payment" entry, with the current activity title passed
        // alongside the key.
        getSupportActionBar().setTitle(languagePages.get("page_payment", getTitle().toString()));
        return languagePages;
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing first stops AuthUser from calling update on this destroyed activity;
        // clearData then drops the package and its services.
        AuthUser.getInstance().deleteObserver(this);
        adapter.clearData();
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
