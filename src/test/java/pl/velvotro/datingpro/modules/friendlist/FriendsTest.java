/*
 * Drives the friends list, its edit mode, the request screen and the static Friendlist calls that
 * the profile screen makes, all against the stub server, seeding and checking friendships directly
 * through its FriendlistEndpoints module. Each test sets up links on the server, signs in through
 * signInAs, opens a screen or calls Friendlist, and then compares what the screen shows with the
 * link the server now holds. The list helpers lay the RecyclerView out again on every call, so
 * rows loaded after an asynchronous reply can be found by name.
 */
package pl.velvotro.datingpro.modules.friendlist;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;

import pl.velvotro.application.handlers.GeneralResponseHandler;
import pl.velvotro.backend.models.BackendManager;
import pl.velvotro.datingpro.modules.friendlist.adapters.FriendsAdapter;
import pl.velvotro.testing.AppTest;
import stubserver.Account;
import stubserver.modules.FriendlistEndpoints;
import stubserver.modules.FriendlistEndpoints.Link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTest extends AppTest {
    private static final String PROFILE = "pl.velvotro.datingpro.modules.users.ProfileActivity";

    private FriendlistEndpoints friendlist() {
        return server().module(FriendlistEndpoints.class);
    }

    /** A friendship as the server keeps it after the other user accepted. */
    private void friendOf(int userId, String nickname) {
        // The new account sends the request and userId accepts it, so the link's from side is the
        // new account; with accounts 1 and 2 already present, the first one registered here is id
        // 3, as the edit test relies on.
        Account a = server().store().register(nickname.toLowerCase() + "@example.com", "secret", nickname, "female", "1995-01-01");
        friendlist().accept(friendlist().request(a.id, userId, ""));
    }

    /** Signs in once the app's own start (guest token and mobile/init) is over, so its token can't replace the user's. */
    private void signInAs(String email, String password) {
        waitForInit();
        signIn(email, password);
    }

    private FriendsActivity friends(final int rows) {
        final FriendsActivity activity = show(FriendsActivity.class, null);
        // The adapter holds one item more than the rows asked for, the last carrying the More
        // button, so friends(2) waits for 3 items.
        waitFor(rows + " rows", () -> list(activity).getAdapter().getItemCount() == rows + 1);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.frieldlist);
        // An exact 480 by 4000 size lays out far more rows than a screen would, so row() can find
        // every loaded row among the attached children; rows outside the laid-out area would not
        // be children at all.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * Returns null when no attached row has that name, which the tests use to assert that a friend
     * is not on the page.
     */
    private static View row(Activity activity, String name) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(R.id.name);
            // The null check skips rows without a name view, such as the last row holding More.
            if (view != null && name.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static View more(Activity activity) {
        RecyclerView list = list(activity);
        // The last attached child is the extra row holding btMore.
        return list.getChildAt(list.getChildCount() - 1).findViewById(R.id.btMore);
    }

    /** Calls a static method of Friendlist by name, as the profile screen does; its answer. */
    private Object onProfile(String method, int userId) throws Exception {
        final Object[] answer = new Object[1];
        // The method is looked up by name with parameters (int, GeneralResponseHandler); a renamed
        // method or a changed signature fails here with NoSuchMethodException.
        Method m = Class.forName("pl.velvotro.datingpro.modules.friendlist.models.Friendlist")
                .getDeclaredMethod(method, int.class, GeneralResponseHandler.class);
        // null is the receiver because the method is static.
        m.invoke(null, userId, new GeneralResponseHandler() {
            @Override
            public void onSuccess() {
                answer[0] = "done";
            }

            @Override
            public void onSuccess(boolean[] status) {
                answer[0] = status;
            }

            @Override
            public void onFailure(String[] errors) {
                answer[0] = errors;
            }
        });
        // Whichever callback fires fills answer with the string done, the status array or the
        // error array; if none fires, the wait does not succeed.
        waitFor(method, () -> answer[0] != null);
        return answer[0];
    }

    /** Without the profile screen in the build, Base only logs the class it was asked to start. */
    private void assertOpensProfile(int userId) {
        try {
            Class.forName(PROFILE);
        } catch (ClassNotFoundException e) {
            assertTrue(ShadowLog.getLogsForTag("BASE").stream().anyMatch(l -> ("No activity " + PROFILE).equals(l.msg)));
            return;
        }
        // With the class present, the profile's start intent is read from the application and
        // checked for its class and the user id extra.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PROFILE, intent.getComponent().getClassName());
        assertEquals(userId, intent.getIntExtra("id", 0));
    }

    @Test
    public void listShowsRequestsThenFriendsPageByPageWithTheBadge() {
        // An open request from 1 to 2 with a comment, then PAGE_SIZE + 1 accepted friends of 2,
        // Friend0 to FriendPAGE_SIZE.
        friendlist().request(1, 2, "Hi Tom");
        for (int i = 0; i <= FriendlistEndpoints.PAGE_SIZE; i++) {
            friendOf(2, "Friend" + i);
        }
        signInAs("tom@example.com", "secret2");
        // The first page holds the request plus PAGE_SIZE friends, one fewer than exist, so one
        // friend is left for the second page.
        final FriendsActivity activity = friends(1 + FriendlistEndpoints.PAGE_SIZE);

        View anna = row(activity, "AnnaK");
        // The request comes before the friends, as row 0.
        assertEquals(anna, list(activity).getChildAt(0));
        assertEquals("Hi Tom", ((TextView) anna.findViewById(R.id.comment)).getText().toString());
        assertEquals(View.VISIBLE, anna.findViewById(R.id.new_friend_mark).getVisibility());
        assertEquals(View.GONE, row(activity, "Friend10").findViewById(R.id.new_friend_mark).getVisibility());
        // Friend0, made first, is the friend left off the first page, while Friend10 is on it.
        assertEquals(null, row(activity, "Friend0"));

        more(activity).performClick();
        waitFor("the second page", () -> row(activity, "Friend0") != null);
        // With the last friend loaded there is no further page, so More is hidden.
        assertEquals(View.GONE, more(activity).getVisibility());

        // The poll as the app runs it; setTimeout sends it at once rather than after the interval.
        BackendManager.getInstance().start();
        BackendManager.getInstance().setTimeout(10);
        final NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // The badge is the first child of the nav item's action view and must show 1, with one
        // open request in the data.
        waitFor("the badge", () -> {
            TextView badge = (TextView) ((ViewGroup) MenuItemCompat.getActionView(nav.getMenu().findItem(R.id.nav_friends))).getChildAt(0);
            return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
        });

        // Tapping the request's card opens the sender's profile, user 1.
        anna.findViewById(R.id.card).performClick();
        assertOpensProfile(1);
    }

    @Test
    public void editModeDeletesTheTickedFriends() {
        friendOf(2, "Eve");
        // Two friends of user 2, the account registered as Eve (id 3) and user 1, so the list has
        // positions 0 and 1.
        friendlist().accept(friendlist().request(1, 2, ""));
        signInAs("tom@example.com", "secret2");
        final FriendsActivity activity = friends(2);

        shadowOf(activity).clickMenuItem(R.id.action_friends_edit);
        View anna = row(activity, "AnnaK");
        CheckBox box = (CheckBox) anna.findViewById(R.id.delete);
        box.performClick();

        // Anna's holder bound to the other friend, as scrolling recycles it, and back.
        RecyclerView list = list(activity);
        // 1 - at is the other position: 0 gives 1 and 1 gives 0.
        int at = list.getChildAdapterPosition(anna);
        list.getAdapter().bindViewHolder(list.getChildViewHolder(anna), 1 - at);
        assertFalse(box.isChecked());
        list.getAdapter().bindViewHolder(list.getChildViewHolder(anna), at);
        assertTrue(box.isChecked());
        // Only user 1 is ticked after the rebinding.
        assertArrayEquals(new Integer[]{1}, ((FriendsAdapter) list.getAdapter()).getChecked());
        shadowOf(activity).clickMenuItem(R.id.action_friends_done);

        // Waits for the deletion reply to drop the row, then checks that the server kept the other
        // link and the remaining row left edit mode.
        waitFor("the deletion", () -> row(activity, "AnnaK") == null);
        assertNull(friendlist().link(1, 2));
        assertTrue(friendlist().link(2, 3).accepted);
        assertEquals(View.GONE, row(activity, "Eve").findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void doneWithNothingTickedEndsEditModeAndKeepsTheFriends() {
        friendlist().accept(friendlist().request(1, 2, ""));
        signInAs("tom@example.com", "secret2");
        FriendsActivity activity = friends(1);

        shadowOf(activity).clickMenuItem(R.id.action_friends_edit);
        assertEquals(View.VISIBLE, row(activity, "AnnaK").findViewById(R.id.delete).getVisibility());
        // Done with nothing ticked still leaves edit mode: the boxes hide and the server link
        // stays accepted.
        shadowOf(activity).clickMenuItem(R.id.action_friends_done);

        assertEquals(View.GONE, row(activity, "AnnaK").findViewById(R.id.delete).getVisibility());
        assertTrue(friendlist().link(1, 2).accepted);
    }

    private RequestActivity requestTo(int userId, String name, String comment) {
        // The request screen gets the target's id and name from these extras and must show the
        // name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("user_name", name);
        RequestActivity request = show(RequestActivity.class, intent);
        assertTrue(texts(request).contains(name));
        ((EditText) request.findViewById(R.id.comment)).setText(comment);
        request.findViewById(R.id.send_button).performClick();
        return request;
    }

    @Test
    public void requestWithACommentIsStoredAndTheScreenGoesBack() {
        signInAs("anna@example.com", "secret1");
        // The friends screen is opened first; after sending, FriendsActivity is started again, and
        // started returns that screen.
        show(FriendsActivity.class, null);

        requestTo(2, "TomB", "Hi Tom");
        final FriendsActivity back = started(FriendsActivity.class);

        // The stored link runs from 1 to 2, keeps the typed comment and is still pending.
        Link link = friendlist().link(1, 2);
        assertEquals(1, link.from);
        assertEquals("Hi Tom", link.comment);
        assertFalse(link.accepted);
        // The confirmation appears on the friends screen only after the reply, hence the wait.
        waitFor("the message", () -> texts(back).contains("Friend request sent"));
    }

    @Test
    public void secondRequestIsRefusedAndTheScreenStays() {
        friendlist().request(1, 2, "Hi Tom");
        signInAs("anna@example.com", "secret1");

        // A link from 1 to 2 already exists, so this second request is refused.
        final RequestActivity request = requestTo(2, "TomB", "Again");

        waitFor("the refusal", () -> texts(request).contains("You have already sent a request to this user or are friends"));
        // The refused screen stays open, and the server keeps the first comment rather than the
        // new one.
        assertFalse(request.isFinishing());
        assertEquals("Hi Tom", friendlist().link(1, 2).comment);
    }

    @Test
    public void profileShowsTheFriendStateAndAcceptsDeclinesDeletesAndCancels() throws Exception {
        friendlist().request(1, 2, "Hi Tom");
        signInAs("tom@example.com", "secret2");

        // getStatus answers five flags; as traced in this test, an incoming request sets the
        // second and third, a friendship the fourth, a request sent by the signed-in user the
        // fifth, and no link at all the first.
        assertTrue(Arrays.equals(new boolean[]{false, true, true, false, false}, (boolean[]) onProfile("getStatus", 1)));
        assertEquals("done", onProfile("decline", 1));
        // Declining removes the pending link.
        assertNull(friendlist().link(1, 2));

        friendlist().request(1, 2, "Hi again");
        assertEquals("done", onProfile("accept", 1));
        assertTrue(friendlist().link(1, 2).accepted);
        assertTrue(Arrays.equals(new boolean[]{false, false, false, true, false}, (boolean[]) onProfile("getStatus", 1)));
        assertEquals("done", onProfile("delete", 1));
        assertNull(friendlist().link(1, 2));

        // This time the signed-in user 2 is the one who asks.
        friendlist().request(2, 1, "");
        assertTrue(Arrays.equals(new boolean[]{false, false, false, false, true}, (boolean[]) onProfile("getStatus", 1)));
        assertEquals("done", onProfile("delete", 1));
        // Once delete has withdrawn the user's own request, only the first flag is left.
        assertTrue(Arrays.equals(new boolean[]{true, false, false, false, false}, (boolean[]) onProfile("getStatus", 1)));
    }

    @Test
    public void acceptWithoutARequestIsRefused() throws Exception {
        signInAs("tom@example.com", "secret2");

        // Accept with no request arrives through onFailure with this one error, and no link is
        // created.
        assertArrayEquals(new String[]{"This user has not sent you a friend request"}, (String[]) onProfile("accept", 1));
        assertNull(friendlist().link(1, 2));
    }
}
