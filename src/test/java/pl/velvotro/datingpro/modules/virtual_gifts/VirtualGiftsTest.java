/*
 * Robolectric tests of the virtual gift screens, run against the stub server's gifts module. They
 * cover choosing and sending a gift from the catalogue, the refusals for a short balance or no
 * chosen gift, approving a received gift, and paging after the session token has gone stale.
 * Sending tests sign in as account 2 and open the catalogue for account 1. They check both the
 * message GetGiftsActivity queues in Messages for the next screen and the gifts the stub server
 * recorded. Receiving tests seed gifts with give() before sign-in and read VirtualGiftsActivity's
 * list.
 */
package pl.velvotro.datingpro.modules.virtual_gifts;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.R;
import pl.velvotro.testing.AppTest;
import stubserver.modules.VirtualGiftsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VirtualGiftsTest extends AppTest {

    private VirtualGiftsEndpoints gifts() {
        return server().module(VirtualGiftsEndpoints.class);
    }

    /** GetGiftsActivity for Anna (id 1), as the profile's "send gift" menu opens it, with the catalogue shown. */
    private GetGiftsActivity catalogueForAnna() {
        // user_id names the receiver; the catalogue loads asynchronously into rows of
        // LinearLayouts inside gifts_container.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GetGiftsActivity.class).putExtra("user_id", 1);
        final GetGiftsActivity activity = show(GetGiftsActivity.class, intent);
        waitFor("the gift catalogue", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LinearLayout container = (LinearLayout) activity.findViewById(R.id.gifts_container);
                // Ready once the first row holds at least one gift view; an empty container or an
                // empty first row means the catalogue is still loading.
                return container.getChildCount() > 0 && ((LinearLayout) container.getChildAt(0)).getChildCount() > 0;
            }
        });
        return activity;
    }

    /** Waits for the messages the screen queues for the next one, and takes them. */
    private String[] queuedMessages() {
        // A one-slot array lets the callable hand the taken messages back out.
        final String[][] taken = new String[1][];
        waitFor("queued messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polling stops at the first non-empty result, so later polls cannot overwrite the
                // messages already taken.
                taken[0] = Messages.getInstance().get();
                return taken[0].length > 0;
            }
        });
        return taken[0];
    }

    @Test
    public void aPickedGiftIsPaidFromTheBalanceAndWaitsForTheReceiver() {
        signIn("tom@example.com", "secret2");
        // The balance is set on the server only; the send is charged there, so 50 minus the 10 USD
        // gift leaves 40.
        server().store().byId(2).balance = 50;
        final GetGiftsActivity activity = catalogueForAnna();

        LinearLayout container = (LinearLayout) activity.findViewById(R.id.gifts_container);
        ((LinearLayout) container.getChildAt(0)).getChildAt(0).performClick();
        // The first gift of the first row costs 10 USD, the amount taken from the balance below.
        assertEquals("10 USD", ((TextView) activity.findViewById(R.id.tvPrice)).getText().toString());
        ((EditText) activity.findViewById(R.id.comment)).setText("For you");
        // The click turns the private checkbox on, which the server records as isPrivate.
        activity.findViewById(R.id.chkPrivate).performClick();
        activity.findViewById(R.id.btn_send_gift).performClick();

        assertEquals(Arrays.asList("Your gift has been sent"), Arrays.asList(queuedMessages()));
        assertEquals(1, gifts().sent().size());
        VirtualGiftsEndpoints.SentGift gift = gifts().sent().get(0);
        assertEquals(1, gift.receiverId);
        assertEquals(1, gift.giftId);
        assertEquals("For you", gift.comment);
        assertTrue(gift.isPrivate);
        // A sent gift stays pending until its receiver answers.
        assertEquals("pending", gift.status);
        assertEquals(40, server().store().byId(2).balance, 0.001);
    }

    @Test
    public void aGiftDearerThanTheBalanceIsRefused() {
        signIn("tom@example.com", "secret2");
        // Account 2 keeps its stored balance of 0, as asserted below, so the 10 USD gift must be
        // refused.
        final GetGiftsActivity activity = catalogueForAnna();

        ((LinearLayout) ((LinearLayout) activity.findViewById(R.id.gifts_container)).getChildAt(0)).getChildAt(0).performClick();
        activity.findViewById(R.id.btn_send_gift).performClick();

        assertEquals(Arrays.asList("Not enough money on your account to send this gift"), Arrays.asList(queuedMessages()));
        // Nothing is recorded and nothing is charged when the balance is short.
        assertEquals(0, gifts().sent().size());
        assertEquals(0, server().store().byId(2).balance, 0.001);
    }

    @Test
    public void sendingWithNoGiftPickedShowsTheError() {
        signIn("tom@example.com", "secret2");
        final GetGiftsActivity activity = catalogueForAnna();

        // No gift was clicked, so the send stops on the screen with an error text shown in the
        // activity.
        activity.findViewById(R.id.btn_send_gift).performClick();

        waitFor("the error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity).contains("Please choose a gift");
            }
        });
        assertEquals(0, gifts().sent().size());
    }

    @Test
    public void aReceivedGiftIsApproved() {
        // Seeds a gift for account 1 to find once signed in.
        gifts().give(2, 1, 2, "Hello Anna");
        signIn("anna@example.com", "secret1");
        final VirtualGiftsActivity activity = show(VirtualGiftsActivity.class, null);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.gifts_list);
        waitFor("the gift card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Measuring and a 480 by 1600 layout make the list create its children; two are
                // expected, with the gift card first.
                list.measure(0, 0);
                list.layout(0, 0, 480, 1600);
                return list.getChildCount() == 2;
            }
        });
        View card = list.getChildAt(0);
        assertTrue(texts(card).containsAll(Arrays.asList("TomB", "Hello Anna", "Approve", "Decline")));

        card.findViewById(R.id.btn_approve).performClick();

        final TextView message = (TextView) card.findViewById(R.id.tvMessage);
        waitFor("the server's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server's reply shows in the card's message view, and the status block with
                // the buttons is hidden.
                return message.getVisibility() == View.VISIBLE && "Gift approved".equals(message.getText().toString());
            }
        });
        assertEquals(View.GONE, card.findViewById(R.id.status_block).getVisibility());
        assertEquals("approved", gifts().sent().get(0).status);
    }

    @Test
    public void afterARenewedSessionEachMoreLoadsTheNextPage() {
        // Gives account 2 twenty-five gifts, more than one page, so the footer's more button has
        // pages to load.
        for (int i = 0; i < 25; i++) {
            gifts().give(1, 2, 1, "Gift " + i);
        }
        signIn("tom@example.com", "secret2");
        VirtualGiftsActivity activity = show(VirtualGiftsActivity.class, null);

        // Counts include the footer: 21 after the first tap and 26 after the second, so all 25
        // gifts arrive and each tap brings a new page despite the expired token.
        assertEquals(Arrays.asList(21, 26), moreTwiceAfterTheSessionExpires((RecyclerView) activity.findViewById(R.id.gifts_list)));
    }
}
