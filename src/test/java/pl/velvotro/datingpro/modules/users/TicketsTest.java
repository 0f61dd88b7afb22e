/*
 * Covers the support-ticket thread and the ticket form reached from its menu, against the stub's
 * TicketsEndpoints, which keeps each user's messages. The first test checks that an empty send
 * only shows a snackbar, and that a written message is added to the thread as a second row. The
 * second test sends a message from SendTicketActivity and waits for both the server's copy and the
 * app's "Message sent" notice. row builds a fresh view from the adapter, so row texts can be read
 * without laying the ListView out.
 */
package pl.velvotro.datingpro.modules.users;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.R;
import pl.velvotro.testing.AppTest;
import stubserver.modules.TicketsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TicketsTest extends AppTest {

    @Test
    public void aMessageToTheAdminJoinsTheThread() {
        signIn("anna@example.com", "secret1");
        TicketsActivity activity = show(TicketsActivity.class, null);
        final ListView thread = (ListView) activity.findViewById(R.id.lvTicketsList);
        waitForRows(thread, 1);
        // Only the first two texts of the row, the sender label and the body, are compared.
        assertEquals("[Admin: , Welcome! Write to us if you need help.]", row(thread, 0).subList(0, 2).toString());

        // An empty message is refused on the screen: only the snackbar appears, and the server
        // still holds just the one welcome message.
        activity.findViewById(R.id.send).performClick();
        waitFor("snackbar", snackbar(activity, "Enter a message"));
        assertEquals(1, server().module(TicketsEndpoints.class).messages(1).size());

        ((EditText) activity.findViewById(R.id.message)).setText("Where is my invoice?");
        activity.findViewById(R.id.send).performClick();
        // The sent message becomes the second row, labelled as the user's own.
        waitForRows(thread, 2);
        assertEquals("[You: , Where is my invoice?]", row(thread, 1).subList(0, 2).toString());
    }

    @Test
    public void theMenuOpensTheTicketForm() {
        signIn("anna@example.com", "secret1");
        TicketsActivity tickets = show(TicketsActivity.class, null);
        assertTrue(tickets.toolbar.getMenu().findItem(R.id.action_send_ticket).isVisible());
        tickets.toolbar.getMenu().performIdentifierAction(R.id.action_send_ticket, 0);

        SendTicketActivity form = started(SendTicketActivity.class);
        ((EditText) form.findViewById(R.id.message)).setText("Please delete my old photos");
        form.findViewById(R.id.send_ticket_button).performClick();
        // The form's message raises user 1's count on the server from 1 to 2.
        waitFor("tickets/send_messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server().module(TicketsEndpoints.class).messages(1).size() == 2;
            }
        });
        waitFor("the confirmation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The confirmation is read from the Messages singleton, not from the screen.
                return Arrays.asList(Messages.getInstance().get()).contains("Message sent");
            }
        });
        assertEquals("Please delete my old photos", server().module(TicketsEndpoints.class).messages(1).get(0).get("message"));
    }

    private void waitForRows(final ListView list, final int rows) {
        waitFor(rows + " messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == rows;
            }
        });
    }

    private static List<String> row(ListView list, int position) {
        // getView is given no recycled view, so the adapter inflates and binds a new row each
        // time.
        return texts(list.getAdapter().getView(position, null, list));
    }

    /**
     * Returns a condition rather than a result, so waitFor can check the screen's texts again on
     * each poll.
     */
    private static Callable<Boolean> snackbar(final TicketsActivity activity, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(activity).contains(text);
            }
        };
    }
}
