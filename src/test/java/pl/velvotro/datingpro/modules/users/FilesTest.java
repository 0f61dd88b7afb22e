/*
 * Robolectric tests of the file-sharing screens: UploadsActivity with an incoming and an outgoing
 * tab of UploadsFragment, and OpenFileDialog, which browses local folders and uploads a picked
 * file to another user. Each test seeds or adjusts the stub server, signs in, then waits through
 * uploadsList until a tab's RecyclerView shows the expected number of rows, counting the cards and
 * one footer row. Playback, dialogs and toasts run on Robolectric shadows: ShadowMediaPlayer
 * answers only for data sources registered in advance, and a custom ProgressDialog shadow keeps
 * the progress dialogs from building their content. Uploads made by a test land in the server's
 * FileUploadsEndpoints list and store, which later assertions read directly.
 */
package pl.velvotro.datingpro.modules.users;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pl.velvotro.datingpro.R;
import pl.velvotro.testing.AppTest;
import stubserver.modules.FileUploadsEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow is registered for every test in this class.
 */
@Config(shadows = FilesTest.ProgressDialogWithoutSpinner.class)
public class FilesTest extends AppTest {

    /**
     * The platform's spinner (ProgressBar) does not inflate under Robolectric here, so the upload
     * and download progress dialogs show without their content.
     */
    @Implements(ProgressDialog.class)
    public static class ProgressDialogWithoutSpinner extends ShadowProgressDialog {
        /**
         * The empty body replaces ProgressDialog's own onCreate, so none of the dialog's content
         * is built.
         */
        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
        }
    }

    @Test
    public void incomingFilesPlayOpenPreviewAndDownload() throws IOException {
        signIn("anna@example.com", "secret1");
        UploadsActivity activity = show(UploadsActivity.class, null);
        // Four rows: three cards and the footer. The outgoing tab's single row is the footer
        // alone, whose parent carries "No files yet".
        RecyclerView incoming = uploadsList(activity, false, 4);
        assertEquals("[beach.jpg, holiday.avi, song.mp3]", fileNames(incoming).toString());
        assertTrue(texts(incoming.getChildAt(0)).contains("TomB"));
        RecyclerView outgoing = uploadsList(activity, true, 1);
        assertTrue(texts((View) outgoing.getParent()).contains("No files yet"));

        // Audio: the player streams the file's address.
        View song = incoming.getChildAt(2);
        // ShadowMediaPlayer only accepts a data source that has media info registered: here a
        // duration of 1000 ms and no preparation delay, keyed by the file's server address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server().store().url("uploads/file-uploads/1/song.mp3")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        song.findViewById(R.id.playBtn).performClick();
        // The stop button showing in place of play is the sign that playback started.
        assertEquals(View.VISIBLE, song.findViewById(R.id.stopBtn).getVisibility());
        song.findViewById(R.id.stopBtn).performClick();
        assertEquals(View.VISIBLE, song.findViewById(R.id.playBtn).getVisibility());

        // Video: handed to a player app.
        incoming.getChildAt(1).findViewById(R.id.playVideoBtn).performClick();
        // The video intent is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent video = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("video/*", video.getType());

        // Image: the thumbnail opens a preview of the picture.
        incoming.getChildAt(0).findViewById(R.id.imagePreview).performClick();
        final Dialog preview = ShadowDialog.getLatestDialog();
        // The picture loads asynchronously; the wait ends once any ImageView in the preview holds
        // a BitmapDrawable.
        waitFor("preview picture", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ImageView image : findAll(preview.getWindow().getDecorView(), ImageView.class)) {
                    if (image.getDrawable() instanceof BitmapDrawable) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Download into the public Downloads folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        song.findViewById(R.id.downloadBtn).performClick();
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "song.mp3");
        waitFor("download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.valueOf turns a missing toast into "null", so the wait keeps polling
                // until a toast starts with the saved-file text.
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("File saved to");
            }
        });
        // The saved file must hold exactly the bytes the stub server serves for song.mp3.
        assertEquals("ID3 song", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void aFileSentFromTheDialogReachesTheReceiver() throws IOException {
        signIn("anna@example.com", "secret1");
        // Storage is marked mounted and two files are written into Downloads: one the dialog
        // accepts and one it refuses.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        write(new File(downloads, "photo.png"), "PNG bytes");
        write(new File(downloads, "setup.exe"), "MZ");
        UploadsActivity host = show(UploadsActivity.class, null);

        // As the profile's "send file" menu item does, for user 2.
        final OpenFileDialog dialog = new OpenFileDialog(host, host, 2);
        // The dialog fetches the allowed extensions from the server, and files can only be judged
        // once they are set.
        waitFor("file_uploads/getConfig", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.allowedExtensions != null;
            }
        });
        ListView files = find(dialog.dialog.getWindow().getDecorView(), ListView.class);
        // Item 3 of the root list is Download, which the click opens.
        assertEquals("[Gallery, Music, Pictures, Download, Movies, DCIM]", entries(files).toString());
        files.performItemClick(null, 3, 3);
        assertEquals("[photo.png, setup.exe]", entries(files).toString());

        // setup.exe is refused: a toast appears and the server still has only its three seeded
        // uploads.
        files.performItemClick(null, 1, 1);
        assertEquals("This file type is not allowed", ShadowToast.getTextOfLatestToast());
        assertEquals(3, server().module(FileUploadsEndpoints.class).uploads().size());

        files.performItemClick(null, 0, 0);
        // Two toasts by now: the earlier refusal and the send confirmation.
        waitFor("file_uploads/upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() == 2;
            }
        });
        assertEquals("The file has been sent", ShadowToast.getTextOfLatestToast());
        assertTrue(!dialog.dialog.isShowing());
        // Index 3 is the fourth upload, the one just sent; sender 1 is the signed-in account.
        FileUploadsEndpoints.Upload sent = server().module(FileUploadsEndpoints.class).uploads().get(3);
        assertEquals(1, sent.senderId);
        assertEquals(2, sent.userId);
        assertEquals("PNG bytes", new String(server().store().file(sent.path).bytes, "UTF-8"));

        // A fresh screen shows the new file in the outgoing tab, two rows with the footer, named
        // with the receiver TomB.
        RecyclerView outgoing = uploadsList(show(UploadsActivity.class, null), true, 2);
        assertEquals("[photo.png]", fileNames(outgoing).toString());
        assertTrue(texts(outgoing.getChildAt(0)).contains("TomB"));

        // Signed in as the receiver, the same file appears as incoming, with the sender's name
        // AnnaK.
        signIn("tom@example.com", "secret2");
        RecyclerView incoming = uploadsList(show(UploadsActivity.class, null), false, 2);
        assertEquals("[photo.png]", fileNames(incoming).toString());
        assertTrue(texts(incoming.getChildAt(0)).contains("AnnaK"));
    }

    @Test
    public void theNextPageFollowsTheFirstAndTheScreenReleasesItsPlayer() throws Exception {
        // With two uploads per page, the first page shows two cards plus the footer, three rows;
        // the More click loads the third file and hides the button.
        server().module(FileUploadsEndpoints.class).pageSize = 2;
        signIn("anna@example.com", "secret1");
        // The controller is kept so the screen can be destroyed at the end.
        ActivityController<UploadsActivity> screen = Robolectric.buildActivity(UploadsActivity.class).setup();
        RecyclerView incoming = uploadsList(screen.get(), false, 3);
        assertEquals("[beach.jpg, holiday.avi]", fileNames(incoming).toString());

        View more = incoming.getChildAt(2).findViewById(R.id.btMore);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        incoming = uploadsList(screen.get(), false, 4);
        assertEquals("[beach.jpg, holiday.avi, song.mp3]", fileNames(incoming).toString());
        assertEquals(View.GONE, incoming.getChildAt(3).findViewById(R.id.btMore).getVisibility());

        // A song whose address can't be set is not played.
        View song = incoming.getChildAt(2);
        // Registering an exception makes the shadow player's setDataSource throw it, so the play
        // button must stay in place.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server().store().url("uploads/file-uploads/1/song.mp3")), new IOException("unreachable"));
        song.findViewById(R.id.playBtn).performClick();
        assertEquals(View.VISIBLE, song.findViewById(R.id.playBtn).getVisibility());

        // The player is a private field of the tab fragment, read by reflection; after destroy its
        // shadow must be in the END state, meaning it was released.
        Fragment tab = screen.get().getSupportFragmentManager().getFragments().get(0);
        Field player = UploadsFragment.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        screen.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) player.get(tab)).getState());
    }

    /** The list of the incoming or outgoing tab, once it shows this many rows (cards and the footer). */
    private RecyclerView uploadsList(UploadsActivity activity, final boolean outgoing, final int rows) {
        final UploadsActivity a = activity;
        // A one-element array lets the anonymous callable hand the found list back out.
        final RecyclerView[] list = new RecyclerView[1];
        waitFor((outgoing ? "outgoing" : "incoming") + " files", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Fragment> fragments = a.getSupportFragmentManager().getFragments();
                // getFragments may give null, which is treated as no fragments.
                for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
                    // The "type" argument is true for the outgoing tab. The fragment's view must
                    // exist, and if several fragments match, the last one wins.
                    if (f instanceof UploadsFragment && f.getArguments().getBoolean("type") == outgoing && f.getView() != null) {
                        list[0] = (RecyclerView) f.getView().findViewById(R.id.uploads_list);
                    }
                }
                if (list[0] == null) {
                    return false;
                }
                // RecyclerView creates child views only during layout. A fixed 480 by 4000 pixel
                // frame gives room for every row, so getChildCount counts all rows that have
                // loaded.
                list[0].measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
                list[0].layout(0, 0, 480, 4000);
                return list[0].getChildCount() == rows;
            }
        });
        return list[0];
    }

    private static List<String> fileNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // Rows without a file name view, such as the footer, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tvFileName);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static List<String> entries(ListView list) {
        List<String> names = new ArrayList<>();
        // Each row's view is built afresh from the adapter, which works only while the rows are
        // TextViews.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return names;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        List<T> found = findAll(view, type);
        // The first match in depth-first order, the view itself before its children; null when
        // none matches.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The view is tested before its children, so results come in pre-order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void write(File file, String text) throws IOException {
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
