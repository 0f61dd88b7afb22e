/*
 * Robolectric tests for kisses: sending one from the send screen, refusing a send with no kiss
 * picked, marking new kisses in the inbox, opening the sender's profile, and keeping the inbox
 * right after its view is rebuilt or the session is renewed. Kisses from Tom are seeded through
 * real API posts made while signed in as Tom, before the test signs in as Anna to look at them.
 * Fragments are found by their "type" argument so each tab's list can be reached.
 */
package pl.velvotro.datingpro.modules.kisses;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import pl.velvotro.datingpro.modules.users.ProfileActivity;
import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.testing.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KissesTest extends AppTest {

    /** Opens the send-kiss screen for Tom as the profile does, and waits for the kisses to pick. */
    private SendKissActivity sendKissToTom(final List<ImageView> kisses) {
        // Extra user_id 2 addresses Tom.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendKissActivity.class);
        intent.putExtra("user_id", 2);
        final SendKissActivity activity = show(SendKissActivity.class, intent);
        waitFor("the kisses to pick", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is cleared on each check because images only appends, and views keep
                // being added while the kisses load.
                kisses.clear();
                images(activity.findViewById(pl.velvotro.datingpro.R.id.kisses_container), kisses);
                // The screen is ready once exactly four kiss images are shown.
                return kisses.size() == 4;
            }
        });
        return activity;
    }

    /**
     * Walks the view tree depth first and appends every ImageView in order, so the index of an
     * image in the result follows its place in the layout.
     */
    private static void images(View view, List<ImageView> result) {
        if (view instanceof ImageView) {
            result.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                images(((ViewGroup) view).getChildAt(i), result);
            }
        }
    }

    private void waitForText(final View view, final String text) {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(view).contains(text);
            }
        });
    }

    @Test
    public void aSentKissShowsInTheSendersOutbox() {
        signIn("anna@example.com", "secret1");
        show(KissesActivity.class, null);
        List<ImageView> kisses = new ArrayList<>();
        SendKissActivity send = sendKissToTom(kisses);

        // Picks the second kiss image before the comment is typed.
        kisses.get(1).performClick();
        ((EditText) send.findViewById(pl.velvotro.datingpro.R.id.comment_kiss)).setText("Cześć Tom");
        send.findViewById(pl.velvotro.datingpro.R.id.btn_send).performClick();

        // Sending must lead back to the kisses screen.
        KissesActivity kissesActivity = started(KissesActivity.class);
        ((ViewPager) kissesActivity.findViewById(R.id.pager)).setCurrentItem(1);
        View screen = kissesActivity.getWindow().getDecorView();
        waitForText(screen, "Cześć Tom");
        assertTrue(texts(screen).toString(), texts(screen).contains("TomB"));
        assertTrue(texts(screen).toString(), texts(screen).contains("Your kiss has been sent"));
    }

    @Test
    public void noKissPickedIsRefused() {
        signIn("anna@example.com", "secret1");
        SendKissActivity send = sendKissToTom(new ArrayList<ImageView>());

        send.findViewById(pl.velvotro.datingpro.R.id.btn_send).performClick();

        assertEquals("Pick a kiss first", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
    }

    /** Tom sends Anna a kiss with each message as stored, then Anna signs in. */
    private void kissesFromTom(final String... messages) {
        signIn("tom@example.com", "secret2");
        // A one-element array serves as a counter the anonymous handler can change; it counts only
        // successful posts.
        final int[] sent = new int[1];
        for (String message : messages) {
            RequestParams params = new RequestParams();
            params.put("kiss", "3");
            // object_id 1 is Anna, the recipient.
            params.put("object_id", 1);
            params.put("message", message);
            ApiClient.getInstance().post("kisses/setKisses/", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(Map<String, Object> response) {
                    sent[0]++;
                }
            });
        }
        waitFor("the kisses", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting until every post has succeeded keeps the sign-in below from racing the
                // last request.
                return sent[0] == messages.length;
            }
        });

        signIn("anna@example.com", "secret1");
    }

    /** The shown KissesActivity's fragment of this list type. */
    private static Fragment tab(KissesActivity kisses, String type) {
        // Picks the fragment whose "type" argument matches; get throws if no such fragment is
        // attached.
        return kisses.getSupportFragmentManager().getFragments().stream().filter(f -> type.equals(f.getArguments().getString("type"))).findFirst().get();
    }

    @Test
    public void theInboxMarksNewKissesAndTheAvatarOpensTheSender() {
        kissesFromTom("Hello Anna");
        KissesActivity kisses = show(KissesActivity.class, null);
        assertTrue(texts(kisses).toString(), texts(kisses).containsAll(Arrays.asList("Kisses for me", "Kisses from me")));
        final View screen = kisses.getWindow().getDecorView();
        waitForText(screen, "Hello Anna");
        assertTrue(texts(screen).toString(), texts(screen).contains("TomB"));

        // The new kiss mark shows because Anna has not seen Tom's kiss before.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.new_kiss_mark).getVisibility());

        screen.findViewById(R.id.userlogo).performClick();
        Intent profile = startedIntent(ProfileActivity.class);
        // Tapping the avatar must open the profile of id 2, the sender.
        assertEquals(2, profile.getIntExtra("id", 0));
    }

    @Test
    public void anInboxViewMadeAgainShowsItsKissOnceWithAMalformedEscapeAsStored() throws Exception {
        // The Java literal holds one backslash before "users", which reads like the start of a
        // backslash-u escape but has no hex digits after it; the screen must show it unchanged.
        kissesFromTom("C:\\users");
        KissesActivity kisses = show(KissesActivity.class, null);
        waitForText(kisses.getWindow().getDecorView(), "C:\\users");

        // The pager's way of dropping the tab's view and making it again.
        FragmentManager fragments = kisses.getSupportFragmentManager();
        Fragment inbox = tab(kisses, "inbox");
        // Detaching and attaching the tab destroys and recreates its view;
        // executePendingTransactions runs each step at once rather than later.
        fragments.beginTransaction().detach(inbox).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(inbox).commit();
        fragments.executePendingTransactions();

        // Reflection reaches the ApiClient singleton and its AsyncHttpClient, whose thread pool
        // shows whether any request is still running.
        Field instance = ApiClient.class.getDeclaredField("instance"), client = ApiClient.class.getDeclaredField("asyncClient");
        instance.setAccessible(true);
        client.setAccessible(true);
        final ThreadPoolExecutor requests = (ThreadPoolExecutor) ((AsyncHttpClient) client.get(instance.get(null))).getThreadPool();
        // Only when no thread is busy and the queue is empty can every load started by the rebuilt
        // view have finished.
        waitFor("the requests in flight", () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        // Idling the main looper then runs the callbacks those requests posted.
        shadowOf(Looper.getMainLooper()).idle();
        // If the rebuilt view's load appended the kiss a second time, the count would rise above
        // 2.
        assertEquals(2, ((RecyclerView) inbox.getView().findViewById(R.id.kisses_list)).getAdapter().getItemCount());
    }

    @Test
    public void afterARenewedSessionEachMoreLoadsTheNextPage() {
        String[] messages = new String[25];
        Arrays.setAll(messages, i -> "Kiss " + i);
        kissesFromTom(messages);
        KissesActivity kisses = show(KissesActivity.class, null);

        // With 25 kisses from Tom in the inbox, the helper's two results after the expired session
        // must be 21 and then 26.
        assertEquals(Arrays.asList(21, 26), moreTwiceAfterTheSessionExpires((RecyclerView) tab(kisses, "inbox").getView().findViewById(R.id.kisses_list)));
    }
}
