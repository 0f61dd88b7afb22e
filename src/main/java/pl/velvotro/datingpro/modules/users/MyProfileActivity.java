/*
 * Shows the signed-in user's own profile by reusing ProfileActivity with the auth user's id and
 * hiding several actions from the inherited menu. It adds two image flows: changeAvatarDialog and
 * uploadPhoto each offer a gallery pick or a camera photo, and each option starts an activity
 * under its own request code. onActivityResult decodes the returned image and passes it either to
 * onAvatarSelect, which saves it as the user's icon, or to onPhotoSelect, which hands it to the
 * media module through reflection. The camera file path is kept in pictureImagePath between
 * starting the camera and reading its result.
 */
package pl.velvotro.datingpro.modules.users;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.velvotro.application.Base;
import pl.velvotro.application.dialog.ImageFragment;
import pl.velvotro.application.handlers.GeneralResponseHandler;
import pl.velvotro.application.models.Language;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users.models.User;

public class MyProfileActivity extends ProfileActivity {

    /**
     * Returned by isBackNavigation; false for this screen.
     */
    private static final boolean isBackNavigation = false;
    /**
     * Request codes tell the four image flows apart in onActivityResult.
     */
    private static final int AVATAR_TAKE_PHOTO = 1;
    private static final int AVATAR_CHOOSE_FILE = 2;
    private static final int PHOTO_TAKE_PHOTO = 3;
    private static final int PHOTO_CHOOSE_FILE = 4;
    /**
     * Loaded in onCreate only when checkUserLogin(true) passes; the avatar methods read it without
     * a null check, so they expect that login check to have succeeded.
     */
    private User user;
    /**
     * Absolute path of the file the camera is asked to write. It is set each time a camera intent
     * starts and read in onActivityResult, and it is never cleared, so a camera result reads the
     * path stored last.
     */
    private String pictureImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Check if is login
        if (checkUserLogin(true)) {

            //Parse current user
            user = AuthUser.getInstance().load();
        }
    }


    @Override
    public boolean isBackNavigation() {
        return isBackNavigation;
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_profile;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Calls the parent first so the inherited items exist, then hides thirteen of them; the
     * parent's result is ignored and true is always returned, so the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //Call parent
        super.onPrepareOptionsMenu(menu);

        //Hide this options
        menu.findItem(R.id.action_im_chat).setVisible(false);
        menu.findItem(R.id.action_friend_request).setVisible(false);
        menu.findItem(R.id.action_friend_accept).setVisible(false);
        menu.findItem(R.id.action_friend_decline).setVisible(false);
        menu.findItem(R.id.action_friend_delete).setVisible(false);
        menu.findItem(R.id.action_request_delete).setVisible(false);
        menu.findItem(R.id.action_spam_mark).setVisible(false);
        menu.findItem(R.id.action_video_chat).setVisible(false);
        menu.findItem(R.id.action_send_kiss).setVisible(false);
        menu.findItem(R.id.action_send_gift).setVisible(false);
        menu.findItem(R.id.action_send_file).setVisible(false);
        menu.findItem(R.id.action_add_to_blacklist).setVisible(false);
        menu.findItem(R.id.action_remove_from_blacklist).setVisible(false);

        return true;
    }

    /**
     * Supplies the auth user's id to the inherited profile loading, so this screen shows the
     * signed-in user.
     */
    @Override
    protected int getProfileUserId() {
        return AuthUser.getInstance().load().getId();
    }

    /**
     * isAvatar tells the dialog whether the user already has a logo. Positions map to 0 gallery
     * pick, 1 camera capture and 2 EditPhotoActivity; any other position does nothing.
     */
    public void changeAvatarDialog() {

        //Check if user has avatar
        Boolean isAvatar = false;

        if (user.getIsLogo()) {
            isAvatar = true;
        }

        //Open dialog
        final ImageFragment imageFragment = ImageFragment.newInstance(isAvatar, new ImageFragment.OnSelectListener() {
            @Override
            public void onSelect(Integer position) {

                switch (position) {
                    case 0: {
                        //Upload
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        // The chooser title comes from the select_file entry of the language map.
                        startActivityForResult(Intent.createChooser(intent, (CharSequence) Language.getInstance().get().get("select_file")), AVATAR_CHOOSE_FILE);
                    }
                    break;

                    case 1: {
                        //Take new photo
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                        String imageFileName = "photo" + timeStamp + ".jpg";
                        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        // The full path is saved before the camera starts because the result is
                        // later read from this file, not from the returned intent.
                        pictureImagePath = storageDir.getAbsolutePath() + "/" + imageFileName;
                        Log.d("pictureImagePath", "pictureImagePath = " + pictureImagePath);
                        File file = new File(pictureImagePath);
                        Uri outputFileUri = Uri.fromFile(file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        startActivityForResult(intent, AVATAR_TAKE_PHOTO);
                    }
                    break;

                    case 2: {
                        //Edit
                        Base.getInstance().startModuleActivity("users", "EditPhotoActivity");
                    }
                    break;
                }
            }
        });

        imageFragment.show(getFragmentManager(), "image");
    }

    /**
     * A null bitmap is ignored without any message or progress change.
     */
    private void onAvatarSelect(final Bitmap bm) {
        if (bm != null) {

            //Progress
            showProgress(true);

            //Assign new upload
            user.getIcon().setUpload(bm);

            //Save user
            user.save(new UsersResponseHandler() {

                // After a successful save the profile data is reloaded. A 100 by 100 thumbnail is
                // stored in the static Settings.mUserLogoBitmap and shown in userLogo, and isLogo
                // is set so the next avatar dialog knows a logo exists.
                @Override
                public void onSuccess() {

                    //Fetch data
                    populateData(user.getId());

                    //Set user avatar
                    Settings.mUserLogoBitmap = ThumbnailUtils.extractThumbnail(bm, 100, 100);
                    userLogo.setImageBitmap(Settings.mUserLogoBitmap);

                    //Mark have logo
                    user.setIsLogo(true);

                    //Log
                    try {
                        // An analytics failure is only printed, so hiding the progress and the
                        // success message still happen.
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Event")
                                .setAction("Avatar uploaded")
                                .build());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    //Progress status
                    showProgress(false);

                    //Notify
                    showMessage(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                }

                // The save failed, so progress is hidden and the server messages are shown; the
                // logo fields set in onSuccess are left untouched.
                @Override
                public void onFailure(String[] messages) {

                    //Progress status
                    showProgress(false);

                    //Notify user
                    showMessages(messages);
                }
            });
        }
    }

    /**
     * Same choice dialog without the avatar flag and without an edit option; results return under
     * the PHOTO_ request codes.
     */
    public void uploadPhoto() {

        //Loading fragment
        final ImageFragment imageFragment = ImageFragment.newInstance(new ImageFragment.OnSelectListener() {
            @Override
            public void onSelect(Integer position) {

                Intent intent;
                String timeStamp;
                String imageFileName;
                File storageDir;
                File file;
                Uri outputFileUri;

                switch (position) {
                    case 0:
                        //Upload
                        intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        startActivityForResult(Intent.createChooser(intent, (CharSequence) Language.getInstance().get().get("select_file")), PHOTO_CHOOSE_FILE);
                        break;

                    case 1:
                        //Take new photo
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        imageFileName = "photo" + timeStamp + ".jpg";
                        storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        pictureImagePath = storageDir.getAbsolutePath() + "/" + imageFileName;
                        file = new File(pictureImagePath);
                        outputFileUri = Uri.fromFile(file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        startActivityForResult(intent, PHOTO_TAKE_PHOTO);

                        break;
                }
            }
        });

        imageFragment.show(getFragmentManager(), "image");
    }

    /**
     * The media class and its uploadImage(Bitmap, GeneralResponseHandler) method are looked up by
     * name at run time; invoking with a null receiver requires uploadImage to be static.
     */
    private void onPhotoSelect(final Bitmap bm) {
        if (bm != null) {

            //Progress
            showProgress(true);

            try {

                //Upload image in media module
                final Class<?> mediaClass = Class.forName("pl.velvotro.datingpro.modules.media.models.Media");
                final Method uploadImage = mediaClass.getDeclaredMethod("uploadImage", Bitmap.class, GeneralResponseHandler.class);
                uploadImage.invoke(null, bm, new GeneralResponseHandler() {

                    // On success the adapter item at position 2 is redrawn so the new photo can
                    // appear.
                    @Override
                    public void onSuccess(String[] messaging) {

                        //Progress status
                        showProgress(false);

                        //Refresh photos item
                        adapter.notifyItemChanged(2);

                        //Notify
                        showMessage(LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                    }

                    @Override
                    public void onFailure(String[] messages) {

                        //Progress status
                        showProgress(false);

                        //Notify user
                        showMessages(messages);
                    }
                });

            } catch (ClassNotFoundException e) {

                // Each reflection failure hides the progress indicator, because the handler that
                // would normally do so is never reached, and only logs a fixed line; the user gets
                // no message.
                showProgress(false);

                //Have no media class access
                Log.e("APP", "No media class");

            } catch (NoSuchMethodException e) {

                showProgress(false);

                //no method ini
                Log.e("APP", "No media getStatus");

            } catch (IllegalAccessException e) {

                showProgress(false);

                //have no access to method
                Log.e("APP", "No media class access");

            } catch (InvocationTargetException e) {

                // Raised when uploadImage itself throws; the wrapped cause is not logged, only the
                // fixed text.
                showProgress(false);

                //have no access to method
                Log.e("APP", "No media class target");
            }
        }
    }

    /**
     * Dispatches on the request code. Camera results are decoded from pictureImagePath. Gallery
     * results need RESULT_OK and a non-null intent, are decoded from the content URI and are then
     * re-oriented by Base.getOrientedBitmap. Any exception while decoding is swallowed, so nothing
     * is uploaded and no message appears.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Bitmap bm;

        switch (requestCode) {

            case AVATAR_TAKE_PHOTO:
                // The camera branches depend on a stored path rather than on the returned intent,
                // which carries no image when EXTRA_OUTPUT is used.
                if (pictureImagePath != null) {
                    bm = Base.getBitmapFromFile(pictureImagePath);
                    onAvatarSelect(bm);
                }
                break;

            case AVATAR_CHOOSE_FILE:
                if (resultCode == RESULT_OK && null != data) {
                    Uri imageUri = data.getData();
                    try {

                        bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        bm = Base.getOrientedBitmap(bm, imageUri);
                        onAvatarSelect(bm);
                    } catch (Exception e) {
                    }
                }

                break;

            case PHOTO_TAKE_PHOTO:
                if (pictureImagePath != null) {
                    bm = Base.getBitmapFromFile(pictureImagePath);
                    onPhotoSelect(bm);
                }
                break;

            case PHOTO_CHOOSE_FILE:
                if (resultCode == RESULT_OK && null != data) {
                    Uri imageUri = data.getData();
                    try {

                        bm = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                        bm = Base.getOrientedBitmap(bm, imageUri);
                        onPhotoSelect(bm);

                    } catch (Exception e) {
                    }
                }
                break;
        }
    }

    /**
     * Left empty, so the inherited profile title never replaces the title set in setLangs.
     */
    @Override
    public void setProfileTitle(String title){

    }
    /**
     * The title uses page_my_profile, with the bundled title_activity_my_profile string as the
     * fallback value.
     */
    @Override
    protected LanguagePages setLangs(final boolean create) {

        //Set titles
        final LanguagePages languagePages = super.setLangs(create);

        //Set page title
        getSupportActionBar().setTitle(languagePages.get("page_my_profile", getString(R.string.title_activity_my_profile)));

        //Return results
        return languagePages;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

}
