/*
 * Robolectric tests for editing a gallery photo: turning and cropping it, checking that the photo
 * is the owner's, and deleting it after a confirm. The edit screen is reached as a user would,
 * from the gallery's menu, and results are checked both on screen and in the image the stub server
 * stores. Helpers wait for the photo to load, for a given activity to be started, and for a text
 * while the clock runs.
 */
package pl.velvotro.datingpro.modules.media;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import pl.velvotro.application.models.Messages;
import pl.velvotro.testing.AppTest;
import stubserver.UploadedFile;
import stubserver.modules.MediaEndpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditImageGalleryTest extends AppTest {

    /** Anna opens her gallery on a photo and picks "Edit the photo" in its menu. */
    private EditImageGalleryActivity editFromGallery(int mediaId) {
        waitForInit();
        signIn("anna@example.com", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
        intent.putExtra("user_id", 1);
        intent.putExtra("media_id", mediaId);
        intent.putExtra("user_name", "AnnaK");
        final GalleryActivity gallery = show(GalleryActivity.class, intent);
        waitFor("the photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Anna's gallery is ready when its flipper holds 3 photos.
                return ((ViewFlipper) gallery.findViewById(R.id.photos)).getChildCount() == 3;
            }
        });
        // Runs the menu action as a tap on "Edit the photo" would, which must start the edit
        // screen.
        gallery.toolbar.getMenu().performIdentifierAction(R.id.action_photo_edit, 0);
        return started(EditImageGalleryActivity.class);
    }

    private void waitForPhoto(final EditImageGalleryActivity edit) {
        waitFor("the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The action buttons show only once the photo has loaded.
                return edit.findViewById(R.id.fabContainer).getVisibility() == View.VISIBLE;
            }
        });
    }

    private BufferedImage stored(int mediaId) throws Exception {
        MediaEndpoints media = server().module(MediaEndpoints.class);
        // Decodes the image the server currently holds for the media item's path.
        return media.image(media.item(mediaId).path());
    }

    @Test
    public void ownerTurnsAndCropsAPhotoAndGoesBackToTheGallery() throws Exception {
        // Photo 1 (400x300) with a red strip along its left edge, which the centred square drops.
        BufferedImage strip = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = strip.getGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 400, 300);
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 50, 300);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", png);
        // Replaces media item 1's stored file with the striped PNG before the gallery opens.
        server().store().putFile(server().module(MediaEndpoints.class).item(1).path(), new UploadedFile("1.png", "image/png", png.toByteArray()));
        final EditImageGalleryActivity edit = editFromGallery(1);
        waitForPhoto(edit);
        final CropImageView photo = (CropImageView) edit.findViewById(R.id.photoImageView);
        // An intrinsic width of 400 shows the original image was loaded, not a scaled copy.
        assertEquals(400, photo.getDrawable().getIntrinsicWidth());
        assertEquals("Edit the photo", String.valueOf(edit.getSupportActionBar().getTitle()));

        edit.findViewById(R.id.fabRotateRight).performClick();
        waitFor("the turn", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo.getRotatedDegrees() == 90;
            }
        });
        // The turn is saved on the server at once: the stored image is already 300 wide and 400
        // high.
        assertEquals(300, stored(1).getWidth());
        assertEquals(400, stored(1).getHeight());

        edit.findViewById(R.id.fabSaveImage).performClick();
        Intent back = waitForStart(edit, GalleryActivity.class);
        assertEquals(1, back.getIntExtra("media_id", 0));
        assertEquals(1, back.getIntExtra("user_id", 0));
        // Saving crops the 300 by 400 image to the centred 300 by 300 square, dropping 50 rows at
        // the top and 50 at the bottom.
        assertEquals(300, stored(1).getWidth());
        assertEquals(300, stored(1).getHeight());
        // The turn to the right moved the red strip from the left edge to the top 50 rows, which
        // the crop dropped, so the new top row at x 150 is opaque blue.
        assertEquals(0xff0000ff, stored(1).getRGB(150, 0));
        assertArrayEquals(new String[]{"Your photo was saved"}, Messages.getInstance().get());
    }

    @Test
    public void someoneElsesPhotoIsNotOpened() {
        waitForInit();
        signIn("anna@example.com", "secret1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditImageGalleryActivity.class);
        // Photo 4 is not one of Anna's.
        intent.putExtra("id", 4);
        intent.putExtra("user_name", "AnnaK");
        final EditImageGalleryActivity edit = show(EditImageGalleryActivity.class, intent);

        waitForText(edit, "The photo was not found");
        assertNull(((CropImageView) edit.findViewById(R.id.photoImageView)).getDrawable());
        assertEquals(View.GONE, edit.findViewById(R.id.fabContainer).getVisibility());
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsThePhoto() {
        final EditImageGalleryActivity edit = editFromGallery(3);
        waitForPhoto(edit);
        final MediaEndpoints media = server().module(MediaEndpoints.class);

        edit.toolbar.getMenu().performIdentifierAction(R.id.action_photo_delete, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to delete it?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves media item 3 on the server.
        assertNotNull(media.item(3));

        edit.toolbar.getMenu().performIdentifierAction(R.id.action_photo_delete, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForStart(edit, GalleryActivity.class);
        // Confirming removes item 3 and leads back to the gallery.
        assertNull(media.item(3));
        assertArrayEquals(new String[]{"The photo was deleted"}, Messages.getInstance().get());
    }

    private Intent waitForStart(final EditImageGalleryActivity edit, final Class<?> type) {
        final Intent[] found = new Intent[1];
        waitFor("start of " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes the intent off the queue, so intents for other
                // activities are used up while waiting.
                found[0] = shadowOf(edit).getNextStartedActivity();
                // The started component's class name must match the expected type.
                return found[0] != null && type.getName().equals(found[0].getComponent().getClassName());
            }
        });
        return found[0];
    }

    /**
     * Waits for a text on screen. The clock runs on meanwhile: a message bar left over from an
     * earlier screen has to slide away before the next one shows.
     */
    private void waitForText(final Activity activity, final String text) {
        waitFor("\"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each check moves the clock on by 100 ms before reading the screen's texts.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return texts(activity).contains(text);
            }
        });
    }
}
