/*
 * Holds one gift's details as public fields and loads its images. Each set* method starts a
 * DownloadImageTask that fetches the URL off the main thread, stores the decoded bitmap back on
 * this Gift and shows a square scaled copy in the given ImageView.
 */
package pl.velvotro.datingpro.modules.virtual_gifts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import pl.velvotro.application.Base;

public class Gift {

    /**
     * Callers fill these fields directly after construction; the set* methods read imageUrl,
     * userLogoUrl or userGiftUrl at call time, so those must be set before the call.
     */
    public String id = null;
    public String userName = "";
    public String status = null;
    public String userId = null;
    public String imageUrl = null;
    public String price = null;
    public String currency = null;
    public Bitmap image = null;

    public String userLogoUrl = null;
    public String userGiftUrl = null;
    public Bitmap userLogoBitmap = null;
    public Bitmap giftBitmap = null;
    public String comment = "";
    public String dateCreated = "";

    public String message = null;

    public Gift() {
    }


    public void setImage(ImageView imgView){
        new DownloadImageTask(imgView, "gift").execute(imageUrl);
    }


    public void setUserLogo(ImageView imgView){
        new DownloadImageTask(imgView, "user_logo").execute(userLogoUrl);
    }

    public void setUserGift(ImageView imgView){
        new DownloadImageTask(imgView, "gift").execute(userGiftUrl);
    }

    /**
     * A non-static inner class, so that onPostExecute can write userLogoBitmap or giftBitmap on
     * the owning Gift.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String imageVar;

        public DownloadImageTask(ImageView bmImage, String imageVar) {
            this.bmImage = bmImage;
            this.imageVar = imageVar;
        }

        /**
         * Runs off the main thread; any exception from opening or decoding the URL is logged and
         * the result is null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Log.d("Virtual gifts", "url = " + urldisplay);
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                try {
                    mIcon11 = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Runs on the main thread. The bitmap is stored even when it is null, so a failed download
         * clears an earlier one. setImage and setUserGift both pass "gift" and so share
         * giftBitmap; a user_logo is scaled to a fixed 70 pixels, and every other image to 100dp
         * converted to pixels.
         */
        protected void onPostExecute(Bitmap result) {
            int targetWidthHeight;
            if (imageVar.equals("user_logo")) {
                userLogoBitmap = result;
                targetWidthHeight = 70;
            } else {
                giftBitmap = result;
                targetWidthHeight = Base.dipToPixels(Base.getInstance().getBaseContext(), 100);
            }

            // download failed, nothing to show
            if (result == null) {
                return;
            }
            bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, targetWidthHeight, targetWidthHeight, true));
        }
    }
}
