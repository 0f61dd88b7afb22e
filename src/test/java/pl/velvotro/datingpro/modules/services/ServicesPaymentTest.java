/*
 * Exercises the payment screen for paid services against a stub server. Each test prepares an
 * account in the server's store, signs in, opens PaymentActivity through pay with a service gid,
 * and checks the screens started and the store afterwards. Paying from the balance is confirmed
 * and is expected to lead to ServicesActivity with the balance reduced. A balance below the price
 * is expected to lead to GooglePaymentActivity with nothing charged. Other tests check that a
 * highlight bought by one user colours that user's card in another user's home list, and that
 * destroying the screen leaves the AuthUser observer count unchanged.
 */
package pl.velvotro.datingpro.modules.services;

import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.application.MainActivity;
import pl.velvotro.datingpro.modules.payments.GooglePaymentActivity;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users_payments.PaymentScreens;
import pl.velvotro.datingpro.modules.users_payments.ServicesActivity;
import stubserver.Account;
import stubserver.modules.PaymentsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServicesPaymentTest extends PaymentScreens {

    private PaymentsEndpoints payments() {
        return server().module(PaymentsEndpoints.class);
    }

    /** The payment screen for a service, as MyProfileActivity's "Activate" and the services list open it. */
    private PaymentActivity pay(String serviceGid) {
        // The screen counts as loaded once the form list shows the "Activate immediately" row;
        // only after that are its texts and the write-off button used.
        PaymentActivity activity = show(PaymentActivity.class, new Intent().putExtra("service_gid", serviceGid));
        waitForRow((RecyclerView) activity.findViewById(R.id.payment_form), "Activate immediately");
        assertEquals("Payment", activity.getSupportActionBar().getTitle());
        return activity;
    }

    @Test
    public void activationInSearchIsBoughtFromTheBalanceAndActivatedAtOnce() {
        // Account 2 is the one signed in as tom below. A balance of 10 against the 5.0 $ price
        // shown on the form leaves 5, which the "5 $" text and the balance assert both expect.
        Account tom = server().store().byId(2);
        tom.balance = 10;
        tom.active = false;
        signIn("tom@example.com", "secret2");

        PaymentActivity activity = pay("user_activate_in_search");
        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains("10 $"));
        assertTrue(texts.contains("Activation in search"));
        assertTrue(texts.contains("Period (days)"));
        assertTrue(texts.contains("30"));
        assertTrue(texts.contains("5.0 $"));

        // The click is followed by confirm(), so paying from the balance is expected to ask before
        // charging.
        activity.findViewById(R.id.write_off).performClick();
        confirm();
        ServicesActivity services = started(ServicesActivity.class);
        // The default of true makes this pass only when the extra is set to false, not when it is
        // absent.
        assertFalse(services.getIntent().getBooleanExtra("select_group", true));
        assertTrue(texts(services).contains("5 $"));
        assertTrue(texts(services).contains("The service has been bought"));
        // A delta of 0 asks for the exact balance.
        assertEquals(5, tom.balance, 0);
        assertTrue(tom.active);
        // Activation is checked in three places: the account flag in the store, the first service
        // the payments module records for user 2, and the local AuthUser.
        assertTrue(payments().userServices(2).get(0).activated);
        assertTrue(AuthUser.getInstance().getActivity());
    }

    /** The colour of the card's background: the support library's rounded rectangle keeps it in its paint. */
    private static int colour(View card) throws ReflectiveOperationException {
        // The private mPaint field is read by reflection, so this depends on the background's
        // class declaring a field by that name; otherwise getDeclaredField throws
        // NoSuchFieldException, which the test declares.
        Field paint = card.getBackground().getClass().getDeclaredField("mPaint");
        paint.setAccessible(true);
        return ((Paint) paint.get(card.getBackground())).getColor();
    }

    @Test
    public void highlightInSearchColoursTheCardInTheHomeListOfOthers() throws ReflectiveOperationException {
        Account tom = server().store().byId(2);
        tom.balance = 10;
        signIn("tom@example.com", "secret2");
        pay("highlight_in_search").findViewById(R.id.write_off).performClick();
        confirm();
        assertTrue(texts(started(ServicesActivity.class)).contains("The service has been bought"));

        // Signing in as anna after tom's purchase shows the list as another user sees it. The row
        // is found by the card text built from tom's nickname, age and city.
        signIn("anna@example.com", "secret1");
        MainActivity main = show(MainActivity.class, null);
        View card = waitForRow((RecyclerView) main.findViewById(R.id.users_list_rv), "TomB * " + tom.age() + " Kraków");
        assertEquals(ContextCompat.getColor(main, R.color.highlight), colour(card));
    }

    @Test
    public void aClosedPaymentScreenLetsGoOfTheUser() {
        signIn("anna@example.com", "secret1");
        // The count is taken after sign-in, so only observers that PaymentActivity adds and fails
        // to remove would change it.
        int observers = AuthUser.getInstance().countObservers();

        // setup() takes the activity through create, start and resume, and destroy() ends it
        // without waiting for the form to load.
        Robolectric.buildActivity(PaymentActivity.class, new Intent().putExtra("service_gid", "highlight_in_search")).setup().destroy();
        assertEquals(observers, AuthUser.getInstance().countObservers());
    }

    @Test
    public void aShortBalanceLeadsToGooglePayments() {
        // Anna's balance is not set here. The click with no confirm step is expected to go
        // straight to Google payments, leaving account 1 at a balance of 0 and with no services.
        signIn("anna@example.com", "secret1");

        PaymentActivity activity = pay("highlight_in_search");
        activity.findViewById(R.id.write_off).performClick();

        assertEquals("highlight_in_search", started(GooglePaymentActivity.class).getIntent().getStringExtra("service_gid"));
        assertEquals(0, server().store().byId(1).balance, 0);
        assertTrue(payments().userServices(1).isEmpty());
    }
}
