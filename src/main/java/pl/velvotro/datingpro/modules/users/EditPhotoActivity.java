/*
 * Lets the signed-in user rotate, recrop or delete their avatar. On creation it asks the server
 * for the avatar's URL, then a background task downloads the bitmap into a crop view that is
 * locked to a square, records the image's pixel size and shows the action buttons. Each rotate
 * button asks the server to turn its stored copy first, and turns the on-screen view only after
 * the server reports success. Save then maps the crop box into the server's turned frame using the
 * recorded size, and posts it. Delete goes through a confirm dialog and a user save with a delete
 * flag; every success path refreshes the shared 100x100 logo thumbnail in Settings, queues a
 * message and navigates back.
 */
package pl.velvotro.datingpro.modules.users;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.modules.users.handlers.UsersResponseHandler;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users.models.User;

public class EditPhotoActivity extends BaseActivity {

    private CropImageView avatarImageView;
    private LinearLayout fabContainer;
    private User user;
    /**
     * Endpoint paths for the API client; rotateMethod is always followed by a signed angle string
     * such as "90" or "-90".
     */
    private String getAvatarImageMethod = "users/load_avatar";
    private String rotateMethod = "users/photoRotate/";
    private String recropMethod = "users/recropAvatar";
    /**
     * Pixel size of the downloaded bitmap. It is set only in onPostExecute when decoding succeeds;
     * until then both stay 0, and the 90, 180 and 270 cases of the save mapping subtract from
     * them.
     */
    private int imageWidth = 0, imageHeight = 0;
    int PIC_CROP = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded once here; deleteAvatar and saveImage change and save this same object.
        user = AuthUser.getInstance().load();

        avatarImageView = (CropImageView) findViewById(R.id.avatarImageView);
        // A fixed 1:1 ratio keeps the crop box square, which lets save send the crop width as the
        // height too.
        avatarImageView.setAspectRatio(1,1);
        avatarImageView.setFixedAspectRatio(true);

        RequestParams params = new RequestParams();
        // Empty params: the server identifies the user itself and replies with either an "errors"
        // list or a "data" map holding "image_url".
        ApiClient.getInstance().post(getAvatarImageMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                // Each error string is shown on its own. In that case nothing is downloaded and
                // the buttons are never revealed.
                if (response.containsKey("errors") && response.get("errors") instanceof ArrayList) {
                    ArrayList<String> myList = (ArrayList<String>) response.get("errors");
                    for (String message: myList) {
                        EditPhotoActivity.this.showMessage(message);
                    }
                } else {
                    Map<String, Object> data = (Map)response.get("data");
                    String imageUrl = (String) data.get("image_url");
                    // A missing URL skips the download, and the progress indicator is never
                    // started.
                    if (imageUrl != null) {
                        showProgress(true);
                        DownloadImageTaskForCrop downloadImageTask = new DownloadImageTaskForCrop(avatarImageView);
                        downloadImageTask.execute(imageUrl);
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                // Failures are handled entirely by the base handler.
                super.onFailure(response);
            }
        });

        // Made visible only in onPostExecute, so no button can be used before a download attempt
        // has finished.
        fabContainer = (LinearLayout) findViewById(R.id.fabContainer);

        FloatingActionButton fabRotateLeft = (FloatingActionButton) findViewById(R.id.fabRotateLeft);
        FloatingActionButton fabRotateRight = (FloatingActionButton) findViewById(R.id.fabRotateRight);
        FloatingActionButton fabSaveImage = (FloatingActionButton) findViewById(R.id.fabSaveImage);

        fabRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(true);

