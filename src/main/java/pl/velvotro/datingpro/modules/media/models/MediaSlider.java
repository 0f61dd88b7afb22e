/*
 * Fills a slider with a user's gallery thumbnails. The constructor requests the gallery,
 * subscribes to each returned Media and passes the total count on; no image is added at that
 * point. Images are added in update, when a Media notifies and its "big" bitmap is available, and
 * each one opens the gallery screen at that item when tapped.
 */
package pl.velvotro.datingpro.modules.media.models;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.application.models.Slider;
import pl.velvotro.datingpro.modules.media.R;
import pl.velvotro.datingpro.modules.media.api.MediaApiClient;
import pl.velvotro.datingpro.modules.media.handlers.MediaResponseHandler;

public class MediaSlider extends Slider implements Observer {
   private LinearLayout mLayout;
   private int mUserId;
   private String mUserName;

   /**
    * Slider with the user's gallery images
    */
   public MediaSlider(int user_id, String user_name, View view) {
      super(view);
      mLayout = (LinearLayout) view.findViewById(R.id.slider_content);
      mUserId = user_id;
      mUserName = user_name;
      // The request is asynchronous; on failure nothing is subscribed and the slider stays empty.
      MediaApiClient.getInstance().getUserGallery(user_id, new MediaResponseHandler() {
         @Override
         public void onSuccess(Media[] mediaItems, int count) {
            for (Media media : mediaItems) {
               media.addObserver(MediaSlider.this);
            }
            MediaSlider.this.setCount(count);
         }

         @Override
         public void onFailure(String[] failure) {

         }
      });
   }


   @Override
   public void update(final Observable observable, Object o) {
      Log.d("Upload image1","Upload image");
      // Each notification calls addImage, so images appear in the order their notifications
      // arrive.
      this.addImage((Media) observable);
   }

   /**
    * Passes the user id, user name and the tapped media id to the media module's GalleryActivity.
    */
   public void showGallery(final Media media) {
      Bundle args = new Bundle();
      args.putInt("user_id", mUserId);
      args.putInt("media_id", media.getId());
      args.putString("user_name", mUserName);
      Base.getInstance().startModuleActivity("media", "GalleryActivity", args);
   }

   /**
    * Add image in slider
    *
    * @param media media
    */
   public void addImage(final Media media) {
      Bitmap bm = media.getPhoto().get("big");
      if (bm != null) {
         ImageView button = new ImageView(mLayout.getContext());
         button.setPadding(0, 0, 4, 0);

         // Every thumbnail is a 150×150 square, whatever the source proportions.
         button.setImageBitmap(
             Bitmap.createScaledBitmap(bm, 150, 150, true)
         );
         button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
               MediaSlider.this.showGallery(media);
            }
         });

         mLayout.addView(button);
      }
   }

   @Override
   protected void finalize() throws Throwable {
      // The cast expects every child of the layout to be an ImageView, as addImage adds.
      int size = mLayout.getChildCount();
      for (int u = 0; u < size; u++) {
         ((ImageView) mLayout.getChildAt(u)).setImageDrawable(null);
      }
      super.finalize();
   }
}
