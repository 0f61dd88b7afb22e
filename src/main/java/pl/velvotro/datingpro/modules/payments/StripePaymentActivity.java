/*
 * Takes an amount, a currency and card details, turns the card into a Stripe token and posts a
 * direct payment to the server. onCreate loads the currency list into the spinner, but only for a
 * logged-in user. saveCreditCard validates the input and shows a progress dialog while the token
 * is created. It then sends the token id with the amount and currency code. After a successful
 * payment the app state is reloaded through Base.init, the messages are shown and history goes
 * back one step.
 */
package pl.velvotro.datingpro.modules.payments;

import android.os.Bundle;
import android.view.Menu;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.ArrayList;
import java.util.HashMap;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.dialog.ProgressDialogFragment;
import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.History;
import pl.velvotro.datingpro.modules.payments.api.PaymentsApiClient;
import pl.velvotro.datingpro.modules.payments.handlers.PaymentsResponseHandler;
import pl.velvotro.datingpro.modules.payments.models.Currency;
import pl.velvotro.datingpro.modules.payments.models.IPaymentForm;

public class StripePaymentActivity extends BaseActivity {

    /**
     * Read once when the class loads, from the Base singleton's string resources.
     */
    public static final String PUBLISHABLE_KEY = Base.getInstance().getString(R.string.stripe_publishable_key);
    private final boolean backNavigationEnabled = true;
    private String[] mCurrencies;
    private EditText mAmountView;
    private Spinner mCurrencyView;
    private ProgressDialogFragment progressFragment;

    public StripePaymentActivity() {
        // Stays empty until currencies load, so saveCreditCard rejects any attempt made before
        // then.
        mCurrencies = new String[]{};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For a user who is not logged in, no views are bound and no currencies are loaded.
        if (checkUserLogin(true)) {

            mAmountView = (EditText) findViewById(R.id.amount);
            mCurrencyView = (Spinner) findViewById(R.id.currency);

            progressFragment = ProgressDialogFragment.newInstance(R.string.progressMessage);

            populateData();
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.stripe;
    }

    @Override
    public boolean isBackNavigation() {
        return backNavigationEnabled;
    }

    private void populateData() {
        PaymentsApiClient.getInstance().getCurrencies(new PaymentsResponseHandler() {
            @Override
            public void onSuccess(Currency[] currencies) {
                setCurrencies(currencies);
            }

            @Override
            public void onFailure(final String[] error) {
                showMessages(error);
            }
        });
    }

    private void setCurrencies(Currency[] currencies) {
        ArrayList<String> currencyGidList = new ArrayList<String>();
        // Both lists are filled in one loop, so index i of mCurrencies (lowercased) and spinner
        // item i (as received) name the same currency; "EUR" becomes "eur" in mCurrencies and
        // stays "EUR" in the spinner.
        ArrayList<String> currencyGuidList = new ArrayList<>();

        for (Currency currency : currencies) {
            currencyGidList.add(currency.getGUID().toLowerCase());
            currencyGuidList.add(currency.getGUID());
        }

        mCurrencies = currencyGidList.toArray(new String[0]);
        currencyGidList.clear();

        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, currencyGuidList);
        currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCurrencyView.setAdapter(currencyAdapter);
    }

    public void saveCreditCard(IPaymentForm paymentForm) {
        String amountValue = mAmountView.getText().toString();

        // A missing currency list and an empty amount share the same empty-field message.
        if (mCurrencies.length == 0 || amountValue.isEmpty()) {
            showMessage(getString(R.string.error_field_empty));
            return;
        }

        final float amount;
        try {
            // "12.50" parses to 12.5; "12,50" or "abc" throws, and the invalid-amount message is
            // shown.
            amount = Float.parseFloat(amountValue);
        } catch (NumberFormatException e) {
            showMessage(getString(R.string.error_invalid_amount));
            return;
        }
        // The lowercase code at the spinner's position is set on the Card; the unchanged spinner
        // text is what the server receives.
        String currency = mCurrencies[mCurrencyView.getSelectedItemPosition()];
        // The payment is posted in the chosen currency's code as the server lists it, e.g. "EUR".
        final String currencyGid = (String) mCurrencyView.getSelectedItem();
        Card card = new Card(paymentForm.getCardNumber(), paymentForm.getExpMonth(), paymentForm.getExpYear(), paymentForm.getCvc());
        card.setCurrency(currency);
        // When full validation fails, the branches below report the first failing check in the
        // order number, expiry, CVC, with a generic message if none of them fails alone.
        boolean validation = card.validateCard();

        if (validation) {
            startProgress();

            new Stripe().createToken(card, PUBLISHABLE_KEY, new TokenCallback() {
                public void onSuccess(Token token) {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("token", token.getId());

                    // Sends the float amount, the spinner's currency code and the token id under
                    // "token".
                    PaymentsApiClient.getInstance().pay("stripe", "direct", amount, currencyGid, data, new PaymentsResponseHandler() {
                        @Override
                        public void onSuccess(final String[] messages) {
                            // Base.init reloads app state; both of its outcomes show the payment
                            // messages and go back, so an init error does not block leaving the
                            // screen.
                            Base.getInstance().init(new MobileResponseHandler() {
                                @Override
                                public void onSuccess() {
                                    showMessages(messages);
                                    History.getInstance().back();
                                }

                                @Override
                                public void onFailure(String[] error) {
                                    showMessages(messages);
                                    History.getInstance().back();
                                }
                            });
                        }

                        @Override
                        public void onFailure(String[] error) {
                            showMessages(error);
                        }
                    });

                    // Runs right after the pay request is posted; the server's reply is handled
                    // only by the callbacks above.
                    finishProgress();
                }

                // Tokenization failure shows the exception's localized message and closes the
                // dialog.
                public void onError(Exception error) {
                    handleError(error.getLocalizedMessage());
                    finishProgress();
                }
            });
        } else if (!card.validateNumber()) {
            handleError("The card number that you entered is invalid");
        } else if (!card.validateExpiryDate()) {
            handleError("The expiration date that you entered is invalid");
        } else if (!card.validateCVC()) {
            handleError("The CVC code that you entered is invalid");
        } else {
            handleError("The card details that you entered are invalid");
        }
    }

    private void startProgress() {
        progressFragment.show(getSupportFragmentManager(), "progress");
    }

    private void finishProgress() {
        progressFragment.dismiss();
    }

    private void handleError(String error) {
        showMessage(error);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Hides every menu item before the superclass prepares the menu.
        for(int i = 0; i < menu.size(); i++)
            menu.getItem(i).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }
}
