/*
 * Tests buying a package from the account balance on the package payment screen, using waitForRow
 * from PaymentScreens. pay opens the screen for the starter package and waits for its row. The
 * tests check the listed price and services, the write-off that leaves the balance reduced on both
 * the server and AuthUser, the refusal on a short balance, and that a destroyed screen leaves
 * AuthUser's observer count as it was.
 */
package pl.velvotro.datingpro.modules.packages;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.Callable;

import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users_payments.PaymentScreens;
import stubserver.Account;
import stubserver.modules.PaymentsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PackagesPaymentTest extends PaymentScreens {

    private PaymentsEndpoints payments() {
        return server().module(PaymentsEndpoints.class);
    }

    /** The payment screen of the starter package, as the services list opens it. */
    private PaymentActivity pay() {
        // Only package_gid is passed, which is all the screen needs to load the package.
        PaymentActivity activity = show(PaymentActivity.class, new Intent().putExtra("package_gid", "starter"));
        waitForRow((RecyclerView) activity.findViewById(R.id.payment_form), "Starter package");
        return activity;
    }

    private void waitForText(final PaymentActivity activity, final String text) {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity).contains(text);
            }
        });
    }

    @Test
    public void thePackageIsBoughtFromTheBalance() {
        Account anna = server().store().byId(1);
        // Of the 10 on the balance, the write-off takes 6, so 4 must remain both on the server's
        // account and on the signed-in AuthUser.
        anna.balance = 10;
        signIn("anna@example.com", "secret1");

        PaymentActivity activity = pay();
        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains("10 $"));
        assertTrue(texts.contains("Activation in search"));
        assertTrue(texts.contains("Period (days): 30"));
        assertTrue(texts.contains("8.0 $"));
        assertTrue(texts.contains("6.0 $"));

        activity.findViewById(R.id.write_off).performClick();
        waitForText(activity, "The package has been bought");
        assertEquals(4, anna.balance, 0);
        assertEquals(4, AuthUser.getInstance().getAccount(), 0);
        assertEquals("starter", payments().userPackages(1).get(0).gid);
        // The bought package gives user 1 two services.
        assertEquals(2, payments().userServices(1).size());
        assertEquals("pl.velvotro.datingpro.application.MainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aClosedPaymentScreenLetsGoOfTheUser() {
        signIn("anna@example.com", "secret1");
        // The observer count taken before a full create-to-destroy run must match the count after
        // it, so the screen removes what it registered.
        int observers = AuthUser.getInstance().countObservers();

        Robolectric.buildActivity(PaymentActivity.class, new Intent().putExtra("package_gid", "starter")).setup().destroy();
        assertEquals(observers, AuthUser.getInstance().countObservers());
    }

    @Test
    public void aShortBalanceIsRefused() {
        signIn("anna@example.com", "secret1");

        PaymentActivity activity = pay();
        activity.findViewById(R.id.write_off).performClick();

        waitForText(activity, "Not enough money on your account");
        // This test never sets the balance, so it stays at 0 and no package is recorded.
        assertEquals(0, server().store().byId(1).balance, 0);
        assertTrue(payments().userPackages(1).isEmpty());
    }
}
