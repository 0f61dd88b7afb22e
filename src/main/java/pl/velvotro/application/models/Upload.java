/*
 * Caches bitmaps per thumbnail name, each tied to an image URL, and downloads missing ones in the
 * background. get returns a cached bitmap, or starts a download and returns null; when the
 * download ends, setUpload stores the bitmap and notifies observers, who then call get again. A
 * separate single bitmap is set through setUpload(Bitmap) and read by getImage.
 */
package pl.velvotro.application.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Observable;

public class Upload extends Observable {
    private HashMap<String, String>  urls = new HashMap<String, String>();
    private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
    private Bitmap image;

    public Bitmap get(String thumbnail) {
        Bitmap result = null;

        // A failed download stores null under its name, so later calls return that null from the
        // cache without retrying.
        if (this.images.containsKey(thumbnail)) {
            result = this.images.get(thumbnail);
        } else if (this.urls.containsKey(thumbnail)) {
            // Each call made before the bitmap arrives starts another download of the same URL.
            new DownloadImageTask(this, thumbnail).execute(this.urls.get(thumbnail));
        }

        return result;
    }

    public String getImagePath(String thumbnail) {
        String result = null;

        if (this.urls.containsKey(thumbnail)) {
             result = this.urls.get(thumbnail);
        }

        return result;
    }

    public Bitmap getImage() { return image; }

    public void clearImages() {
        this.image = null;
        this.urls.clear();
        this.images.clear();
    }

    public Upload set(String thumbnail, String path) {
        this.urls.put(thumbnail, path);

        // The "big" thumbnail is fetched as soon as its path is set; other names wait for get.
        if (thumbnail.equals("big")) {
            this.get("big");
        }

        return this;
    }


    public Upload setUpload(Bitmap image) {
        this.image = image;
        setChanged();
        notifyObservers();

        return this;
    }

    public Upload setUpload(String thumbnail, Bitmap image) {
        images.put(thumbnail, image);
        setChanged();
        notifyObservers();

        return this;
    }

    /**
     * Keeps the URLs, so a later get downloads each image again.
     */
    public Upload clearCache() {
        images.clear();
        return this;
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        private Upload upload;
        private String thumb;

        public DownloadImageTask(Upload upload, String thumb) {
            this.thumb = thumb;
            this.upload = upload;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon = BitmapFactory.decodeStream(in);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return mIcon;
        }

        /**
         * Runs on the main thread, so observers are notified there, even when result is null.
         */
        protected void onPostExecute(Bitmap result) {
            this.upload.setUpload(this.thumb, result);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        this.image = null;
        this.urls.clear();
        this.images.clear();
        super.finalize();
    }
}
