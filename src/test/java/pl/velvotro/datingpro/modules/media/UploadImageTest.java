/*
 * Tests the photo upload of the Media model and its getBitmap helper for a picked content entry.
 * upload calls the static Media.uploadImage by reflection with a handler that stores the success
 * or failure messages in a two-slot array, then waits until either slot is filled. The tests check
 * the stored image and its thumbnail on the media endpoints, that a guest is refused with nothing
 * stored, and that getBitmap returns null and closes its cursor when the entry has no file.
 */
package pl.velvotro.datingpro.modules.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import pl.velvotro.application.handlers.GeneralResponseHandler;
import pl.velvotro.datingpro.modules.media.models.Media;
import pl.velvotro.testing.AppTest;
import stubserver.modules.MediaEndpoints;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadImageTest extends AppTest {

    /** Uploads as My Profile does (by reflection) and waits for the answer: {success texts, failure texts}. */
    private String[][] upload(Bitmap bitmap) throws Exception {
        // Slot 0 receives the success messages and slot 1 the failure messages. The array is final
        // so that the anonymous handler can write into it.
        final String[][] answer = new String[2][];
        Class<?> mediaClass = Class.forName("pl.velvotro.datingpro.modules.media.models.Media");
        Method uploadImage = mediaClass.getDeclaredMethod("uploadImage", Bitmap.class, GeneralResponseHandler.class);
        // The null target works only because uploadImage is invoked as a static method.
        uploadImage.invoke(null, bitmap, new GeneralResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                answer[0] = messages;
            }

            @Override
            public void onFailure(String[] messages) {
                answer[1] = messages;
            }
        });
        waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null || answer[1] != null;
            }
        });
        return answer;
    }

    private static Bitmap picture() {
        // A 120 by 80 solid red bitmap, so the stored file's size and the color of any pixel can
        // be checked.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    @Test
    public void thePickedPhotoJoinsTheGalleryWithItsThumbs() throws Exception {
        waitForInit();
        signIn("anna@example.com", "secret1");

        String[][] answer = upload(picture());

        assertArrayEquals(new String[]{"The photo was uploaded"}, answer[0]);
        MediaEndpoints media = server().module(MediaEndpoints.class);
        List<MediaEndpoints.Item> items = media.items(1);
        // User 1 starts with three items, so one upload makes four, and the new item comes first
        // in the list.
        assertEquals(4, items.size());
        MediaEndpoints.Item added = items.get(0);
        BufferedImage stored = media.image(added.path());
        assertEquals(120, stored.getWidth());
        assertEquals(80, stored.getHeight());
        // 0xffff0000 is opaque red in ARGB, matching eraseColor(Color.RED), read at the center
        // pixel (60, 40).
        assertEquals(0xffff0000, stored.getRGB(60, 40));
        // The thumbnail lies in the same directory as the stored file and is named small-, then
        // the item id, then .png. For the 120 wide picture it must be 60 wide.
        String dir = added.path().substring(0, added.path().lastIndexOf('/') + 1);
        assertEquals(60, media.image(dir + "small-" + added.id + ".png").getWidth());
    }

    @Test
    public void aPickedEntryWithoutAFileGivesNoPictureAndFreesItsQuery() {
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // The two cursors cover two ways of having no file: one has the DATA column but no rows,
        // the other has a row but only an _ID column.
        RoboCursor noRow = new RoboCursor();
        noRow.setColumnNames(Arrays.asList(MediaStore.MediaColumns.DATA));
        noRow.setResults(new Object[0][]);
        RoboCursor noPath = new RoboCursor();
        noPath.setColumnNames(Arrays.asList(MediaStore.MediaColumns._ID));
        noPath.setResults(new Object[][]{{7}});
        for (RoboCursor cursor : new RoboCursor[]{noRow, noPath}) {
            // Each cursor is registered for the same uri in turn. getBitmap must return null and
            // must have closed the cursor it was given.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, cursor);
            assertNull(Media.getBitmap(RuntimeEnvironment.getApplication(), uri));
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void aGuestCannotUpload() throws Exception {
        waitForInit();

        String[][] answer = upload(picture());

        // A guest gets only the failure callback, and user 1 keeps its three items.
        assertNull(answer[0]);
        assertArrayEquals(new String[]{"Please sign in first"}, answer[1]);
        assertEquals(3, server().module(MediaEndpoints.class).items(1).size());
    }
}
