/*
 * Robolectric tests of the account, services, membership group and payment-system screens, run
 * against the stub server's payments module. Each test seeds the stub store for the account with
 * id 1, then signs in through PaymentScreens.signIn, which waits until the polled balance has
 * reached AuthUser. It then drives a screen by clicks and follows each started intent with
 * started(). Checks cover both what the views show and what the stub server recorded. Confirmation
 * dialogs go through confirm(), and list rows are found with waitForRow, which lays the
 * RecyclerView out before it searches.
 */
package pl.velvotro.datingpro.modules.users_payments;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.Callable;

import pl.velvotro.application.Base;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.payments.GooglePaymentActivity;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import stubserver.Account;
import stubserver.Json;
import stubserver.modules.PaymentsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UsersPaymentsTest extends PaymentScreens {

    /**
     * Server-side payments module whose owned services, packages and user groups the tests seed
     * before sign-in and inspect afterwards.
     */
    private PaymentsEndpoints payments() {
        return server().module(PaymentsEndpoints.class);
    }

    /**
     * Stub account with id 1; its balance field is set before sign-in so that the balance poll in
     * signIn brings that value into the app.
     */
    private Account anna() {
        return server().store().byId(1);
    }

    @Test
    public void theAccountShowsOwnServicesAndPackagesAndActivatesOne() {
        anna().balance = 20;
        // The returned object is the server's own record, so the test can later wait for its
        // activated flag to change.
        final PaymentsEndpoints.UserService own = payments().own(anna(), "highlight_in_search", 0);
        // The same package is given twice so the list must show two separate rows, as checked with
        // Collections.frequency below.
        payments().givePackage(anna(), "starter");
        payments().givePackage(anna(), "starter");
        signIn("anna@example.com", "secret1");

        AccountActivity activity = show(AccountActivity.class, null);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.account_list);
        waitForRow(list, "Starter package");
        View service = waitForRow(list, "Highlight in search");
        // Six adapter items in all, so a row that is dropped or doubled fails the test even when
        // the expected texts are present.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(2, Collections.frequency(texts(list), "Starter package"));
        assertTrue(texts(list).toString(), texts(list).contains("20 $"));
        assertTrue(texts(list).contains("Activation in search"));

        // Activation asks for confirmation first; without confirm() no activation reaches the
        // server.
        service.findViewById(R.id.activate).performClick();
        confirm();
        // Waits for the server's record first and for the row's icon afterwards, because the icon
        // appears only once the app shows the new state.
        waitFor("the activation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return own.activated;
            }
        });
        waitFor("the activated icon", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // row() is looked up again on each poll because the list may rebind and replace
                // the row view found earlier.
                return row(list, "Highlight in search").findViewById(R.id.activated).getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(texts(activity).contains("The service has been activated"));

        // Tapping the balance block opens the choice of payment systems.
        row(list, "20 $").findViewById(R.id.account_block).performClick();
        started(PaymentSystemsActivity.class);
    }

    @Test
    public void closedAccountAndServicesScreensLetGoOfTheUser() {
        signIn("anna@example.com", "secret1");
        // Baseline taken after sign-in; if either screen left an observer on AuthUser after
        // destroy, the count would end above this.
        int observers = AuthUser.getInstance().countObservers();

        Robolectric.buildActivity(AccountActivity.class).setup().destroy();
        Robolectric.buildActivity(ServicesActivity.class).setup().destroy();
        assertEquals(observers, AuthUser.getInstance().countObservers());
    }

    @Test
    public void theServicesTabListsPackagesAndServicesWithTheBalance() {
        // A fractional balance checks that 12.5 is shown as "12.5 $" and not rounded.
        anna().balance = 12.5;
        signIn("anna@example.com", "secret1");

        ServicesActivity activity = show(ServicesActivity.class, null);
        // Without the select_group extra, the pager opens on the first tab, at index 0.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.services_pager)).getCurrentItem());
        assertTrue(texts(activity).contains("12.5 $"));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.services);
        View service = waitForRow(list, "Highlight in search");
        assertTrue(texts(waitForRow(list, "Starter package")).contains("Available days: 30"));
        assertTrue(texts(service).contains("Period (days): 7"));

        // Tapping a service starts the services module's PaymentActivity, with the service's gid
        // passed as service_gid.
        service.findViewById(R.id.service_box).performClick();
        Intent started = started(pl.velvotro.datingpro.modules.services.PaymentActivity.class).getIntent();
        assertEquals("highlight_in_search", started.getStringExtra("service_gid"));
    }

    @Test
    public void aMembershipIsBoughtFromTheBalance() {
        // The Silver page asks for 10 $, so a balance of 30 leaves 20 after the purchase, as
        // asserted below.
        anna().balance = 30;
        signIn("anna@example.com", "secret1");

        // The select_group extra makes the pager open on the memberships tab, at index 1.
        ServicesActivity services = show(ServicesActivity.class, new Intent().putExtra("select_group", true));
        assertEquals(1, ((ViewPager) services.findViewById(R.id.services_pager)).getCurrentItem());
        RecyclerView list = (RecyclerView) services.findViewById(R.id.memberships);
        // Before the purchase, the Free membership carries the Active mark.
        assertTrue(texts(waitForRow(list, "Free")).contains("Active"));
        waitForRow(list, "Silver").findViewById(R.id.membership_box).performClick();

        final GroupActivity group = started(GroupActivity.class);
        waitFor("the group page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(group).contains("Write off 10 $");
            }
        });
        // The group page lists the features its membership grants; Video chats must not be among
        // Silver's.
        assertTrue(texts(group).contains("More ways to meet people"));
        assertTrue(texts(group).contains("My guests"));
        assertFalse(texts(group).contains("Video chats"));

        group.findViewById(R.id.buyBtn).performClick();
        confirm();
        // After the confirmation the app returns to ServicesActivity, again on the memberships
        // tab.
        ServicesActivity back = started(ServicesActivity.class);
        assertEquals(1, ((ViewPager) back.findViewById(R.id.services_pager)).getCurrentItem());
        assertEquals(20, anna().balance, 0);
        assertEquals("silver", payments().userGroup(1).gid);
        assertEquals("1", payments().userGroup(1).periodId);
        assertTrue(texts(back).contains("Your membership has been bought"));
        // The Active mark moves: Silver gains it and Free loses it.
        assertTrue(texts(waitForRow((RecyclerView) back.findViewById(R.id.memberships), "Silver")).contains("Active"));
        assertFalse(texts(row((RecyclerView) back.findViewById(R.id.memberships), "Free")).contains("Active"));
    }

    @Test
    public void aShortBalanceLeadsFromTheMembershipToThePaymentSystems() {
        // No balance is seeded, and the balance stays 0 as asserted below; that is short of the 20
        // $ the gold page asks, so Buy leads to the payment systems with no confirmation.
        signIn("anna@example.com", "secret1");

        final GroupActivity group = show(GroupActivity.class, new Intent().putExtra("group_gid", "gold"));
        waitFor("the group page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(group).contains("Write off 20 $");
            }
        });
        group.findViewById(R.id.buyBtn).performClick();

        PaymentSystemsActivity systems = started(PaymentSystemsActivity.class);
        // Google payments receives the group gid and no service_gid, so the payment is for the
        // membership.
        systems.findViewById(R.id.google_payments).performClick();
        Intent google = shadowOf(systems).getNextStartedActivity();
        assertEquals(GooglePaymentActivity.class.getName(), google.getComponent().getClassName());
        assertEquals("gold", google.getStringExtra("group_gid"));
        assertNull(google.getStringExtra("service_gid"));
        // Nothing was charged and no group was assigned on the server, because the purchase is
        // left to the Google flow.
        assertEquals(0, anna().balance, 0);
        assertNull(payments().userGroup(1));
    }

    @Test
    public void buyingBeforeTheGroupPageHasLoadedDoesNothing() {
        signIn("anna@example.com", "secret1");

        // Only create() runs, with no start, resume or looper idle, so Buy is tapped before the
        // group page has loaded.
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("group_gid", "gold")).create().get();
        group.findViewById(R.id.buyBtn).performClick();
        // The early tap may neither open a dialog nor start an activity.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aDeniedPermissionOpensTheMemberships() {
        signIn("anna@example.com", "secret1");

        // A response carrying access_denied makes checkPermissions return false and opens the
        // memberships tab with the denial text shown.
        assertFalse(Base.getInstance().checkPermissions(Json.map("access_denied", "Buy a membership to see your guests")));

        ServicesActivity services = started(ServicesActivity.class);
        assertEquals(1, ((ViewPager) services.findViewById(R.id.services_pager)).getCurrentItem());
        assertTrue(texts(services).contains("Buy a membership to see your guests"));
        // The memberships list still loads after this redirect.
        waitForRow((RecyclerView) services.findViewById(R.id.memberships), "Gold");
    }
}
