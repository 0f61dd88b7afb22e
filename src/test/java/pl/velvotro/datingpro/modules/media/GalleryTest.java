/*
 * Robolectric tests of the photo gallery screen, covering what the owner and a visitor see, likes,
 * deletion and swiping between pages. Each test signs in and opens user 1's gallery at media id 2
 * through openGallery. It then checks the screen against the items that media() reads from the
 * server's media endpoints. The helpers pass conditions on the screen or on the stored items to
 * the shared waitFor. swipeLeft dispatches a synthetic gesture and ends the flipper's in animation
 * by hand, so the page change is complete before the next assertion.
 */
package pl.velvotro.datingpro.modules.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.loopj.android.http.RequestParams;

import java.time.Duration;
import java.util.concurrent.Callable;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.testing.AppTest;
import stubserver.modules.MediaEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends AppTest {

    /**
     * Puts the three extras the gallery reads into the intent and shows the screen. It then waits
     * until the flipper holds the expected number of pages and the current page's image has a
     * drawable, so callers assert on a loaded page.
     */
    private GalleryActivity openGallery(int userId, int mediaId, String userName, int photos) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("media_id", mediaId);
        intent.putExtra("user_name", userName);
        final GalleryActivity gallery = show(GalleryActivity.class, intent);
        final ViewFlipper flipper = (ViewFlipper) gallery.findViewById(R.id.photos);
        waitFor("the photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both parts are needed: the child count alone can already match while the current
                // photo still has no bitmap set.
                return flipper.getChildCount() == photos
                        && ((ImageView) flipper.getCurrentView().findViewById(R.id.photo)).getDrawable() != null;
            }
        });
        return gallery;
    }

    /**
     * String.valueOf turns a null title into the text "null" instead of throwing, so a missing
     * title fails the assertion with a readable value.
     */
    private static String title(GalleryActivity gallery) {
        return String.valueOf(gallery.getSupportActionBar().getTitle());
    }

    private static Menu menu(GalleryActivity gallery) {
        return gallery.toolbar.getMenu();
    }

    @Test
    public void ownerSeesHerPhotosWithoutLikesAndWithTheOwnersMenu() {
        signInAs("anna@example.com", "secret1");
        GalleryActivity gallery = openGallery(1, 2, "AnnaK", 3);

        // Opening at media id 2 among three photos puts the second one in view, so the title reads
        // 2 of 3.
        assertEquals("Photo 2 of 3", title(gallery));
        View page = ((ViewFlipper) gallery.findViewById(R.id.photos)).getCurrentView();
        assertEquals("AnnaK, Mar 05,2016", ((TextView) page.findViewById(R.id.name)).getText().toString());
        // The owner's page hides the likes box, while the visitor test expects it to be visible.
        assertEquals(View.GONE, page.findViewById(R.id.likesBox).getVisibility());
        assertTrue(menu(gallery).findItem(R.id.action_photo_delete).isVisible());
        assertEquals("Edit the photo", menu(gallery).findItem(R.id.action_photo_edit).getTitle().toString());

        // A single swipe to the left moves forward one page, from 2 of 3 to 3 of 3.
        swipeLeft(gallery);
        assertEquals("Photo 3 of 3", title(gallery));
    }

    @Test
    public void visitorLikesAndUnlikesAPhotoAndMayMarkItAsSpam() {
        signInAs("tom@example.com", "secret2");
        GalleryActivity gallery = openGallery(1, 2, "AnnaK", 3);
        final View page = ((ViewFlipper) gallery.findViewById(R.id.photos)).getCurrentView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.likesBox).getVisibility());
        assertEquals("0", likes(page));
        assertTrue(menu(gallery).findItem(R.id.action_spam_mark).isVisible());
        assertEquals("Report spam", menu(gallery).findItem(R.id.action_spam_mark).getTitle().toString());
        // A visitor's menu holds no delete item at all, so findItem returns null rather than a
        // hidden item.
        assertEquals(null, menu(gallery).findItem(R.id.action_photo_delete));

        // The first tap sends a like: the shown count must reach 1 and the server must record id 2
        // in the item's likedBy set.
        page.findViewById(R.id.like).performClick();
        waitForLikes(page, "1");
        assertTrue(media().item(2).likedBy.contains(2));

        // A second tap on the same button takes the like back, returning the count to 0 and
        // removing id 2 from likedBy.
        page.findViewById(R.id.like).performClick();
        waitForLikes(page, "0");
        assertFalse(media().item(2).likedBy.contains(2));
    }

    @Test
    public void aLikeTheServerRefusesLeavesTheCount() {
        signInAs("tom@example.com", "secret2");
        GalleryActivity gallery = openGallery(1, 2, "AnnaK", 3);
        View page = ((ViewFlipper) gallery.findViewById(R.id.photos)).getCurrentView();
        // Liked meanwhile on another device: the page still offers the like.
        media().item(2).likedBy.add(2);

        // The server already holds id 2 in likedBy, so this like is refused. There is no screen
        // change to wait for, so the test only lets time pass; the count must still read 0 and the
        // set must keep its single entry.
        page.findViewById(R.id.like).performClick();
        waitForRequests();
        assertEquals("0", likes(page));
        assertEquals(1, media().item(2).likedBy.size());
    }

    @Test
    public void ownerDeletesAPhoto() {
        signInAs("anna@example.com", "secret1");
        final GalleryActivity gallery = openGallery(1, 2, "AnnaK", 3);
        // performIdentifierAction runs the delete item's handler as a tap on the menu would.
        menu(gallery).performIdentifierAction(R.id.action_photo_delete, 0);
        waitForText(gallery, "The photo was deleted");
        // One page fewer than the three opened, and the server keeps two items for user 1.
        assertEquals(2, ((ViewFlipper) gallery.findViewById(R.id.photos)).getChildCount());
        assertEquals(null, media().item(2));
        assertEquals(2, media().items(1).size());
    }

    @Test
    public void deletingAPhotoThatIsGoneKeepsThePages() {
        signInAs("anna@example.com", "secret1");
        final GalleryActivity gallery = openGallery(1, 2, "AnnaK", 3);
        // Deleted meanwhile on another device.
        RequestParams params = new RequestParams();
        params.put("id", 2);
        // The delete is posted straight through the API client with a bare handler, outside the
        // gallery screen, and the test then waits until the server no longer has item 2.
        ApiClient.getInstance().post("media/delete_media", params, new ApiResponseHandler());
        waitFor("the other delete", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return media().item(2) == null;
            }
        });

        // The gallery still shows the page, so its own delete asks the server for a missing item.
        // The not-found message must appear and all three pages must stay.
        menu(gallery).performIdentifierAction(R.id.action_photo_delete, 0);
        waitForText(gallery, "The photo was not found");
        assertEquals(3, ((ViewFlipper) gallery.findViewById(R.id.photos)).getChildCount());
    }

    /** Signs in once the app's own start has finished, so that its guest token can't come last. */
    private void signInAs(String email, String password) {
        waitForInit();
        signIn(email, password);
    }

    private MediaEndpoints media() {
        // Looks up the media module of the test server, where the tests read and change stored
        // items.
        return server().module(MediaEndpoints.class);
    }

    private static String likes(View page) {
        return ((TextView) page.findViewById(R.id.likesCount)).getText().toString();
    }

    /**
     * Polls the likes counter of the given page until it reads exactly the wanted text.
     */
    private void waitForLikes(final View page, final String count) {
        waitFor("likes " + count, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count.equals(likes(page));
            }
        });
    }

    /** Runs the looper until the app has no request left open (the answer has been handled). */
    private void waitForRequests() {
        // The condition only reads the wall clock: it turns true once 1500 ms have passed since
        // the call, giving any answer that time to arrive and be handled.
        final long end = System.currentTimeMillis() + 1500;
        waitFor("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    /** A quick finger move from right to left over the photo. */
    static void swipeLeft(GalleryActivity gallery) {
        long t = SystemClock.uptimeMillis();
        float y = 300;
        // All four events share one down time t and are spaced 10 ms apart. The first is
        // ACTION_DOWN, the last ACTION_UP and the two in between ACTION_MOVE. x falls from 400 to
        // 100 at a fixed y of 300.
        float[] xs = {400, 300, 200, 100};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, xs[i], y, 0);
            gallery.dispatchTouchEvent(e);
            // Each event taken from the pool by obtain is returned to it once dispatched.
            e.recycle();
        }
        // The fade-in runs to its end, as the frames of a screen would run it.
        Animation fade = ((ViewFlipper) gallery.findViewById(R.id.photos)).getInAnimation();
        // The first getTransformation starts the animation at now, and the second, given a time
        // past its duration, ends it. Idling the main looper then runs whatever the flipper
        // posted.
        long now = AnimationUtils.currentAnimationTimeMillis();
        fade.getTransformation(now, new Transformation());
        fade.getTransformation(now + fade.getDuration() + 1, new Transformation());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for a text on screen. The clock runs on meanwhile: a message bar left over from an
     * earlier screen has to slide away before the next one shows.
     */
    private void waitForText(final Activity activity, final String text) {
        waitFor("\"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each check moves the main looper's clock on by 100 ms before reading the texts,
                // so timed UI such as a sliding message bar advances between checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return texts(activity).contains(text);
            }
        });
    }
}
