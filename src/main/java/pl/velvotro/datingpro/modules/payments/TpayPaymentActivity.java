/*
 * Collects an amount and a currency, then starts an account top-up through Tpay. On creation it
 * reads optional service and group ids from the launching intent and wires the Buy button to
 * process(). It also asks PaymentsApiClient for currencies, and setCurrencies fills the spinner
 * plus a parallel array of currency GUIDs. process() checks the amount, registers the payment with
 * the API and passes the returned payment id and the amount to TpayTransactionActivity for result.
 * On success, onActivityResult credits the user's balance and then opens the service or group
 * screen if either id was passed.
 */
package pl.velvotro.datingpro.modules.payments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.payments.api.PaymentsApiClient;
import pl.velvotro.datingpro.modules.payments.handlers.PaymentsResponseHandler;
import pl.velvotro.datingpro.modules.payments.models.Currency;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

/**
 * Screen that lets the user add funds to the account via Tpay.
 */
public class TpayPaymentActivity extends BaseActivity {

    /**
     * Request code for TpayTransactionActivity; onActivityResult only acts on results that carry
     * this code.
     */
    private final static int PAYMENT_REQUEST = 1;

    // UI references.
    private AutoCompleteTextView mAmountView;
    private Spinner mCurrencyView;
    private Button mBuy;

    /**
     * Optional ids from the launching intent. After a successful payment, a non-empty serviceGid
     * opens the services payment screen; otherwise a non-empty groupGid opens the group screen.
     */
    private String serviceGid;
    private String groupGid;

    /**
     * GUIDs of the currencies shown in the spinner, in the same order as its items, so a spinner
     * position indexes this array directly; empty until the currencies load.
     */
    private String[] mCurrencies;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fields get empty values before super.onCreate. getStringExtra below returns null for
        // a missing extra, which is why the later checks test for both null and empty.
        serviceGid = "";
        groupGid = "";

        mCurrencies = new String[]{};

        super.onCreate(savedInstanceState);

        Intent preIntent = getIntent();
        serviceGid = preIntent.getStringExtra("service_gid");
        groupGid = preIntent.getStringExtra("group_gid");

        // Set up the payment form.
        mAmountView = (AutoCompleteTextView) findViewById(R.id.amount);
        mCurrencyView = (Spinner) findViewById(R.id.currency);

