/*
 * Tests the avatar editor against the stub media endpoints. The open helper signs in and shows
 * EditPhotoActivity with My Profile recorded before it in History. waitForPhoto then waits for the
 * action buttons to become visible, taken here as the sign that the photo has loaded. The tests
 * turn and save a photo and check the images stored on the server and the bitmap kept in Settings.
 * They also check the empty state for a user with no photo, and that deletion asks first and
 * clears the account's logo only after the positive answer.
 */
package pl.velvotro.datingpro.modules.users;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.testing.AppTest;
import stubserver.Placeholder;
import stubserver.UploadedFile;
import stubserver.modules.MediaEndpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditPhotoTest extends AppTest {
    /**
     * This is the store path of account 1's avatar; stored() reads it back as an image for size
     * checks.
     */
    private static final String ANNAS_PHOTO = "uploads/user-logo/1/anna.jpg";

    /** Signs in and opens the avatar editor as My Profile does (no extras, My Profile before it in the history). */
    private EditPhotoActivity open(String email, String password) {
        // Waiting for the app's own start first keeps it from overtaking the sign-in that follows.
        waitForInit();
        signIn(email, password);
        History.getInstance().add("pl.velvotro.datingpro.modules.users.MyProfileActivity", null);
        return show(EditPhotoActivity.class, null);
    }

    private void waitForPhoto(final EditPhotoActivity edit) {
        waitFor("the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The button container is the visible sign of a loaded photo; without a photo it
                // stays GONE, as the second test checks.
                return edit.findViewById(R.id.fabContainer).getVisibility() == View.VISIBLE;
            }
        });
    }

    private BufferedImage stored() throws Exception {
        return server().module(MediaEndpoints.class).image(ANNAS_PHOTO);
    }

    @Test
    public void turnedAndCroppedAvatarIsSavedOnTheServerAndInTheMenu() throws Exception {
        // A 300 by 200 placeholder PNG is put under the avatar path before sign-in, so it is the
        // image the editor loads.
        server().store().putFile(ANNAS_PHOTO, new UploadedFile("anna.jpg", "image/png", Placeholder.png(300, 200, 0x3366cc)));
        final EditPhotoActivity edit = open("anna@example.com", "secret1");
        waitForPhoto(edit);
        final CropImageView photo = (CropImageView) edit.findViewById(R.id.avatarImageView);
        // An intrinsic width of 300 shows the image arrived at its stored size.
        assertEquals(300, photo.getDrawable().getIntrinsicWidth());

        edit.findViewById(R.id.fabRotateLeft).performClick();
        waitFor("the turn", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A quarter turn to the left appears as 270 rotated degrees, that is 360 − 90.
                return photo.getRotatedDegrees() == 270;
            }
        });
        // The stored image is already 200 by 300, width and height swapped, so the turn is saved
        // on the server before Save is pressed.
        assertEquals(200, stored().getWidth());
        assertEquals(300, stored().getHeight());

        // Clearing the bitmap lets the wait below detect only one set by this save.
        Settings.mUserLogoBitmap = null;
        edit.findViewById(R.id.fabSaveImage).performClick();
        waitFor("the saved photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Settings.mUserLogoBitmap != null;
            }
        });
        // After Save the stored image is a 200 by 200 square, whose side is the shorter side of
        // the turned 200 by 300 image.
        assertEquals(200, stored().getWidth());
        assertEquals(200, stored().getHeight());
        // A small copy 60 pixels high is stored beside it, and the bitmap kept for the menu is 100
        // pixels wide.
        assertEquals(60, server().module(MediaEndpoints.class).image("uploads/user-logo/1/small-anna.jpg").getHeight());
        assertEquals(100, Settings.mUserLogoBitmap.getWidth());
        assertArrayEquals(new String[]{"Your photo was saved"}, Messages.getInstance().get());
    }

    @Test
    public void withoutAnAvatarThereIsNothingToEdit() {
        // Account 2 (tom) has no avatar file, so the editor opens with nothing to show.
        final EditPhotoActivity edit = open("tom@example.com", "secret2");

        waitForText(edit, "You have no photo yet");
        assertNull(((CropImageView) edit.findViewById(R.id.avatarImageView)).getDrawable());
        assertEquals(View.GONE, edit.findViewById(R.id.fabContainer).getVisibility());
    }

    @Test
    public void deleteAsksFirstAndThenSavesTheProfileWithoutThePhoto() {
        final EditPhotoActivity edit = open("anna@example.com", "secret1");
        waitForPhoto(edit);

        // The delete action is run straight through the toolbar's menu, and the dialog it opens is
        // taken as the latest one.
        edit.toolbar.getMenu().performIdentifierAction(R.id.action_photo_delete, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to delete it?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Answering no leaves the account's logo as it was.
        assertEquals("anna.jpg", server().store().byId(1).logo);

        edit.toolbar.getMenu().performIdentifierAction(R.id.action_photo_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected text comes from the language pages, so the check follows whatever
        // text_saved holds.
        final String saved = LanguagePages.getInstance().get("text_saved");
        final String[][] messages = new String[1][];
        waitFor("the saved profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                messages[0] = Messages.getInstance().get();
                return messages[0].length > 0;
            }
        });
        // contains is used instead of equality because other messages may be queued beside the
        // saved one.
        assertTrue(Arrays.toString(messages[0]), Arrays.asList(messages[0]).contains(saved));
        // After deletion the stub stores an empty logo name, not null.
        assertEquals("", server().store().byId(1).logo);
    }

    /**
     * Waits for a text on screen. The clock runs on meanwhile: a message bar left over from an
     * earlier screen has to slide away before the next one shows.
     */
    private void waitForText(final Activity activity, final String text) {
        waitFor("\"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return texts(activity).contains(text);
            }
        });
    }
}
