/*
 * Robolectric tests of the video-chat list and chat screens, run against the stub server's
 * videochat module. They cover starting and ending a chat, polling for a new chat, joining an
 * incoming one, server failures, observer cleanup and a denied camera permission. Chats are seeded
 * on the server with open() before sign-in, and the list is read through rows(), which gives the
 * RecyclerView a fixed size so that its rows exist. Tests that join a chat grant the camera and
 * audio permissions first; the last test denies the camera and checks that no chat starts.
 */
package pl.velvotro.datingpro.modules.videochat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

import pl.velvotro.application.models.DefaultObservable;
import pl.velvotro.backend.models.BackendManager;
import pl.velvotro.testing.AppTest;
import stubserver.modules.VideochatEndpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoChatsTest extends AppTest {

    /**
     * Stub server module whose chats and histories the tests read and change directly.
     */
    private VideochatEndpoints videochat() {
        return server().module(VideochatEndpoints.class);
    }

    /**
     * Shadow of the application, used to grant or deny runtime permissions and to drain started
     * intents.
     */
    private ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The texts of the chats list's rows, laid out as on a phone screen. */
    private static List<String> rows(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.chats_list);
        // Exact 480 by 800 specs give the list a fixed size, so its visible rows are laid out
        // before texts() walks them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return texts(list);
    }

    /** Tom's incoming list, once it shows Anna's chat. */
    private VideoChatsListActivity tomsIncomingList() {
        // Signs in as account 2, the receiver of chats opened with open(1, 2), and waits until the
        // incoming list shows the inviter's row.
        signIn("tom@example.com", "secret2");
        final VideoChatsListActivity list = show(VideoChatsListActivity.class, null);
        waitFor("Anna's chat", () -> rows(list).contains("AnnaK"));
        return list;
    }

    @Test
    public void theInitiatorsEndedChatLandsInBothHistoriesWithItsDuration() {
        signIn("anna@example.com", "secret1");
        show(VideoChatsListActivity.class, null);
        // The initiator is the signed-in account 1, calling account 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoChatActivity.class)
                .putExtra("initiator", true)
                .putExtra("user_id", 2);
        final VideoChatActivity chat = show(VideoChatActivity.class, intent);
        waitFor("the chat with Tom", () -> texts(chat).contains("TomB"));

        // Under Robolectric each tick comes about 15 ms late, so 1:05 may show a little after 65 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(64500));
        // After the jump, the clock moves on 250 ms per poll, so 1:05 is caught soon after it
        // first shows.
        waitFor("1:05", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return texts(chat).contains("1:05");
        });

        // The looper's clock is not the wall clock, so the chat's start is moved 65 000 ms into
        // the past on the server; ending it then stores 65 seconds although far less real time has
        // passed.
        videochat().chats.get(0).started = System.currentTimeMillis() - 65000;
        chat.findViewById(R.id.end).performClick();
        final VideoChatsListActivity list = started(VideoChatsListActivity.class);
        // The menu item switches the list to history, where the ended chat shows with its 1:05
        // duration.
        shadowOf(list).clickMenuItem(R.id.action_chats_history);
        waitFor("the history", () -> rows(list).contains("TomB"));
        assertTrue(rows(list).toString(), rows(list).contains("1:05"));
        // history(2) is the other participant's history, so the ended chat reached both sides.
        assertEquals(65, videochat().history(2).get(0).seconds);
    }

    @Test
    public void aNewChatRaisesNewChatsAndReloadsTheIncomingList() {
        signIn("tom@example.com", "secret2");
        final VideoChatsListActivity list = show(VideoChatsListActivity.class, null);
        // With no chats, the empty layout shows first.
        waitFor("the empty list", () -> list.findViewById(R.id.no_chats_layout).getVisibility() == View.VISIBLE);
        assertTrue(texts(list).toString(), texts(list).contains("You have no video chats"));

        // The chat exists on the server only after the list has loaded, so only the poll can bring
        // it in.
        videochat().open(1, 2);
        // The poll as the app runs it; setTimeout sends it at once rather than after the interval.
        BackendManager.getInstance().start();
        BackendManager.getInstance().setTimeout(10);

        waitFor("Anna's chat", () -> rows(list).contains("AnnaK"));
        // The reload hides the empty layout again.
        assertEquals(View.GONE, list.findViewById(R.id.no_chats_layout).getVisibility());
    }

    @Test
    public void anIncomingChatOpensForTheInvitedWhoJoinsIt() {
        videochat().open(1, 2);
        app().grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        VideoChatsListActivity list = tomsIncomingList();

        // Tapping the card fetches the chat and starts VideoChatActivity as the invited side.
        list.findViewById(R.id.card).performClick();

        final VideoChatActivity chat = started(VideoChatActivity.class);
        assertEquals("1", chat.getIntent().getStringExtra("chat_id"));
        assertEquals(1, chat.getIntent().getIntExtra("user_id", 0));
        assertTrue(chat.getIntent().getBooleanExtra("invited", false));
        assertFalse(chat.getIntent().getBooleanExtra("initiator", true));
        waitFor("the chat with Anna", () -> texts(chat).contains("AnnaK"));
        // Opening the chat marked it as joined on the server.
        assertTrue(videochat().chats.get(0).joined);
    }

    @Test
    public void aChatTheServerFailsOnOpensOnATapOnceItWorks() {
        videochat().open(1, 2);
        app().grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        VideoChatsListActivity list = tomsIncomingList();
        // The inviter's account is gone, so the server fails (500) on the chat.
        videochat().chats.get(0).from = 99;

        // The first tap meets the server failure; the chat is still marked joined, which shows
        // that the request was served.
        list.findViewById(R.id.card).performClick();
        waitFor("the failed fetch", () -> videochat().chats.get(0).joined);
        // With the inviter restored, a second tap must open the chat, so the failure has to leave
        // the card tappable.
        videochat().chats.get(0).from = 1;
        list.findViewById(R.id.card).performClick();

        assertEquals("1", started(VideoChatActivity.class).getIntent().getStringExtra("chat_id"));
    }

    @Test
    public void aFailedHistoryLeavesNoIncomingRowsAndAClosedListObservesNoMore() {
        // One live incoming chat, plus an ended one whose inviter id 99 has no account.
        videochat().open(1, 2);
        // A history chat with an account that is gone: the server fails (500) on the history.
        videochat().open(99, 2).ended = true;
        final VideoChatsListActivity list = tomsIncomingList();

        shadowOf(list).clickMenuItem(R.id.action_chats_history);
        // The failure shows only as a log entry under the VideoChatsList tag, whose message begins
        // with "failure".
        waitFor("the failed history", () -> ShadowLog.getLogsForTag("VideoChatsList").stream().anyMatch(l -> l.msg.startsWith("failure")));
        // The incoming row must not remain once the list has switched to the failed history.
        assertFalse(rows(list).toString(), rows(list).contains("AnnaK"));

        int observers = DefaultObservable.getInstance().countObservers();
        // A second list adds exactly one observer to DefaultObservable while it is set up, and
        // destroy removes it.
        ActivityController<VideoChatsListActivity> other = Robolectric.buildActivity(VideoChatsListActivity.class).setup();
        assertEquals(observers + 1, DefaultObservable.getInstance().countObservers());
        other.pause().stop().destroy();
        assertEquals(observers, DefaultObservable.getInstance().countObservers());
    }

    @Test
    public void aDeniedCameraIsAskedForAndOpensNoChat() {
        videochat().open(1, 2);
        // Audio is granted and the camera denied, so the camera should be the only permission
        // requested.
        app().grantPermissions(Manifest.permission.RECORD_AUDIO);
        app().denyPermissions(Manifest.permission.CAMERA);
        VideoChatsListActivity list = tomsIncomingList();

        list.findViewById(R.id.card).performClick();
        // Runs the queued work so that the permission request is made.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(list).getLastRequestedPermission().requestedPermissions);
        Intent intent;
        // Drains every started intent; none of them may target VideoChatActivity.
        while ((intent = app().getNextStartedActivity()) != null) {
            assertFalse(intent.toString(), intent.getComponent() != null && VideoChatActivity.class.getName().equals(intent.getComponent().getClassName()));
        }
        // The chat was never joined on the server.
        assertFalse(videochat().chats.get(0).joined);
    }
}
