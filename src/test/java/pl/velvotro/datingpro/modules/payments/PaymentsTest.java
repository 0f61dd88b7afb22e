/*
 * Tests the payment flows reached from the payment systems screen: Google Play billing through
 * IabHelper, Tpay and Stripe, each checked against the billing endpoints and account 1's stored
 * balance. The static testPaid flags on IabHelper and Stripe decide whether a purchase or charge
 * goes through. Tests set them and unpaid resets them after each test. nextStarted and chosen
 * follow the intents the app starts. The Tpay helpers hand activity results by hand between the
 * payment screen, the transaction screen and TpayActivity.
 */
package pl.velvotro.datingpro.modules.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.stripe.android.Stripe;
import com.tpay.android.library.web.TpayActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.modules.services.PaymentActivity;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users_payments.GroupActivity;
import pl.velvotro.datingpro.modules.users_payments.PaymentSystemsActivity;
import pl.velvotro.testing.AppTest;
import stubserver.modules.BillingEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentsTest extends AppTest {

    /** Back to unpaid; lets the last snackbar time out, so that the next test's snackbar isn't queued behind it. */
    @After
    public void unpaid() {
        // The flags are static, so without this reset a test that sets them would affect the tests
        // that run after it.
        IabHelper.testPaid = false;
        Stripe.testPaid = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private List<BillingEndpoints.Payment> payments() {
        return server().module(BillingEndpoints.class).payments();
    }

    private double balance() {
        return server().store().byId(1).balance;
    }

    private void waitForText(final Activity activity, final String text) {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity).contains(text);
            }
        });
    }

    /** The next activity the app has started, of this class. */
    private static Intent nextStarted(Class<?> type) {
        Intent intent;
        // getNextStartedActivity removes each intent as it is read, so intents of other classes
        // ahead of the match are dropped. If none match, the error names the wanted class.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("start of " + type.getName());
    }

    private static Intent extras(Class<?> type, String serviceGid, String groupGid) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("service_gid", serviceGid).putExtra("group_gid", groupGid);
    }

    /** Google Play screen opened for a service, once the server's products are listed. */
    private ListView googleProducts() {
        GooglePaymentActivity activity = show(GooglePaymentActivity.class, extras(GooglePaymentActivity.class, "user_activate_in_search", null));
        final ListView list = (ListView) activity.findViewById(R.id.lvProductList);
        waitFor("the products", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server lists two products, and the first must read 10 $ to your account.
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("10 $ to your account"));
        return list;
    }

    @Test
    public void anUnpaidGooglePlayPurchaseCreditsNothing() {
        signIn("anna@example.com", "secret1");
        ListView list = googleProducts();

        // With testPaid false the purchase fails and the only sign of it is the Error purchasing
        // log line, so the wait scans Robolectric's captured logs.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor("the store's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    if (item.msg.startsWith("Error purchasing")) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertEquals(0, balance(), 0);
        assertTrue(payments().isEmpty());
    }

    @Test
    public void aPaidGooglePlayPurchaseIsVerifiedAndCredited() {
        signIn("anna@example.com", "secret1");
        ListView list = googleProducts();
        // The flag is set after the products are listed and before the second product is chosen.
        IabHelper.testPaid = true;

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        waitFor("the credit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Buying the second product must credit 25 to account 1.
                return balance() == 25;
            }
        });
        final String[][] queued = new String[1][];
        waitFor("the messages for the service screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The queue is read on each check until it returns any messages. They are meant
                // for the service payment screen the purchase opens next.
                queued[0] = Messages.getInstance().get();
                return queued[0].length > 0;
            }
        });
        assertEquals(Arrays.asList("Your purchase has been verified", "The money will reach your account in a few seconds"), Arrays.asList(queued[0]));
        // The purchase must open the service PaymentActivity for the same service gid it was
        // started with.
        assertEquals("user_activate_in_search", started(PaymentActivity.class).getIntent().getStringExtra("service_gid"));
        assertEquals("google", payments().get(0).system);
    }

    @Test
    public void theGoogleChoiceCarriesTheServiceOn() {
        PaymentSystemsActivity systems = show(PaymentSystemsActivity.class, extras(PaymentSystemsActivity.class, "highlight_in_search", null));
        systems.findViewById(R.id.google_payments).performClick();
        assertEquals("highlight_in_search", nextStarted(GooglePaymentActivity.class).getStringExtra("service_gid"));
    }

    /** The payment systems screen for these extras: taps the system's button and shows the screen that it opens. */
    private <T extends Activity> T chosen(int button, Class<T> type, String groupGid) {
        // No service gid is passed, only the group gid. The system's button must be visible before
        // it is tapped, and the screen it started is then shown from its intent.
        PaymentSystemsActivity systems = show(PaymentSystemsActivity.class, extras(PaymentSystemsActivity.class, null, groupGid));
        assertEquals(View.VISIBLE, systems.findViewById(button).getVisibility());
        systems.findViewById(button).performClick();
        return show(type, nextStarted(type));
    }

    /** Tpay screen chosen for a membership; sends the amount and opens the Tpay transaction. */
    private TpayPaymentActivity tpayPay(String amount) {
        final TpayPaymentActivity activity = chosen(R.id.tpay, TpayPaymentActivity.class, "premium");
        final Spinner currency = (Spinner) activity.findViewById(R.id.currency);
        waitFor("the currencies", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Tpay offers a single currency, listed as $.
                return currency.getAdapter() != null && currency.getAdapter().getCount() == 1;
            }
        });
        assertEquals("$", currency.getAdapter().getItem(0));
        ((EditText) activity.findViewById(R.id.amount)).setText(amount);
        activity.findViewById(R.id.buy).performClick();
        return activity;
    }

    /** Runs the Tpay transaction; the Tpay page's result comes from the stand-in, or is "paid" when the test says so. */
    private void tpayTransaction(final TpayPaymentActivity payment, boolean paid) {
        waitFor("the transaction", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in place, so nextStarted can still
                // find it below.
                return shadowOf(payment).peekNextStartedActivity() != null;
            }
        });
        Intent transactionIntent = nextStarted(TpayTransactionActivity.class);
        // The amount reaches the transaction as the typed text, and the crc is the id of the
        // payment the server recorded.
        assertEquals("12.5", transactionIntent.getStringExtra("amount"));
        assertEquals(String.valueOf(payments().get(0).id), transactionIntent.getStringExtra("crc"));

        TpayTransactionActivity transaction = show(TpayTransactionActivity.class, transactionIntent);
        Intent tpayIntent = nextStarted(TpayActivity.class);
        assertNotNull(tpayIntent.getParcelableExtra("EXTRA_TPAY_PAYMENT"));
        // A paid run hands RESULT_OK in directly. Otherwise TpayActivity is built and set up, and
        // whatever result code it has set is used.
        int tpayResult = Activity.RESULT_OK;
        if (!paid) {
            tpayResult = shadowOf(Robolectric.buildActivity(TpayActivity.class, tpayIntent).setup().get()).getResultCode();
        }
        // The transaction screen receives the Tpay result and must finish. Its own result code and
        // intent are then passed back to the payment screen, as the system would on return.
        shadowOf(transaction).receiveResult(tpayIntent, tpayResult, new Intent());
        assertTrue(transaction.isFinishing());
        shadowOf(payment).receiveResult(transactionIntent, shadowOf(transaction).getResultCode(), shadowOf(transaction).getResultIntent());
    }

    @Test
    public void aCancelledTpayPaymentCreditsNothing() {
        signIn("anna@example.com", "secret1");
        TpayPaymentActivity payment = tpayPay("12.5");
        tpayTransaction(payment, false);

        waitForText(payment, "The payment has not been made");
        assertEquals(0, AuthUser.getInstance().getAccount(), 0);
        assertEquals(0, balance(), 0);
        // The cancelled payment stays recorded as pending, and nothing is credited on the server
        // or on AuthUser.
        assertEquals("pending", payments().get(0).status);
    }

    @Test
    public void aPaidTpayPaymentIsRecordedAndCredited() {
        signIn("anna@example.com", "secret1");
        TpayPaymentActivity payment = tpayPay("12.5");
        tpayTransaction(payment, true);

        waitForText(payment, "The payment has been made");
        // The credit shows on AuthUser at once, while the server's record stays pending.
        assertEquals(12.5, AuthUser.getInstance().getAccount(), 0);
        BillingEndpoints.Payment recorded = payments().get(0);
        assertEquals(Arrays.asList("tpay", "account", "USD", "pending"), Arrays.asList(recorded.system, recorded.type, recorded.currency, recorded.status));
        assertEquals(12.5, recorded.amount, 0);
        assertEquals("premium", started(GroupActivity.class).getIntent().getStringExtra("group_gid"));
    }

    @Test
    public void anEmptyTpayAmountIsRefused() {
        signIn("anna@example.com", "secret1");
        TpayPaymentActivity payment = tpayPay("");

        // An empty amount sets an error on the field, and no payment is created.
        assertEquals("Enter an amount above zero", String.valueOf(((EditText) payment.findViewById(R.id.amount)).getError()));
        assertTrue(payments().isEmpty());
    }

    @Test
    public void aTpayPaymentWaitsForTheCurrencies() {
        signIn("anna@example.com", "secret1");
        // Only create runs, and buy is tapped without waiting for the currencies. The screen must
        // answer with the required-field message and record no payment.
        TpayPaymentActivity activity = Robolectric.buildActivity(TpayPaymentActivity.class, extras(TpayPaymentActivity.class, null, "premium")).create().get();
        ((EditText) activity.findViewById(R.id.amount)).setText("12.5");
        activity.findViewById(R.id.buy).performClick();

        waitForText(activity, "This field is required");
        assertTrue(payments().isEmpty());
    }

    /** Stripe screen, as the payment systems screen opens it, with the amount, the currency (by its place) and the card filled in once the currencies are listed; pays. */
    private StripePaymentActivity stripePay(String amount, int currencyPosition, String number) {
        final StripePaymentActivity activity = chosen(R.id.stripe, StripePaymentActivity.class, null);
        final Spinner currency = (Spinner) activity.findViewById(R.id.currency);
        waitFor("the currencies", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return currency.getAdapter() != null && currency.getAdapter().getCount() == 2;
            }
        });
        // Position 1 is the currency recorded as EUR in the paid test, and position 0 is the other
        // one of the two.
        currency.setSelection(currencyPosition);
        ((EditText) activity.findViewById(R.id.amount)).setText(amount);
        ((EditText) activity.findViewById(R.id.card_number)).setText(number);
        ((EditText) activity.findViewById(R.id.exp_month)).setText("12");
        ((EditText) activity.findViewById(R.id.exp_year)).setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1));
        ((EditText) activity.findViewById(R.id.cvc)).setText("123");
        // The expiry year is always the year after the current one, so the card is never expired
        // whenever the test runs.
        activity.findViewById(R.id.save).performClick();
        return activity;
    }

    @Test
    public void anUnpaidStripeCardCreditsNothing() {
        signIn("anna@example.com", "secret1");
        // With Stripe.testPaid false the card is not charged, so the screen shows the unavailable
        // message and nothing is recorded.
        StripePaymentActivity activity = stripePay("20", 0, "4242 4242 4242 4242");

        waitForText(activity, "Payment service unavailable: card was not charged");
        assertEquals(0, balance(), 0);
        assertTrue(payments().isEmpty());
    }

    @Test
    public void aPaidStripeCardIsCreditedByTheServerInTheChosenCurrency() {
        signIn("anna@example.com", "secret1");
        Stripe.testPaid = true;
        StripePaymentActivity activity = stripePay("20", 1, "4242 4242 4242 4242");

        waitForText(activity, "The money has been added to your account");
        assertEquals(20, balance(), 0);
        assertEquals(Arrays.asList("stripe", "direct", "EUR", "approved"),
                Arrays.asList(payments().get(0).system, payments().get(0).type, payments().get(0).currency, payments().get(0).status));
    }

    @Test
    public void anInvalidCardIsRefused() {
        signIn("anna@example.com", "secret1");
        Stripe.testPaid = true;
        // Only the last digit differs from the valid number, so the number fails the card check
        // before any payment is recorded.
        StripePaymentActivity activity = stripePay("20", 0, "4242 4242 4242 4241");

        waitForText(activity, "The card number that you entered is invalid");
        assertTrue(payments().isEmpty());
        assertFalse(texts(activity).contains("The money has been added to your account"));
    }

    @Test
    public void aStripeAmountThatIsNoNumberIsRefused() {
        signIn("anna@example.com", "secret1");
        Stripe.testPaid = true;
        // A lone dot is not a number, so the amount is refused like a zero one.
        StripePaymentActivity activity = stripePay(".", 0, "4242 4242 4242 4242");

        waitForText(activity, "Enter an amount above zero");
        assertTrue(payments().isEmpty());
    }
}
