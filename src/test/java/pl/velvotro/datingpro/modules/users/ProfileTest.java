/*
 * Exercises ProfileActivity against the stub server, covering the profile rows, the photo slider,
 * the guest visit the server records, an unknown id, the blacklist and friend menu items, and file
 * picks that can't be sent. Each test signs in through signInAs and opens a profile by its "id"
 * extra through open. Because the profile loads asynchronously, each test then waits for the
 * nickname row before asserting. rows lays the list out in full on every call, so the polls in
 * waitForRow and the slider wait see rows that have been created. menu re-prepares the toolbar
 * menu on each read, so item visibility reflects whatever has loaded by then.
 */
package pl.velvotro.datingpro.modules.users;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import pl.velvotro.datingpro.modules.users.api.UsersApiClient;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;
import pl.velvotro.testing.AppTest;
import stubserver.modules.BlacklistEndpoints;
import stubserver.modules.FileUploadsEndpoints;
import stubserver.modules.FriendlistEndpoints;
import stubserver.modules.MyGuestsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /** Signs in once the app's own start (guest token, mobile/init) is over, so its answers can't overtake the login's. */
    private void signInAs(String email, String password) {
        // Snackbar state is reset before the app can show one, and sign-in comes last, after the
        // start-up requests have been answered.
        Screens.clearSnackbars();
        waitForInit();
        signIn(email, password);
    }

    /**
     * The intent carries only the user id; everything else the profile shows is fetched by the
     * activity.
     */
    private ProfileActivity open(int id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        intent.putExtra("id", id);
        return show(ProfileActivity.class, intent);
    }

    /** The texts of the profile's rows. */
    private static List<String> rows(Activity activity) {
        // Screens.list lays the RecyclerView out tall before texts is read, so rows below the
        // first screenful are counted too.
        return texts(Screens.list(activity, R.id.rvProfile));
    }

    /**
     * The condition calls rows on every poll, so each poll lays the list out again and picks up
     * rows that arrived since the last one.
     */
    private void waitForRow(final Activity activity, final String text) {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(activity).contains(text);
            }
        });
    }

    @Test
    public void profileShowsTheUsersCardFieldsAndPhotosAndRecordsTheVisit() {
        signInAs("anna@example.com", "secret1");
        final ProfileActivity profile = open(2);
        waitForRow(profile, "TomB");

        List<String> rows = rows(profile);
        // The expected age comes from the store's own record of user 2, so the check doesn't
        // depend on the day the test runs.
        assertTrue(rows.toString(), rows.contains(server().store().byId(2).age() + " years old"));
        assertTrue(rows.toString(), rows.contains("Woman, age 25-35"));
        assertTrue(rows.toString(), rows.contains("Kraków, Małopolskie, Poland"));
        assertTrue(rows.toString(), rows.contains("About me"));
        assertTrue(rows.toString(), rows.contains("Teacher"));
        assertTrue(rows.toString(), rows.contains("Sometimes"));
        assertTrue(rows.toString(), rows.contains("Sport"));
        // A label of a field with no value must not appear at all.
        assertFalse("empty fields are left out", rows.contains("A few words"));
        assertEquals("TomB", profile.getSupportActionBar().getTitle());

        waitFor("two photos in the slider", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Called for its layout side effect: the slider lives inside a row, so it exists
                // only once the list has been laid out.
                rows(profile);
                LinearLayout slider = (LinearLayout) profile.findViewById(pl.velvotro.datingpro.modules.media.R.id.slider_content);
                return slider != null && slider.getChildCount() == 2;
            }
        });

        // The stub records one visit per profile view: user 1, the signed-in account, viewed user
        // 2.
        List<MyGuestsEndpoints.Visit> visits = server().module(MyGuestsEndpoints.class).visits;
        assertEquals(1, visits.size());
        assertEquals(2, visits.get(0).viewedId);
        assertEquals(1, visits.get(0).viewerId);
    }

    @Test
    public void unknownUserShowsNoProfileAndRecordsNoVisit() {
        signInAs("anna@example.com", "secret1");
        // No user 99 exists in the store.
        ProfileActivity profile = open(99);
        final boolean[] refused = new boolean[1];
        // A direct request for the same id is sent alongside the screen's own, and its failure is
        // awaited before checking that the profile stayed empty.
        UsersApiClient.getInstance().getUser(99, new UsersResponseHandler() {
            @Override
            public void onFailure(String[] errors) {
                refused[0] = true;
            }
        });
        waitFor("the server's refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refused[0];
            }
        });

        // No rows were added and no visit was recorded for the id the server refused.
        assertEquals(0, ((RecyclerView) profile.findViewById(R.id.rvProfile)).getAdapter().getItemCount());
        assertTrue(server().module(MyGuestsEndpoints.class).visits.isEmpty());
    }

    @Test
    public void blacklistMenuAddsAndRemovesTheUser() {
        signInAs("anna@example.com", "secret1");
        ProfileActivity profile = open(2);
        waitForRow(profile, "TomB");
        assertTrue(menu(profile).findItem(R.id.action_add_to_blacklist).isVisible());

        // Adding to the blacklist finishes this screen and starts a fresh ProfileActivity; the
        // confirmation appears on the new screen.
        menu(profile).performIdentifierAction(R.id.action_add_to_blacklist, 0);
        ProfileActivity reloaded = started(ProfileActivity.class);
        assertTrue(profile.isFinishing());
        assertTrue(server().module(BlacklistEndpoints.class).has(1, 2));
        assertTrue(texts(reloaded).toString(), texts(reloaded).contains("The user was added to your blacklist"));
        waitForRow(reloaded, "TomB");
        // On the reloaded screen the menu offers removal in place of adding.
        assertTrue(menu(reloaded).findItem(R.id.action_remove_from_blacklist).isVisible());
        assertFalse(menu(reloaded).findItem(R.id.action_add_to_blacklist).isVisible());

        menu(reloaded).performIdentifierAction(R.id.action_remove_from_blacklist, 0);
        // Removal restarts the screen as well; only the server's blacklist is checked afterwards.
        started(ProfileActivity.class);
        assertFalse(server().module(BlacklistEndpoints.class).has(1, 2));
    }

    @Test
    public void aProfileBehindAnotherKeepsItsOwnMenu() {
        // register returns the new account, whose id opens the second profile.
        final int eve = server().store().register("eve@example.com", "secret3", "EveW", "female", "1996-02-10").id;
        // A pending request from user 2 to user 1 makes "accept" the friend action on user 2's
        // profile, while the new account, with no link, offers "request".
        server().module(FriendlistEndpoints.class).request(2, 1, "Hi");
        signInAs("anna@example.com", "secret1");
        final ProfileActivity tom = open(2);
        waitForRow(tom, "TomB");
        waitForMenuItem(tom, R.id.action_friend_accept);
        // A second profile is opened over the first; the assertions then check that the first
        // screen's menu still shows its own friend state.
        ProfileActivity other = open(eve);
        waitForRow(other, "EveW");
        waitForMenuItem(other, R.id.action_friend_request);

        assertTrue(menu(tom).findItem(R.id.action_friend_accept).isVisible());
        assertFalse(menu(tom).findItem(R.id.action_friend_request).isVisible());
    }

    /** A picked file is dropped, not sent, when the picker gives no cursor or the screen was made anew meanwhile. */
    @Test
    public void aPickThatCannotBeSentIsDropped() {
        signInAs("anna@example.com", "secret1");
        ProfileActivity profile = open(2);
        waitForRow(profile, "TomB");
        Robolectric.setupContentProvider(PathProvider.class, "picker");
        // Request code 1 with a URI the provider answers, delivered before any send was chosen
        // from this screen's menu.
        profile.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picker/1")));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        menu(profile).performIdentifierAction(R.id.action_send_file, 0);
        // No provider serves the authority "nothing", so this pick comes back with no cursor.
        profile.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nothing/1")));
        assertEquals(3, server().module(FileUploadsEndpoints.class).uploads().size());
    }

    /** A picker's provider that knows the file's path. */
    public static class PathProvider extends MyProfileTest.MediaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor takes its columns from the caller's projection but each row holds one
            // value, so the query must ask for exactly one column or addRow throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/Download/photo.png"});
            return cursor;
        }
    }

    /**
     * The condition calls menu on every poll, so the menu is re-prepared and shows items enabled
     * by answers that came in since the last poll.
     */
    private void waitForMenuItem(final ProfileActivity activity, final int id) {
        waitFor("menu item " + id, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return menu(activity).findItem(id).isVisible();
            }
        });
    }

    /** The toolbar's options menu, prepared as it is before it is shown. */
    private Menu menu(ProfileActivity activity) {
        // Invalidation is posted to the main looper; idling it runs the menu's preparation before
        // the items are read.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(pl.velvotro.application.R.id.toolbar)).getMenu();
    }
}
