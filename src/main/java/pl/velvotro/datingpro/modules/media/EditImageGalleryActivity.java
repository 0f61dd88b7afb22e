/*
 * Screen for editing one gallery photo. It fetches the photo's record by id, downloads its file
 * into a crop view locked to a square, and offers rotate, crop-save and delete actions. Each
 * rotate button asks the server to turn the stored image first, and turns the local view only
 * after the server succeeds. Save maps the on-screen crop rectangle into the rotated frame and
 * posts it as a recrop. The download task records the image's pixel size for that mapping and
 * reveals the buttons when it ends. A finished save returns through History with the user and
 * media ids; a delete returns with onBackPressed.
 */
package pl.velvotro.datingpro.modules.media;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.modules.media.api.MediaApiClient;
import pl.velvotro.datingpro.modules.media.handlers.MediaResponseHandler;
import pl.velvotro.datingpro.modules.media.models.GalleryImage;
import pl.velvotro.datingpro.modules.media.models.Media;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class EditImageGalleryActivity extends BaseActivity {

    /**
     * Comes from the "id" intent extra and is 0 when the extra is missing; the rotate and recrop
     * requests use it to name the photo.
     */
    private int photoId;
    /**
     * Stays null until the getPhoto response is loaded; deletePhoto and saveImage read it.
     */
    private Media media;
    private String userName;
    private CropImageView photoImageView;
    private String getPhotoImageMethod = "media/getPhoto";
    private LinearLayout fabContainer;
    private String rotateMethod = "media/rotate/";
    private String recropMethod = "media/recrop";
    /**
     * Pixel size of the downloaded bitmap, 0 until the download task finishes with a decoded
     * image; the save mapping subtracts crop edges from them.
     */
    private int imageWidth = 0, imageHeight = 0;
    int PIC_CROP = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photoId = getIntent().getIntExtra("id", 0);
        userName = getIntent().getStringExtra("user_name");

        // An empty name keeps the bundle passed back on save from holding null.
        if (userName == null) userName = "";

        photoImageView = (CropImageView) findViewById(R.id.photoImageView);
        photoImageView.setAspectRatio(1, 1);
        // The crop box is fixed at 1:1, which is why save sends the height equal to the width.
        photoImageView.setFixedAspectRatio(true);

        RequestParams params = new RequestParams();
        params.put("id", photoId);

        ApiClient client = ApiClient.getInstance();
        client.post(this.getPhotoImageMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> res) {
                // Each entry of an "errors" list is shown, and the "data" branch runs only when
                // there is no such list.
                if (res.containsKey("errors") && res.get("errors") instanceof ArrayList) {
                    for (String error : (ArrayList<String>) res.get("errors")) {
                        showMessage(error);
                    }
                } else if (res.containsKey("data")) {
                    Map<String, Object> data = (Map<String, Object>) res.get("data");

                    media = new Media();
                    try {
                        // A load failure is only printed, and the code goes on with whatever
                        // fields were set; a null file URL then skips the download.
                        media.load(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String imageUrl = media.getFileUrl();

                    if (imageUrl != null) {
                        // The progress indicator stays on until the download task's onPostExecute
                        // hides it, whether or not decoding worked.
                        showProgress(true);
                        DownloadImageTaskForCrop downloadImageTask = new DownloadImageTaskForCrop(photoImageView);
                        downloadImageTask.execute(imageUrl);
                    }
                }
            }

            @Override
            public void onFailure(Map<String, Object> res) {
                super.onFailure(res);
            }
        });

        this.fabContainer = (LinearLayout) findViewById(R.id.fabContainer);

        FloatingActionButton fabRotateLeft = (FloatingActionButton) findViewById(R.id.fabRotateLeft);
        FloatingActionButton fabRotateRight = (FloatingActionButton) findViewById(R.id.fabRotateRight);
        FloatingActionButton fabSaveImage = (FloatingActionButton) findViewById(R.id.fabSaveImage);

        fabRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);

                RequestParams params = new RequestParams();
                ApiClient client = ApiClient.getInstance();
                // The path carries +90 while the view turns by -90; the view turns only in
                // onSuccess, so a failed request leaves it as it was.
                client.post(rotateMethod + photoId + "/90", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> res) {
                        photoImageView.rotateImage(-90);
                        showProgress(false);
                    }

                    @Override
                    public void onFailure(Map<String, Object> res) {
                        showProgress(false);
                    }
                });
            }
        });

        fabRotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);

                RequestParams params = new RequestParams();
                ApiClient client = ApiClient.getInstance();
                // The mirror of rotate-left: "-90" in the path and +90 on the view, again only
                // after the server succeeds.
                client.post(rotateMethod + photoId + "/-90", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> res) {
                        photoImageView.rotateImage(90);
                        showProgress(false);
                    }

                    @Override
                    public void onFailure(Map<String, Object> res) {
                        showProgress(false);
                    }
                });
            }
        });

        fabSaveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress(true);

                Log.d("orientation", "degrees = " + photoImageView.getRotatedDegrees());
                int width = photoImageView.getCropRect().width();
                // The crop box is square, so the width serves as both sides.
                int height = width;
                int x1 = 0;
                int y1 = 0;

                // The crop rectangle is given in pixels of the unrotated image. Map it onto the
                // turned image, which the server already holds after each rotate call
                switch (photoImageView.getRotatedDegrees()) {
                    // Example with a 400x300 image (imageWidth 400, imageHeight 300) and a crop
                    // rect of left 50, top 20, right 150, bottom 120. At 0 degrees the corner is
                    // (50, 20).
                    case 0:
                        x1 = photoImageView.getCropRect().left;
                        y1 = photoImageView.getCropRect().top;
                        break;
                    // At 90 degrees the same rect gives x1 = 300 - 120 = 180 and y1 = 50.
                    case 90:
                        x1 = imageHeight - photoImageView.getCropRect().bottom;
                        y1 = photoImageView.getCropRect().left;
                        break;
                    // At 180 degrees it gives x1 = 400 - 150 = 250 and y1 = 300 - 120 = 180.
                    case 180:
                        x1 = imageWidth - photoImageView.getCropRect().right;
                        y1 = imageHeight - photoImageView.getCropRect().bottom;
                        break;
                    // At 270 degrees it gives x1 = 20 and y1 = 400 - 150 = 250.
                    case 270:
                        x1 = photoImageView.getCropRect().top;
                        y1 = imageWidth - photoImageView.getCropRect().right;
                        break;
                    // Any other angle falls back to the unrotated corner.
                    default:
                        x1 = photoImageView.getCropRect().left;
                        y1 = photoImageView.getCropRect().top;
                }

                RequestParams params = new RequestParams();
                // Bracketed keys are sent as form fields of a data group; upload_id names the
                // photo being recropped.
                params.put("data[x1]", x1);
                params.put("data[y1]", y1);
                params.put("data[width]", width);
                params.put("data[height]", height);
                params.put("upload_id", photoId);

                Log.d("coordinates", "x1 = " + x1);
                Log.d("coordinates", "y1 = " + y1);
                Log.d("coordinates", "width = " + width);
                Log.d("coordinates", "height = " + height);
                Log.d("coordinates", "image width = " + imageWidth);
                Log.d("coordinates", "image height = " + imageHeight);

                ApiClient client = ApiClient.getInstance();
                client.post(recropMethod, params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(Map<String, Object> res) {
                        // The server has already cropped, so the local cropped bitmap serves only
                        // as a non-null check; when it is null, no message is queued and the
                        // screen stays open.
                        Bitmap bitmap = photoImageView.getCroppedImage();

                        showProgress(false);

                        if (bitmap != null) {
                            // The message is queued in Messages so the screen returned to can show
                            // it.
                            Messages.getInstance().add(
                                    LanguagePages.getInstance().get("image_saved", getString(pl.velvotro.datingpro.modules.users.R.string.image_saved))
                            );
                            int userId = AuthUser.getInstance().getId();

                            Bundle bundle = new Bundle();
                            bundle.putInt("user_id", userId);
                            bundle.putInt("media_id", photoId);
                            bundle.putString("user_name", userName);

                            // Goes back in History with the user id, photo id and name, so the
                            // previous screen can reload that photo.
                            History.getInstance().back(bundle);
                        }
                    }

                    @Override
                    public void onFailure(Map<String, Object> res) {
                        showProgress(false);
                    }
                });

            }
        });
    }

    /**
     * Uploads the locally cropped bitmap as a GalleryImage that keeps the media's description,
     * permissions and id. It needs media to be loaded, and does nothing when no cropped bitmap is
     * available.
     */
    private void saveImage() {
        Bitmap bitmap = photoImageView.getCroppedImage();

        if (bitmap != null) {
            showProgress(true);

            GalleryImage galleryImage = new GalleryImage();
            galleryImage.setBitmap(bitmap);
            galleryImage.setDescription(media.getDescription());
            galleryImage.setPermissions(media.getPermissions());
            galleryImage.setId(media.getId());

            MediaApiClient client = MediaApiClient.getInstance();
            client.saveImage(galleryImage, new MediaResponseHandler() {
                @Override
                public void onSuccess(String[] messages) {
                    showProgress(false);

                    Messages.getInstance().add(
                            LanguagePages.getInstance().get("image_saved", getString(R.string.image_saved))
                    );
                    int userId = AuthUser.getInstance().getId();
                    // Unlike the recrop path, the id here comes from the loaded media rather than
                    // from the intent extra.
                    int mediaId = media.getId();

                    Bundle bundle = new Bundle();
                    bundle.putInt("user_id", userId);
                    bundle.putInt("media_id", mediaId);
                    bundle.putString("user_name", userName);

                    History.getInstance().back(bundle);
                }

                @Override
                public void onFailure(String[] errors) {
                    showProgress(false);
                    // Server errors are shown and the screen stays open so the user can try again.
                    showMessages(errors);
                }
            });
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.edit_gallery_photo;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_photo_menu, menu);
        return true;
    }

    /**
     * The delete item opens a confirmation dialog and returns false after showing it. Only the
     * positive button deletes; cancelling or the negative button just dismisses the dialog. All
     * other items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_photo_delete) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setMessage( LanguagePages.getInstance().get("text_confirm_delete", getString(R.string.text_confirm_delete)) );

            String btnOk = LanguagePages.getInstance().get("btn_ok", getString(R.string.ok));
            String btnCancel = LanguagePages.getInstance().get("action_cancel", getString(R.string.action_cancel));

            ad.setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();

                    deletePhoto();
                }
            });

            ad.setNegativeButton(btnCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });

            ad.setCancelable(true);
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            ad.show();

            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletes the loaded media on the server. The success messages replace the queued Messages
     * through set, rather than being added, and then the screen goes back. On failure the errors
     * are shown and the screen stays.
     */
    private void deletePhoto() {
        showProgress(true);

        MediaApiClient client = MediaApiClient.getInstance();
        client.deleteImage(media, new MediaResponseHandler() {
            @Override
            public void onSuccess(String[] messages) {
                showProgress(false);
                Messages.getInstance().set(messages);

                onBackPressed();
            }

            @Override
            public void onFailure(String[] errors) {
                showProgress(false);
                showMessages(errors);
            }
        });
    }

    @Override
    protected LanguagePages setLangs(boolean saveToCache) {
        LanguagePages lang = super.setLangs(saveToCache);
        this.getSupportActionBar().setTitle(lang.get("text_edit_photo", getString(R.string.text_edit_photo)));

        return lang;
    }

    /**
     * Downloads and decodes the photo file off the UI thread, then hands the bitmap to the crop
     * view.
     */
    private class DownloadImageTaskForCrop extends AsyncTask<String, Bitmap, Bitmap> {
        CropImageView bmImage;

        public DownloadImageTaskForCrop(CropImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used; any failure to open or decode is logged and yields null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mImage = null;

            try (InputStream in = new URL(urldisplay).openStream()) {
                mImage = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }

            return mImage;
        }

        /**
         * Runs on the UI thread. The bitmap and its size are set only when decoding worked. The
         * progress indicator is hidden and the buttons are shown in every case, so after a failed
         * download imageWidth and imageHeight stay 0.
         */
        protected void onPostExecute(Bitmap result) {
            if (result != null && bmImage != null) {
                bmImage.setImageBitmap(result);

                imageWidth = result.getWidth();
                imageHeight = result.getHeight();
            }

            showProgress(false);

            fabContainer.setVisibility(View.VISIBLE);
        }
    }
}
