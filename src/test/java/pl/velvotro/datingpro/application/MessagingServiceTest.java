/*
 * Feeds Firebase push data maps straight into a MessagingService built by Robolectric, then reads
 * the results back from the shadowed NotificationManager. A chat push and a profile-view push for
 * the signed-in account each post a notification whose tap intent opens the matching screen, and a
 * push with another receiver_id posts none. The setup has to run in order: wait for the app's
 * language texts, sign in, clear the chat flag, then build the service.
 */
package pl.velvotro.datingpro.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.im.ChatActivity;
import pl.velvotro.testing.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagingServiceTest extends AppTest {

    private MessagingService service;
    private NotificationManager manager;

    @Before
    public void signInAndStartTheService() {
        // Polls until the language pages hold btn_register, so the start-up load has finished
        // before signIn runs.
        waitFor("the app's start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LanguagePages.getInstance().get("btn_register", null) != null;
            }
        });
        signIn("anna@example.com", "secret1");
        // No chat screen is open in these tests (the flag is static, so an earlier test's screen could leave it set).
        ChatActivity.active = false;
        // create() runs the service's onCreate before any push is handed to it.
        service = Robolectric.buildService(MessagingService.class).create().get();
        manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a push from alternating keys and values; the loop needs i + 1 < length, so an odd
     * last key with no value is dropped, e.g. push("a", "1", "b") yields only a=1.
     */
    private static RemoteMessage push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    @Test
    public void pushesForTheUserBecomeChatAndProfileViewNotifications() {
        // The message field carries backslash-u escape text (the Java literal doubles the
        // backslash), and the check below expects the notification to show it as decoded
        // characters.
        service.onMessageReceived(push("receiver_id", "1", "title", "TomB", "message", "Cze\\u015b\\u0107 Anna",
                "module", "im", "activity", "ChatActivity", "contact_id", "2", "contact_name", "TomB",
                "msg_count", "1", "all_msg_count", "1"));
        service.onMessageReceived(push("receiver_id", "1", "title", "Profile viewed", "message", "TomB viewed your profile",
                "module", "users", "activity", "ProfileActivity", "viewer_id", "2"));

        // Both notifications are looked up by fixed ids, so a change to how the service numbers
        // its notifications breaks these lookups before any content is checked.
        Notification chat = shadowOf(manager).getNotification(10000002);
        assertEquals("TomB", shadowOf(chat).getContentTitle());
        assertEquals("Cześć Anna", shadowOf(chat).getContentText());
        Intent open = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("contact_id", 0));

        Notification profile = shadowOf(manager).getNotification(100000002);
        assertEquals("TomB viewed your profile", shadowOf(profile).getContentText());
        Intent view = shadowOf(profile.contentIntent).getSavedIntent();
        // Only the end of the class name is checked, so the package around users.ProfileActivity
        // is not pinned down; the viewer_id value must arrive as the int extra id.
        assertTrue(view.getComponent().getClassName().endsWith("users.ProfileActivity"));
        assertEquals(2, view.getIntExtra("id", 0));

        // Opening the chat from its notification takes the notification away.
        show(ChatActivity.class, open);
        // getNotification returns null once that id has been cancelled.
        assertNull(shadowOf(manager).getNotification(10000002));
    }

    @Test
    public void aPushForAnotherUserShowsNothing() {
        service.onMessageReceived(push("receiver_id", "2", "title", "AnnaK", "message", "Hi Tom",
                "module", "im", "activity", "ChatActivity", "contact_id", "1", "contact_name", "AnnaK",
                "msg_count", "1", "all_msg_count", "1"));

        // size() counts every posted notification, so a post under any id fails this.
        assertEquals(0, shadowOf(manager).size());
    }
}