        mBuy = (Button) findViewById(R.id.buy);
        // Every tap runs the validation and payment flow in process().
        mBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                process();
            }
        });

        // Currency loading is asynchronous; until the callback arrives, mCurrencies stays empty
        // and process() refuses to pay.
        populateData();
    }

    private void populateData() {
        PaymentsApiClient.getInstance().getCurrencies( new PaymentsResponseHandler(){

            @Override
            public void onSuccess(Currency[] currencies) {
                setCurrencies(currencies);
            }

            @Override
            public void onFailure(String[] messages) {
                showMessages(messages);
            }
        });
    }

    /**
     * Set info for spinner
     * @param currencies
     */
    private void setCurrencies(Currency[] currencies) {
        // Keeps only currencies whose isDefault() is true, adding each GUID and abbreviation at
        // the same index so the adapter and mCurrencies stay aligned; e.g. three currencies with
        // only the second marked default give one spinner item whose GUID is mCurrencies[0].
        List<String> currencyGids = new ArrayList<>();
        List<String> currencyAbbrs = new ArrayList<>();
        for (Currency currency : currencies) {
            if( !currency.isDefault() ) {
                continue;
            }
            currencyGids.add(currency.getGUID());
            currencyAbbrs.add(currency.getAbbr());
        }
        mCurrencies = currencyGids.toArray(new String[0]);
        currencyGids.clear();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(TpayPaymentActivity.this, android.R.layout.simple_list_item_1, currencyAbbrs);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCurrencyView.setAdapter(dataAdapter);

        // With no usable currency the Buy button is disabled, since process() would have no GUID
        // to pick.
        if( mCurrencies.length == 0 ) {
            mBuy.setEnabled(false);
        }
    }


    /**
     * Process payment
     *
     */
    private void process() {
        // Reset errors.
        mAmountView.setError(null);
        hideInput();

        // Store values at the time of the payment attempt.
        float parsedAmount;
        try {
            // An empty or non-numeric field becomes 0, which the check below rejects along with
            // negative values; e.g. "12.5" parses to 12.5 and passes, while "" becomes 0 and shows
            // the amount error.
            parsedAmount = Float.parseFloat(mAmountView.getText().toString());
        } catch (NumberFormatException e) {
            // Empty or malformed input is treated as an invalid amount
            parsedAmount = 0;
        }
        // Final copy so the success callback can pass the validated amount on to the transaction
        // screen.
        final float amount = parsedAmount;

        boolean cancel = false;
        View focusView = null;

        if (amount <= 0 ) {
            mAmountView.setError(LanguagePages.getInstance().get("error_invalid_account", getString(R.string.error_invalid_amount)));
            focusView = mAmountView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt purchase and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else if (mCurrencies.length == 0) {
            // The currencies have not loaded (yet), so there is no currency to pay in.
            showMessage(getString(R.string.error_field_empty));
        } else {
            // Show a progress spinner, and process payment
            showProgress(true);

            HashMap<String, String> paymentData = new HashMap<>();
            paymentData.put("name", "Tpay purchase");
            paymentData.put("lang", "header_add_funds");
            paymentData.put("module", "users_payments");

            // Pays into "account" through the "tpay" system, in the currency at the spinner's
            // selected position. On success, the returned payment id becomes the crc extra and the
            // amount is sent on as a string.
            PaymentsApiClient.getInstance().pay("tpay","account", amount, mCurrencies[mCurrencyView.getSelectedItemPosition()], paymentData, new PaymentsResponseHandler() {
                @Override
                public void onSuccess(Integer paymentId, String[] messages) {
                    showProgress(false);
                    Intent intent = new Intent(TpayPaymentActivity.this, TpayTransactionActivity.class);
                    intent.putExtra("amount", Float.toString(amount));
                    intent.putExtra("crc", Integer.toString(paymentId));
                    startActivityForResult(intent, PAYMENT_REQUEST);
                }

                @Override
                public void onFailure(String[] messages) {
                    showProgress(false);
                    showMessages(messages);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PAYMENT_REQUEST:
                if (resultCode == RESULT_OK) {
                    // The credited amount is read again from the amount field at this point, and
                    // then the field is cleared for the next payment.
                    AuthUser.getInstance().addAccount(Double.valueOf(mAmountView.getText().toString()));
                    mAmountView.setText("");

                    showMessage(LanguagePages.getInstance().get("success_payment", getString(R.string.payment_success)));

                    // Fix payment for service
                    if( serviceGid != null && !serviceGid.isEmpty() ) {
                        // A service id takes precedence: when one was passed, the services payment
                        // screen opens with it, and the group branch is skipped even if a group id
                        // was also given.
                        Bundle extras = new Bundle();
                        extras.putString("service_gid", serviceGid);

                        Base.getInstance().startModuleActivity("services", "PaymentActivity", extras);
                    }

                    // Back to group page
                    else if( groupGid != null && !groupGid.isEmpty() ) {
                        Bundle extras = new Bundle();
                        extras.putString("group_gid", groupGid);
                        Base.getInstance().startModuleActivity("users_payments", "GroupActivity", extras);
                    }

                } else {
                    // Any result other than OK, including a cancelled Tpay screen, only shows the
                    // failure message.
                    showMessage(LanguagePages.getInstance().get("error_payment", getString(R.string.payment_failed)));
                }

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public int getActivityLayout() {
        // Layout for this screen; it must contain the amount, currency, buy and lb_currency views
        // looked up in onCreate and setLangs.
        return R.layout.tpay;
    }

    @Override
    protected LanguagePages setLangs() {
        // Each label is looked up in LanguagePages by key, with the bundled string resource passed
        // as the second argument; mAmountView and mBuy must already be bound when this runs.
        LanguagePages lang = super.setLangs();

        // Set page title
        getSupportActionBar().setTitle(lang.get("payment_tpay", getTitle().toString()));

        // Set label for amount field
        mAmountView.setHint(lang.get("payments_amount", getString(R.string.text_amount)));

        // Set label for field currency
        TextView lb_currency = (TextView) findViewById(R.id.lb_currency);
        lb_currency.setText(lang.get("field_currency",getString(R.string.field_currency)));

        // Set buy button text
        mBuy.setText(lang.get("btn_send", getString(R.string.bt_send)));

        return lang;
    }

}
