/*
 * Robolectric tests of the signed-in user's own profile: changing the avatar from the gallery and
 * from the camera, and the activation that makes a profile visible in search, where the payment
 * state, a missing photo and a photo under moderation each lead to a different result.
 * openMyProfile signs in, grants camera and storage access and waits until the profile list shows
 * the nickname. Each test sets the Account fields on the stub server before the screen opens, and
 * later checks the same objects after the screen acts. MediaProvider, registered under the media
 * store's authority, receives the camera intent's scan call and keeps the file path the camera is
 * meant to write.
 */
package pl.velvotro.datingpro.modules.users;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.modules.services.PaymentActivity;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.testing.AppTest;
import stubserver.Account;
import stubserver.modules.ProfilesEndpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyProfileTest extends AppTest {

    /** Signs in as Anna once the app's own start is over; her profile opens with the camera and gallery allowed. */
    private MyProfileActivity openMyProfile() {
        Screens.clearSnackbars();
        waitForInit();
        signIn("anna@example.com", "secret1");
        // Permissions are granted before the screen opens, so avatar actions reach the picker and
        // camera intents.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        final MyProfileActivity me = show(MyProfileActivity.class, null);
        waitFor("own profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Rows load from the server; the nickname appearing in the list marks the profile
                // as shown.
                return rows(me).contains("AnnaK");
            }
        });
        return me;
    }

    private static List<String> rows(Activity activity) {
        return texts(Screens.list(activity, R.id.rvProfile));
    }

    /** The items of the dialog shown last. */
    private static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        // Each item is turned into text with String.valueOf, so the caller compares a list's
        // string form such as "[Photo]".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    private static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 300 by 300 RGB image encoded as JPEG serves as the picked photo; the avatar check
        // below expects a width of 100, so the app scales it down.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * The platform's media provider, which the host here lacks: starting a camera intent asks it to scan
     * the file that the intent names. It keeps that path, where the camera then writes its photo.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Path passed to the most recent call; stays null until the camera intent is started.
         */
        String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The argument holds the path of the file to scan, which the test later fills with the
            // photo.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the platform the provider loaded; the remaining operations
            // below do nothing.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void avatarFromTheGalleryIsSavedAndShownInTheDrawer() throws IOException {
        final MyProfileActivity me = openMyProfile();
        me.findViewById(R.id.user_logo).performClick();
        shadowOf(me.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Choose from the gallery, Take a photo, Edit the photo]", items(dialog).toString());

        // Item 0 is the gallery, which opens a chooser for a result.
        shadowOf(dialog).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(me).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());

        final byte[] photo = jpeg();
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver's shadow serves the photo bytes for this address, as a gallery
        // would.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
        // Delivering the chooser's result with the image address starts the upload.
        shadowOf(me).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        final Account anna = server().store().byId(1);
        waitFor("the saved avatar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(me).contains("Your photo was saved");
            }
        });
        // Although a JPEG was picked, the server stores a PNG named after the account id and a
        // counter.
        assertEquals("logo-1.png", anna.logo);
        assertEquals("image/png", server().store().file("uploads/user-logo/1/logo-1.png").contentType);
        assertEquals(100, Settings.mUserLogoBitmap.getWidth());
        // The drawer's avatar view must show the very bitmap kept in Settings, not a copy.
        assertSame(Settings.mUserLogoBitmap, ((BitmapDrawable) BaseActivity.userLogo.getDrawable()).getBitmap());

        // The provider must be registered before the camera click, since starting that intent
        // calls it.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        me.findViewById(R.id.user_logo).performClick();
        shadowOf(me.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = shadowOf(me).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo is written to the path the provider received before the result arrives; the
        // camera's result carries no data, so the file is what gets read.
        Files.write(new File(media.scanned).toPath(), photo);
        shadowOf(me).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor("the camera's avatar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The second upload is stored as logo-2.png.
                return "logo-2.png".equals(anna.logo);
            }
        });
    }

    @Test
    public void paidActivationMakesTheProfileVisibleInSearch() {
        // Account 1 starts inactive with its activation already paid on the server.
        server().store().byId(1).active = false;
        server().module(ProfilesEndpoints.class).activationPaid.add(1);
        final MyProfileActivity me = openMyProfile();
        assertTrue(rows(me).contains("Activate my profile"));

        me.findViewById(R.id.activate_user).performClick();
        waitFor("activation", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(me).contains("Your profile is now visible in search");
            }
        });
        assertTrue(server().store().byId(1).active);
        // The signed-in user's local state must follow the server's.
        assertTrue(AuthUser.getInstance().getActivity());
        // The card bound again (its photo loaded, or scrolled back into view) keeps the button hidden.
        Screens.list(me, R.id.rvProfile).getAdapter().notifyDataSetChanged();
        assertEquals(View.GONE, Screens.list(me, R.id.rvProfile).findViewById(R.id.activate_user).getVisibility());
    }

    @Test
    public void unpaidActivationLeadsToThePaymentOfTheService() {
        // Without a paid activation, the click leads to payment of the activation service, and
        // neither the server nor the local user changes.
        server().store().byId(1).active = false;
        final MyProfileActivity me = openMyProfile();

        me.findViewById(R.id.activate_user).performClick();
        assertEquals("user_activate_in_search", started(PaymentActivity.class).getIntent().getStringExtra("service_gid"));
        assertFalse(server().store().byId(1).active);
        assertFalse(AuthUser.getInstance().getActivity());
    }

    @Test
    public void activationWithoutAPhotoOffersToAddOne() {
        Account anna = server().store().byId(1);
        anna.active = false;
        // An empty logo means the account has no photo.
        anna.logo = "";
        final MyProfileActivity me = openMyProfile();

        me.findViewById(R.id.activate_user).performClick();
        shadowOf(me.getMainLooper()).idle();
        // The dialog lists what must be filled in before activation; its only item leads to the
        // avatar dialog.
        assertTrue(texts(me).contains("Upload a photo of yourself"));
        AlertDialog fill = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Photo]", items(fill).toString());

        shadowOf(fill).clickOnItem(0);
        shadowOf(me.getMainLooper()).idle();
        AlertDialog avatar = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog must open, offering the gallery and the camera but no editing, as there is
        // no photo yet.
        assertNotEquals(fill, avatar);
        assertEquals("[Choose from the gallery, Take a photo]", items(avatar).toString());
        assertFalse(anna.active);
    }

    @Test
    public void activationWaitsForThePhotosApproval() {
        Account anna = server().store().byId(1);
        anna.active = false;
        anna.logo = "";
        // A photo waiting for moderation, with no approved logo, makes the screen show the waiting
        // message once on opening.
        anna.logoModeration = "anna-new.jpg";
        final MyProfileActivity me = openMyProfile();
        final String waiting = "Your photo is waiting for approval";
        assertEquals(1, Collections.frequency(texts(me), waiting));

        me.findViewById(R.id.activate_user).performClick();
        // The server's answer to the click shows the message a second time; the profile stays
        // inactive and the button stays visible.
        waitFor("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(texts(me), waiting) == 2;
            }
        });
        assertFalse(anna.active);
        assertEquals(View.VISIBLE, me.findViewById(R.id.activate_user).getVisibility());
    }
}