                RequestParams params = new RequestParams();
                // The server is sent "90" while the view turns -90. The view changes only in
                // onSuccess, so a failed request leaves both sides in their previous orientation.
                ApiClient.getInstance().post(rotateMethod + "90", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        avatarImageView.rotateImage(-90);
                        showProgress(false);
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        showProgress(false);
                    }
                });
            }
        });

        fabRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(true);

                RequestParams params = new RequestParams();
                // Mirror of the left button: the server gets "-90" and the view turns +90 after
                // success.
                ApiClient.getInstance().post(rotateMethod + "-90", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        avatarImageView.rotateImage(90);
                        showProgress(false);
                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        showProgress(false);
                    }
                });
            }
        });

        fabSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(true);

                Log.d("orientation", "degrees = " + avatarImageView.getRotatedDegrees());

                // The crop rect is in pixels of the unturned bitmap. Because the ratio is fixed,
                // height is taken equal to width instead of being read.
                int width = avatarImageView.getCropRect().width();
                int height = width;

                int x1 = 0;
                int y1 = 0;

                // Turns the crop origin, given in pixels of the unturned image, into an offset in
                // the turned image that the server holds. Example: with imageWidth 400, imageHeight
                // 300, rotation 90, crop left 50 and bottom 200, x1 = 300 - 200 = 100 and y1 = 50.
                // Any angle not listed uses the unrotated values.
                switch (avatarImageView.getRotatedDegrees()) {
                    case 0: //no change
                        x1 = avatarImageView.getCropRect().left;
                        y1 = avatarImageView.getCropRect().top;
                        break;
                    case 90:
                        x1 = imageHeight - avatarImageView.getCropRect().bottom;
                        y1 = avatarImageView.getCropRect().left;
                        break;
                    case 180:
                        x1 = imageWidth - avatarImageView.getCropRect().right;
                        y1 = imageHeight - avatarImageView.getCropRect().bottom;
                        break;
                    case 270:
                        x1 = avatarImageView.getCropRect().top;
                        y1 = imageWidth - avatarImageView.getCropRect().right;
                        break;
                    default:
                        x1 = avatarImageView.getCropRect().left;
                        y1 = avatarImageView.getCropRect().top;
                }

                // The server receives the origin in its turned frame plus the square's side
                // length.
                RequestParams params = new RequestParams();
                params.put("x1", x1);
                params.put("y1", y1);
                params.put("width", width);
                params.put("height", height);

                Log.d("coordinates", "x1 = " + x1);
                Log.d("coordinates", "y1 = " + y1);
                Log.d("coordinates", "width = " + width);
                Log.d("coordinates", "height = " + height);
                Log.d("coordinates", "image width = " + imageWidth);
                Log.d("coordinates", "image height = " + imageHeight);

                // The server recrops its own copy. The cropped bitmap from the view is used only
                // to refresh the local thumbnail afterwards.
                ApiClient.getInstance().post(recropMethod, params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> response) {
                        Bitmap bitmap = avatarImageView.getCroppedImage();
                        if (bitmap != null) {

                            // Settings.mUserLogoBitmap is shared with other screens; userLogo is
                            // the base activity's logo view, updated at once so it matches.
                            Settings.mUserLogoBitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
                            userLogo.setImageBitmap(Settings.mUserLogoBitmap);

                            showProgress(false);

                            // The message is queued before onBackPressed so that the screen
                            // returned to can show it.
                            Messages.getInstance().add(
                                    LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                            onBackPressed();
                        }

                    }

                    @Override
                    public void onFailure(Map<String, Object> response) {
                        showProgress(false);
                    }
                });
            }
        });


    }

    @Override
    protected LanguagePages setLangs(boolean init) {
        LanguagePages langs = super.setLangs(init);

        // The key lookup falls back to the bundled string resource when no translation is loaded.
        getSupportActionBar().setTitle(langs.get("text_edit_photo", getString(R.string.text_edit_photo)));
        return langs;
    }

    /**
     * Uploads the cropped bitmap as the user's icon via user.save instead of the server recrop
     * endpoint. It does nothing when the view yields no cropped image, and on success it refreshes
     * the thumbnail the same way as save.
     */
    private void saveImage() {
        Bitmap bitmap = avatarImageView.getCroppedImage();
        if (bitmap != null) {
            showProgress(true);

            user.getIcon().setUpload(bitmap);
            user.save(new UsersResponseHandler() {
                @Override
                public void onSuccess() {

                    Settings.mUserLogoBitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
                    userLogo.setImageBitmap(Settings.mUserLogoBitmap);

                    showProgress(false);

                    Messages.getInstance().add(
                            LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved)));
                    onBackPressed();
                }

                @Override
                public void onFailure(String[] errors) {
                    showProgress(false);
                    // Server errors from the save are shown after the progress indicator is
                    // hidden.
                    showMessages(errors);
                }
            });
        }
    }

    /**
     * Downloads one image off the UI thread; onPostExecute runs back on the UI thread, where it
     * may touch views and the outer activity's size fields.
     */
    private class DownloadImageTaskForCrop extends AsyncTask<String, Bitmap, Bitmap> {
        CropImageView bmImage;

        public DownloadImageTaskForCrop(CropImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; the caller always passes exactly one.
            String urldisplay = urls[0];
            // Stays null when opening, reading or decoding fails, because every exception is
            // caught and logged.
            Bitmap mImage = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mImage = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Size is recorded only for a decoded bitmap. Progress is hidden and the buttons are
            // shown in every case, so a failed download still leaves rotate and save usable with
            // sizes of 0.
            if (result != null && bmImage != null) {

                bmImage.setImageBitmap(result);
                imageWidth = result.getWidth();
                imageHeight = result.getHeight();
            }
            showProgress(false);
            fabContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public int getActivityLayout() {
        return R.layout.edit_photo;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_photo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the delete item is handled here, behind a confirmation dialog; every other item
        // goes to the base class.
        if (id == R.id.action_photo_delete) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

            alertBuilder.setMessage(LanguagePages.getInstance().get(
                    "text_confirm_delete",
                    getString(R.string.text_confirm_delete)));

            String btnOk = LanguagePages.getInstance().get("btn_ok", getString(R.string.ok));
            String btnCancel = LanguagePages.getInstance().get("action_cancel", getString(R.string.action_cancel));

            alertBuilder.setPositiveButton(btnOk,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The dialog is dismissed before the delete request starts.
                            dialog.dismiss();
                            deleteAvatar();
                        }
                    });

            alertBuilder.setNegativeButton(btnCancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            // Back or an outside tap cancels, and the dialog is dismissed without deleting.
            alertBuilder.setCancelable(true);
            alertBuilder.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }
            );

            alertBuilder.show();

            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the delete flag only for the duration of one save and clears it on both outcomes, so a
     * later save of the same user object does not delete the icon again.
     */
    private void deleteAvatar() {
        showProgress(true);

        user.setIconDelete(true);
        user.save(new UsersResponseHandler() {
            @Override
            public void onSuccess() {
                user.setIconDelete(false);
                AuthUser.getInstance().setIsLogo(false);
                // The bundled placeholder image replaces the deleted avatar in the shared
                // thumbnail, scaled to the same 100x100 as the other paths.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_logo_dummy);
                Settings.mUserLogoBitmap = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
                userLogo.setImageBitmap(Settings.mUserLogoBitmap);
                // Besides dropping the logo flag, the AuthUser activity flag is cleared.
                AuthUser.getInstance().setActivity(false);
                showProgress(false);

                Messages.getInstance().add(
                        LanguagePages.getInstance().get("text_saved", getString(R.string.message_profile_saved)));
                onBackPressed();
            }

            @Override
            public void onFailure(String[] errors) {
                user.setIconDelete(false);
                showProgress(false);
                showMessages(errors);
            }
        });
    }
}
