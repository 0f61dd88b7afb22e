/*
 * Tests the full-size media viewer for gallery images, audio, video and embedded frames. viewer
 * builds the intent with the media type, address and name, plus the gallery extras (is_gallery,
 * user 2, media 5, a user name) that most tests start from or change. Audio tests register a
 * duration and preparation delay with ShadowMediaPlayer for the address before the screen opens.
 * One test follows a tap on a gallery photo into the viewer and back to the gallery.
 */
package pl.velvotro.datingpro.modules.media;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.Callable;

import pl.velvotro.testing.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewImageTest extends AppTest {

    /**
     * The embed test passes iframe markup rather than an address as image_url.
     */
    private Intent viewer(String type, String url, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImageActivity.class);
        intent.putExtra("media_type", type);
        intent.putExtra("image_url", url);
        intent.putExtra("media_name", name);
        intent.putExtra("is_gallery", true);
        intent.putExtra("user_id", 2);
        intent.putExtra("media_id", 5);
        intent.putExtra("user_name", "TomB");
        return intent;
    }

    @Test
    public void aTapOnAGalleryPhotoShowsItFullSizeAndBackReturnsToIt() {
        waitForInit();
        signIn("tom@example.com", "secret2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class);
        intent.putExtra("user_id", 1);
        intent.putExtra("media_id", 2);
        intent.putExtra("user_name", "AnnaK");
        final GalleryActivity gallery = show(GalleryActivity.class, intent);
        final View photos = gallery.findViewById(R.id.photos);
        waitFor("the photos", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((android.widget.ViewFlipper) photos).getChildCount() == 3;
            }
        });

        // The tap point is in window coordinates: half the flipper's width across and a third of
        // its height down from its top-left corner.
        int[] at = new int[2];
        photos.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + photos.getWidth() / 2, at[1] + photos.getHeight() / 3, 0);
        // A down and an up at the same spot 50 ms apart, with no move in between, make a tap
        // rather than a swipe.
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + photos.getWidth() / 2, at[1] + photos.getHeight() / 3, 0);
        gallery.dispatchTouchEvent(down);
        gallery.dispatchTouchEvent(up);

        // The tap must have started the viewer, and with the gallery_image type.
        ViewImageActivity viewer = started(ViewImageActivity.class);
        assertEquals("gallery_image", viewer.getIntent().getStringExtra("media_type"));
        final ImageView image = (ImageView) viewer.findViewById(R.id.touchImageView);
        waitFor("the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        // The drawable's intrinsic size is checked rather than the view's size, which depends on
        // layout.
        assertEquals(300, image.getDrawable().getIntrinsicWidth());
        assertEquals(400, image.getDrawable().getIntrinsicHeight());

        // Back from the viewer starts the gallery again at media id 2 with the owner's name.
        viewer.onBackPressed();
        Intent back = shadowOf(viewer).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("media_id", 0));
        assertEquals("AnnaK", back.getStringExtra("user_name"));
    }

    @Test
    public void aGalleryViewWithoutItsOwnerShowsNothing() {
        waitForInit();
        Intent intent = viewer("gallery_image", server().siteUrl() + "uploads/gallery_image/1/1.png", null);
        // Without user_name the viewer loads no image and leaves the progress indicator gone.
        intent.removeExtra("user_name");
        ViewImageActivity viewer = show(ViewImageActivity.class, intent);

        assertNull(((ImageView) viewer.findViewById(R.id.touchImageView)).getDrawable());
        assertEquals(View.GONE, viewer.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void audioPlaysAndPauses() {
        waitForInit();
        String url = server().siteUrl() + "uploads/gallery_audio/2/evening-song.mp3";
        // MediaInfo(60000, 0) describes a 60 second track that prepares with no delay, so the
        // player is ready as soon as the screen shows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ViewImageActivity viewer = show(ViewImageActivity.class, viewer("gallery_audio", url, "Evening song"));
        Button play = (Button) viewer.findViewById(R.id.btPlay);
        Button pause = (Button) viewer.findViewById(R.id.btPause);

        assertEquals(View.VISIBLE, viewer.findViewById(R.id.lvAudio).getVisibility());
        assertEquals("Evening song", ((TextView) viewer.findViewById(R.id.txName)).getText().toString());
        // Playback starts on open, so pause is shown and play hidden. Each click swaps the two
        // buttons.
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());

        pause.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("Play", play.getText().toString());
        play.performClick();
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("Pause", pause.getText().toString());
    }

    @Test
    public void slowAudioLoadsWithoutHoldingTheScreen() {
        waitForInit();
        String url = server().siteUrl() + "uploads/gallery_audio/2/evening-song.mp3";
        // Here preparation takes 5000 ms. The screen must come up in less than that with pause
        // still hidden, and pause shows only after the looper's clock moves on 5000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 5000));
        long start = SystemClock.uptimeMillis();
        ViewImageActivity viewer = show(ViewImageActivity.class, viewer("gallery_audio", url, "Evening song"));

        assertTrue(SystemClock.uptimeMillis() - start < 5000);
        assertEquals(View.GONE, viewer.findViewById(R.id.btPause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.btPause).getVisibility());
    }

    @Test
    public void videoStreamsFromItsAddress() {
        waitForInit();
        String url = server().siteUrl() + "uploads/gallery_video/2/clip.mp4";
        ViewImageActivity viewer = show(ViewImageActivity.class, viewer("gallery_video", url, "Clip"));

        assertEquals(View.VISIBLE, viewer.findViewById(R.id.lvVideo).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.lvImage).getVisibility());
        // The video view must be given the address unchanged.
        assertEquals(url, shadowOf((VideoView) viewer.findViewById(R.id.videoView)).getVideoURIString());
    }

    @Test
    public void embeddedVideoLoadsItsFrameOverHttp() {
        waitForInit();
        // host is the site address without its scheme and is used to build a protocol-relative
        // iframe src. The page loaded into the web view must carry that src with http: in front.
        String host = server().siteUrl().replace("http://", "");
        ViewImageActivity viewer = show(ViewImageActivity.class,
                viewer("gallery_embed", "<iframe src=\"//" + host + "embed/5\"></iframe>", ""));

        assertEquals(View.VISIBLE, viewer.findViewById(R.id.lvEmbed).getVisibility());
        String page = shadowOf((WebView) viewer.findViewById(R.id.wvEmbed)).getLastLoadData().data;
        assertTrue(page, page.contains("<iframe src=\"http://" + host + "embed/5\"></iframe>"));
    }
}
