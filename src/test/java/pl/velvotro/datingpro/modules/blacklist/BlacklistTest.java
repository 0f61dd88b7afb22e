/*
 * Checks the blacklist screen against the stub server: a blocked user appears, ticked users are
 * removed on the server in edit mode, a tick follows its user when a row holder is rebound, and
 * paging keeps working after the session expires. Users are blocked by posting blacklist/add
 * directly and waiting for the reply, and the server's BlacklistEndpoints module is read to
 * confirm what it stores.
 */
package pl.velvotro.datingpro.modules.blacklist;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.loopj.android.http.RequestParams;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.datingpro.R;
import pl.velvotro.testing.AppTest;
import stubserver.modules.BlacklistEndpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlacklistTest extends AppTest {

    /** Posts blacklist/add/<id> as the profile's blacklist menu does. */
    private void addToBlacklist(int id) {
        // The flag is set by the reply, and waitFor blocks until it is, so the next step sees the
        // user already blocked.
        final boolean[] done = new boolean[1];
        ApiClient.getInstance().post("blacklist/add/" + id, new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                done[0] = true;
            }
        });
        waitFor("blacklist/add", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    @Test
    public void aBlockedUserShowsAndTickedUsersAreRemoved() {
        signIn("anna@example.com", "secret1");
        addToBlacklist(2);
        final BlacklistActivity activity = show(BlacklistActivity.class, null);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.users_list_rv);
        // Rows arrive after an asynchronous load, so measure and layout run again on each poll; 2
        // children means the one blocked user plus the extra row the adapter keeps after the users
        // (3 items for 2 users below).
        waitFor("the blocked user", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.measure(0, 0);
                list.layout(0, 0, 480, 800);
                return list.getChildCount() == 2;
            }
        });
        // Row 0 is the user, not the extra row.
        assertTrue(texts(list.getChildAt(0)).contains("TomB"));

        // Edit mode shows the delete checkboxes; the list is laid out again so row 0 exposes its
        // box before it is ticked.
        shadowOf(activity).clickMenuItem(R.id.action_blacklist_edit);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_blacklist_done);

        // Done sends the removal, and its reply comes back asynchronously, hence the wait for the
        // empty-list layout.
        waitFor("the empty list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.no_users_layout).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(View.GONE, list.getVisibility());
        // The server no longer holds the pair 1, 2 that addToBlacklist(2) stored.
        assertFalse(server().module(BlacklistEndpoints.class).has(1, 2));
    }

    @Test
    public void aRecycledRowShowsTheTickOfItsOwnUser() {
        signIn("anna@example.com", "secret1");
        // Eve is blocked first and user 2 last; getChecked below shows row 0 is user 2, so the
        // later one is listed first.
        addToBlacklist(server().store().register("eve@example.com", "secret", "Eve", "female", "1995-01-01").id);
        addToBlacklist(2);
        BlacklistActivity activity = show(BlacklistActivity.class, null);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.users_list_rv);
        waitFor("the blocked users", () -> list.getAdapter().getItemCount() == 3);
        shadowOf(activity).clickMenuItem(R.id.action_blacklist_edit);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        CheckBox box = (CheckBox) list.getChildAt(0).findViewById(R.id.delete);
        box.performClick();

        // The ticked row's holder bound to the other user, as scrolling recycles it, and back.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 1);
        // A tick belongs to its user, not to the view: binding to position 1 clears the box and
        // binding back to 0 restores it.
        assertFalse(box.isChecked());
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(0)), 0);
        assertTrue(box.isChecked());
        // Only user 2 is checked, so the rebinding added no tick for the other user.
        assertArrayEquals(new Integer[]{2}, ((BlacklistAdapter) list.getAdapter()).getChecked());
    }

    @Test
    public void afterARenewedSessionEachMoreLoadsTheNextPage() {
        signIn("anna@example.com", "secret1");
        // 25 blocked users are more than one page.
        for (int i = 0; i < 25; i++) {
            addToBlacklist(server().store().register("user" + i + "@example.com", "secret", "User" + i, "male", "1990-01-01").id);
        }
        BlacklistActivity activity = show(BlacklistActivity.class, null);

        // The helper's two values must be 21 and then 26, a rise of 5 for the users beyond the
        // first page.
        assertEquals(Arrays.asList(21, 26), moreTwiceAfterTheSessionExpires((RecyclerView) activity.findViewById(R.id.users_list_rv)));
    }
}
