/*
 * Holds display data for one uploaded file and fills ImageViews by downloading images off the UI
 * thread. Each of the three setters starts a DownloadImageTask with a type tag, and the tag
 * decides how the result is scaled. Logo and preview become 70x70 bitmaps that are also kept in
 * this object's fields. "image_view" is scaled to the width stored by setImageView.
 */
package pl.velvotro.datingpro.modules.users;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class FileUpload {
    public String id = null;
    public String userName = "";
    public String fileName = null;
    public String userLogoUrl = null;
    public String uploadUrl = null;
    public String dateCreated = "";

    public Bitmap userLogoBitmap = null;
    public Bitmap imagePreviewBitmap = null;
    public Boolean isPlaying = false;
    /**
     * Target width for the "image_view" case; setImageView sets it before starting the task, which
     * reads it later.
     */
    public int width = 0;

    public void setUserLogo(ImageView imgView) {

        new DownloadImageTask(imgView, "user_logo").execute(userLogoUrl);
    }

    public void setImagePreview(ImageView imgView) {

        new DownloadImageTask(imgView, "image_preview").execute(uploadUrl);
    }

    /**
     * Overwrites uploadUrl as well, so a later setImagePreview would load this image.
     */
    public void setImageView(ImageView imgView, String imageUrl, int imageWidth) {
        this.uploadUrl = imageUrl;
        this.width = imageWidth;
        new DownloadImageTask(imgView, "image_view").execute(uploadUrl);
    }


    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String imageType;

        public DownloadImageTask(ImageView bmImage, String imageType) {
            this.bmImage = bmImage;
            this.imageType = imageType;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used. Any exception leaves the result null, and onPostExecute
            // then returns without changing the view.
            String urldisplay = urls[0];
            Bitmap mImage = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mImage = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mImage;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // download or decoding failed
            if (result == null) {
                return;
            }

            // The tag comparison decides the branch; a null tag would throw here, but all three
            // setters pass a literal.
            if (imageType.equals("user_logo")) {
                Bitmap bm = Bitmap.createScaledBitmap(result, 70, 70, true);
                userLogoBitmap = bm;
                bmImage.setImageBitmap(userLogoBitmap);

            } else if (imageType.equals("image_view")) {

                // Keeps the aspect ratio at the stored width. Example: width 300 and a 600x400
                // image give ratio 0.5, a float height of 200.0 and a 300x200 result.
                float ratio = (float)width/result.getWidth();
                float floatHeight = result.getHeight() * ratio;
                int height = Math.round(floatHeight);
                bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, width, height, true));

            } else {
                // Reached by "image_preview" and any other tag: a 70x70 square that ignores the
                // aspect ratio.
                Bitmap bm = Bitmap.createScaledBitmap(result, 70, 70, true);
                imagePreviewBitmap = bm;
                bmImage.setImageBitmap(imagePreviewBitmap);
            }
        }
    }
}
