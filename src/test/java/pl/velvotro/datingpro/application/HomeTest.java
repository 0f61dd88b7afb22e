/*
 * Robolectric tests of the signed-in home flows against a stub server. They cover the paged user
 * list and its profile links, search filters, drawer counters filled by polls, the signed-in
 * start, the settings menu, push switches and the feedback email. Most tests sign in first and
 * wait for lists to load with waitFor before reading rows laid out by layout.
 */
package pl.velvotro.datingpro.application;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pl.velvotro.application.models.MainMenu;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.testing.AppTest;
import stubserver.Account;
import stubserver.Backend;
import stubserver.Module;
import stubserver.Router;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTest {
    /**
     * Package prefix for comparing started-activity class names from the users module.
     */
    private static final String USERS = "pl.velvotro.datingpro.modules.users.";

    /** Lays the list out on a 480×800 screen, so that its rows exist. */
    private static void layout(View list) {
        // A height spec of 0 is UNSPECIFIED. The 4000 px layout height lets every row the tests
        // read get a child view.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 480, 4000);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Signs in once the app's own start (its guest token) is done, so that the guest token can't come last. */
    private void signInAsAnna() {
        // Waits for the app's start first, so its guest token cannot arrive after the sign-in
        // token and replace it.
        waitForInit();
        signIn("anna@example.com", "secret1");
    }

    @Test
    public void homeListsUsersPageByPageAndOpensTheirProfiles() {
        // Thirteen extra active accounts make the list run past its first page.
        for (int i = 1; i <= 13; i++) {
            Account a = server().store().register("user" + i + "@example.com", "secret", "User" + i, "male", "1995-01-01");
            a.active = true;
        }
        signInAsAnna();
        MainActivity main = show(MainActivity.class, null);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.users_list_rv);
        waitFor("first page", () -> list.getAdapter().getItemCount() == 13);
        layout(list);
        // Row text is "name * age city"; the age is read from the store, so the test does not
        // depend on today's date.
        assertEquals("TomB * " + server().store().byId(2).age() + " Kraków", text(list.getChildAt(0), R.id.user_name));
        // The last row of the first page carries the More button.
        View more = list.getChildAt(12).findViewById(R.id.btMore);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        waitFor("second page", () -> list.getAdapter().getItemCount() == 15);
        layout(list);
        // An empty city leaves a trailing space after the age.
        assertEquals("User13 * " + server().store().byId(15).age() + " ", text(list.getChildAt(13), R.id.user_name));
        // Once the last user is shown, the final row hides More.
        assertEquals(View.GONE, list.getChildAt(14).findViewById(R.id.btMore).getVisibility());

        list.getChildAt(0).findViewById(R.id.user_card).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(USERS + "ProfileActivity", profile.getComponent().getClassName());
        // The profile opens with the tapped user's id as the "id" extra.
        assertEquals(2, profile.getIntExtra("id", 0));
    }

    @Test
    public void searchFiltersNarrowTheList() {
        signInAsAnna();
        // Filters arrive as a JSON string extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("filters", "{\"user_type\":\"male\",\"id_region\":\"2\",\"age_min\":\"18\"}");
        MainActivity main = show(MainActivity.class, intent);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.users_list_rv);
        waitFor("Tom", () -> list.getAdapter().getItemCount() == 2);

        // Reuses the same intent with stricter filters that match no one.
        intent.putExtra("filters", "{\"user_type\":\"male\",\"online_status\":\"1\"}");
        MainActivity none = show(MainActivity.class, intent);
        waitFor("no users", () -> none.findViewById(R.id.tvNoUsers).getVisibility() == View.VISIBLE);
        // With no users, the empty-state text shows and the list itself is GONE.
        assertEquals(View.GONE, none.findViewById(R.id.users_list_rv).getVisibility());
    }

    /** Stand-in of another module's part in the polls: three new messages for everyone. */
    public static class NewMessages implements Module, Backend {
        @Override
        public void register(Router r) {
        }

        @Override
        public void indicators(Account user, Map<String, Object> counts) {
            // Every polled user gets a newMessages count of 3.
            counts.put("newMessages", 3);
        }
    }

    @Test
    public void drawerShowsWhatThePollsCount() {
        // Registered before sign-in, so polls include the count from the start.
        server().modules().add(new NewMessages());
        signInAsAnna();
        server().store().byId(1).balance = 50;
        MainActivity main = show(MainActivity.class, null);

        // Ten simulated seconds let the poll cycle run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("polled counts", () -> "3".equals(MainMenu.getInstance().getIndicator("im")));
        shadowOf(Looper.getMainLooper()).idle();
        // Rebuilds the menu so the drawer badges read the new indicator.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();

        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // The badge is the first child of the messages item's action view.
        TextView badge = (TextView) ((ViewGroup) MenuItemCompat.getActionView(nav.getMenu().findItem(R.id.nav_messages))).getChildAt(0);
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", ((TextView) main.findViewById(R.id.main_menu_indicator)).getText().toString());
        // The balance set in the store reaches the signed-in user's account through the polls.
        assertEquals(50.0, AuthUser.getInstance().getAccount(), 0);
    }

    @Test
    public void aSignedInStartOpensHome() {
        signInAsAnna();
        // Created only: the system does not resume an activity that finishes in onCreate.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        assertTrue(start.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsListLeadsToEachScreen() {
        signInAsAnna();
        SettingsActivity settings = show(SettingsActivity.class, null);
        RecyclerView list = (RecyclerView) settings.findViewById(R.id.settings);
        layout(list);
        // Seven entries, from My profile to Log out.
        assertEquals(7, list.getChildCount());
        assertEquals("My profile", text(list.getChildAt(0), R.id.name));
        assertEquals("Log out", text(list.getChildAt(6), R.id.name));

        List<String> names = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Each tap must start exactly one activity, read in list order.
            list.getChildAt(i).findViewById(R.id.settings_box).performClick();
            names.add(shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(Arrays.asList(USERS + "MyProfileActivity", USERS + "ChangeEmailActivity", USERS + "ChangePasswordActivity",
                LanguageActivity.class.getName(), FeedbackActivity.class.getName(), PushNotificationsActivity.class.getName(),
                USERS + "LogoutActivity"), names);

        // The toolbar's home item leads home.
        assertTrue(settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushSwitchesKeepTheChoice() {
        // Runs without signing in.
        PushNotificationsActivity push = show(PushNotificationsActivity.class, null);
        ListView list = (ListView) push.findViewById(R.id.lvNotificationList);
        layout(list);
        SwitchCompat messages = (SwitchCompat) list.getChildAt(0).findViewById(R.id.itemSwitch);
        assertTrue(messages.isChecked());
        messages.performClick();
        // The choice is stored as the string "false".
        assertEquals("false", Settings.getInstance().getPushMessages());

        // A fresh activity must read the stored choice: the first switch is now off and the second
        // is still on.
        push = show(PushNotificationsActivity.class, null);
        list = (ListView) push.findViewById(R.id.lvNotificationList);
        layout(list);
        assertFalse(((SwitchCompat) list.getChildAt(0).findViewById(R.id.itemSwitch)).isChecked());
        assertTrue(((SwitchCompat) list.getChildAt(1).findViewById(R.id.itemSwitch)).isChecked());
    }

    @Test
    public void feedbackOpensAnEmailToTheSite() {
        FeedbackActivity feedback = show(FeedbackActivity.class, null);
        feedback.findViewById(R.id.sendMsgBtn).performClick();

        Intent chooser = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in a chooser.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The body includes the app version.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0"));
    }
}
