/*
 * Robolectric tests for instant messaging against the stub server: the contact list, sending and
 * receiving in a chat, empty-message checks, long histories, cleanup of a chat destroyed early,
 * and how the last contact is chosen. Messages are seeded and read back through the server's IM
 * module. Screen checks go through rows, which must lay a list out before its texts exist.
 * Anything that depends on the app's polling waits through waitPolling, which moves the main
 * looper's clock on as it checks.
 */
package pl.velvotro.datingpro.modules.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import pl.velvotro.datingpro.modules.im.models.ImContact;
import pl.velvotro.testing.AppTest;
import stubserver.modules.ImEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImTest extends AppTest {

    /**
     * The stub server's IM module: send seeds a message from one user id to another, and
     * conversation returns the stored messages of a pair, each with its text and read flag.
     */
    private ImEndpoints im() {
        return server().module(ImEndpoints.class);
    }

    /** The texts of a list's rows, laid out as on a phone screen. */
    private static List<String> rows(Activity activity, int listId) {
        // A RecyclerView binds child rows only during layout, so without the measure and layout
        // below texts would find no rows in the list.
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // Exact 480 by 800 specs stand in for a phone screen; only rows that fit are bound, so
        // rows far out of view are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return texts(list);
    }

    /** Waits while the clock runs, so the app's polling (start/backend) goes on. */
    private void waitPolling(String what, final Callable<Boolean> condition) {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each check first moves the paused main looper's clock on by 500 ms, so tasks the
                // app posted with a delay, such as its next poll, get to run before the condition
                // is tested.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return condition.call();
            }
        });
    }

    private static Intent chatWith(int contactId, String contactName) {
        return new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("contact_id", contactId)
                .putExtra("contact_name", contactName);
    }

    private ChatActivity openChat(int contactId, String contactName) {
        // The progress view going to GONE is taken as the end of the first message load.
        final ChatActivity chat = show(ChatActivity.class, chatWith(contactId, contactName));
        waitFor("im/get_messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat.findViewById(R.id.progress).getVisibility() == View.GONE;
            }
        });
        return chat;
    }

    @Test
    public void contactsShowLastMessageUnreadCountOnlineStateAndBadgeAndOpenTheChat() {
        // User 1 writes to user 2 before user 2 signs in, so Tom finds one unread message from
        // AnnaK on his contact list.
        im().send(1, 2, "Hello Tom");
        signIn("tom@example.com", "secret2");

        final ImActivity activity = show(ImActivity.class, null);
        waitFor("im/get_contact_list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(activity, R.id.contacts).contains("AnnaK");
            }
        });
        List<String> row = rows(activity, R.id.contacts);
        assertTrue(row.toString(), row.contains("Hello Tom"));
        // The contact row must show the unread count of 1 next to the last message's text.
        assertTrue(row.toString(), row.contains("1"));
        RecyclerView contacts = (RecyclerView) activity.findViewById(R.id.contacts);
        // Child 0 is the first and only contact row; its status view's background is a
        // GradientDrawable whose colour must match the online colour resource.
        GradientDrawable status = (GradientDrawable) contacts.getChildAt(0).findViewById(R.id.status).getBackground();
        assertEquals(ContextCompat.getColor(activity, R.color.online), status.getColor().getDefaultColor());

        // The drawer badge is filled only by polling, so the clock has to run while waiting for it
        // to show 1.
        waitPolling("the drawer badge", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView badge = (TextView) activity.findViewById(R.id.main_menu_indicator);
                return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
            }
        });

        contacts.getChildAt(0).performClick();
        // Tapping the row must start the chat with contact_id 1, the sender's id.
        final ChatActivity chat = started(ChatActivity.class);
        assertEquals(1, chat.getIntent().getIntExtra("contact_id", 0));
        waitFor("im/get_messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(chat, R.id.chat).contains("Hello Tom");
            }
        });
        // Opening the chat must mark the seeded message as read on the server.
        assertTrue(im().conversation(1, 2).get(0).read);
    }

    @Test
    public void noContactsShowsTheSearchButton() {
        signIn("anna@example.com", "secret1");

        final ImActivity activity = show(ImActivity.class, null);
        waitFor("im/get_contact_list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.no_contacts_layout).getVisibility() == View.VISIBLE;
            }
        });
        List<String> texts = texts(activity.findViewById(R.id.no_contacts_layout));
        assertTrue(texts.toString(), texts.contains("You have no conversations yet"));
        assertTrue(texts.toString(), texts.contains("Go to search"));
        assertEquals(View.GONE, activity.findViewById(R.id.contacts).getVisibility());
    }

    @Test
    public void chatSendsAMessageAndReceivesTheReplyWhileOpen() {
        signIn("anna@example.com", "secret1");
        // Anna is user 1 and opens the chat with Tom, user 2.
        final ChatActivity chat = openChat(2, "TomB");

        final EditText input = (EditText) chat.findViewById(R.id.message);
        input.setText("Cześć Tom");
        chat.findViewById(R.id.send).performClick();
        waitFor("im/post_message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An emptied input field is taken as the sign that the post succeeded.
                return input.getText().length() == 0;
            }
        });
        // The server holds the non-ASCII letters of the text as backslash-u escapes, while the
        // screen below must show them as typed.
        assertEquals("Cze\\u015B\\u0107 Tom", im().conversation(1, 2).get(0).text);

        waitPolling("the sent message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(chat, R.id.chat).contains("Cześć Tom");
            }
        });

        // Tom's reply arrives only through the open chat's polling.
        im().send(2, 1, "Hi Anna");
        waitPolling("the reply", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(chat, R.id.chat).contains("Hi Anna");
            }
        });
        List<String> rows = rows(chat, R.id.chat);
        // The sent message must sit above the reply, and the reply, at index 1 of the
        // conversation, must be marked read because the chat was open when it came in.
        assertTrue(rows.toString(), rows.indexOf("Cześć Tom") < rows.indexOf("Hi Anna"));
        assertTrue(im().conversation(1, 2).get(1).read);
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        signIn("anna@example.com", "secret1");
        ChatActivity chat = openChat(2, "TomB");

        EditText input = (EditText) chat.findViewById(R.id.message);
        chat.findViewById(R.id.send).performClick();
        // Running the main looper's queued tasks lets the validation result reach the input.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("This field is required", String.valueOf(input.getError()));
        // An empty field raises an error on the input and sends nothing to the server.
        assertTrue(im().conversation(1, 2).isEmpty());

        // Blanks pass the app's check; the server's refusal reaches the screen.
        input.setText("  ");
        chat.findViewById(R.id.send).performClick();
        waitFor("the refusal", () -> texts(chat).contains("The message is empty"));
        // The blanks stay in the input after the refusal.
        assertEquals("  ", input.getText().toString());
    }

    @Test
    public void aLongHistoryShowsItsNewestMessage() {
        // The loop runs from 0 to 500 inclusive, so 501 messages from Tom arrive before Anna opens
        // the chat.
        for (int i = 0; i <= 500; i++) {
            im().send(2, 1, "Message " + i);
        }
        signIn("anna@example.com", "secret1");
        ChatActivity chat = openChat(2, "TomB");
        // Only rows that fit the 480 by 800 layout are bound, so "Message 500" is found only if
        // the list shows its newest end.
        assertTrue(rows(chat, R.id.chat).contains("Message 500"));
    }

    @Test
    public void aChatClosedEarlyLeavesNoPollBehind() {
        waitForStart();
        // Signed out, onCreate stops at the login check.
        Robolectric.buildActivity(ChatActivity.class, chatWith(2, "TomB")).setup().destroy();

        signIn("anna@example.com", "secret1");
        // Signed in, the chat is created and destroyed without ever being started or resumed; its
        // first load still completes, after which Tom's message is seeded.
        final ChatActivity left = Robolectric.buildActivity(ChatActivity.class, chatWith(2, "TomB")).create().destroy().get();
        waitFor("im/get_messages", () -> left.findViewById(R.id.progress).getVisibility() == View.GONE);
        im().send(2, 1, "Hi Anna");
        final ImActivity list = show(ImActivity.class, null);
        // Either the list's badge reaching 1 or the message turning read ends the wait, so the
        // wait ends whichever comes first.
        waitPolling("a poll", () -> "1".equals(((TextView) list.findViewById(R.id.main_menu_indicator)).getText().toString())
                || im().conversation(1, 2).get(0).read);
        // The message must still be unread, so no poll from the destroyed chat marked it read.
        assertFalse(im().conversation(1, 2).get(0).read);
    }

    private static Map<String, Object> contact(String name, String dateUpdate) {
        // Gson reads this single-quoted text with unquoted keys leniently; quoted values come out
        // as strings and bare numbers as doubles inside the nested contact_user map.
        return new Gson().fromJson("{site_status:'1',id_user:'1',id_contact:'2',count_new:'1',date_update:'" + dateUpdate
                + "',contact_user:{id:2,age:30,output_name:'" + name + "',location:'',link:''}}", Map.class);
    }

    @Test
    public void theLastContactIsTheOneUpdatedLatest() {
        // In both pairs Tom's date_update is the later one, so Tom must be returned whichever
        // field of the date tells them apart.
        assertEquals("Tom", ImContact.getLastContact(new ArrayList<>(Arrays.asList(
                contact("Anna", "2025-12-31 10:00:00"), contact("Tom", "2026-01-01 09:00:00")))).getContactUser().getOutputName());
        assertEquals("Tom", ImContact.getLastContact(new ArrayList<>(Arrays.asList(
                contact("Anna", "2026-09-30 10:00:00"), contact("Tom", "2026-12-01 09:00:00")))).getContactUser().getOutputName());
    }
}
