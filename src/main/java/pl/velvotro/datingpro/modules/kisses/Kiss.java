/*
 * Holds one kiss's data and fetches its pictures over the network. The constructor builds the
 * kisses folder URL from the site_url resource. Each set method starts a DownloadImageTask for one
 * URL. The task decodes the bitmap on a background thread. On the UI thread it then stores the
 * bitmap in userLogoBitmap or kissBitmap and shows a square scaled copy in the given ImageView.
 */
package pl.velvotro.datingpro.modules.kisses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import pl.velvotro.application.Base;

public class Kiss {
    public String id = null;
    public String userId = null;
    public String nickName = "";
    public String fileName = null;
    public String userLogoUrl = null;
    public String userKissUrl = null;
    public String comment = "";
    public String dateCreated = "";
    public String viewed = "";
    public Bitmap image = null;
    public Bitmap userLogoBitmap = null;
    public Bitmap kissBitmap = null;

    /**
     * Folder prefix that setImage puts in front of fileName. It is set once in the constructor
     * from the site_url string resource.
     */
    private String kissesUrl = "";

    private Context context;

    public Kiss(String id, String fileName, Context context) {
        this.id = id;
        this.fileName = fileName;
        this.context = context;

        this.kissesUrl = context.getResources().getString(R.string.site_url)+"/uploads/kisses-file/kisses-";
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    /**
     * Downloads kissesUrl plus fileName. Because the type is "kiss", the result goes to kissBitmap
     * and is shown at the "kiss" size.
     */
    public void setImage(final ImageView imgView) {
        new DownloadImageTask(imgView, "kiss").execute(
                kissesUrl + this.fileName
        );
    }

    public void setUserLogo(final ImageView imgView) {
        new DownloadImageTask(imgView, "user_logo").execute(this.userLogoUrl);
    }

    public void setUserKiss(final ImageView imgView) {
        new DownloadImageTask(imgView, "kiss").execute(this.userKissUrl);
    }

    /**
     * Each instance serves one download, since an AsyncTask can be executed only once. The
     * imageType string picks which field gets the result and what size it is shown at.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String imageType;

        public DownloadImageTask(ImageView bmImage, String imageType) {
            this.bmImage = bmImage;
            this.imageType = imageType;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Log.d("Kiss path", "Kiss path = " + urldisplay);
            Bitmap mIcon = null;

            // Any failure (bad URL, network error) is logged and leaves mIcon null.
            // BitmapFactory.decodeStream also returns null for data it cannot decode, so
            // onPostExecute gets null in both cases.
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            int size;

            // Any type other than "user_logo" is treated as a kiss image. A logo is 70 pixels
            // square; a kiss uses whatever Base.dipToPixels returns for 50.
            if (this.imageType.equals("user_logo")) {
                // The field is assigned before the null check, so a failed download also sets it
                // to null.
                userLogoBitmap = result;
                size = 70;
            } else {
                kissBitmap = result;
                size = Base.dipToPixels(context, 50.0f);
            }

            // download failed, nothing to show
            if (result == null) {
                return;
            }

            // Width and height are both size, so a non-square picture is stretched to a square and
            // its aspect ratio is lost.
            bmImage.setImageBitmap(Bitmap.createScaledBitmap(result, size, size, true));
        }
    }
}
