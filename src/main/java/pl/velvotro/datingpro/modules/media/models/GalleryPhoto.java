/*
 * Builds one page of a ViewFlipper for a single Media: a new LinearLayout holding a ViewStub is
 * added to the flipper, the stub inflates the gallery item layout, and its views get the user name
 * and date, the like button and count, and the photo. The page observes its Media, so like changes
 * made through the button are redrawn in update. When the "great" bitmap is not there yet, an
 * inner observer sets the image on a later Media notification. Both finalizers post the clearing
 * of the image to the main thread.
 */
package pl.velvotro.datingpro.modules.media.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.Base;
import pl.velvotro.datingpro.modules.media.R;

public class GalleryPhoto implements Observer {

   private Media mMedia;
   private ImageView mImageView;
   private TextView nameView;
   private TextView ageView;
   private ImageButton likesView;
   private TextView likesCountView;
   public LinearLayout likesBox;
   private ViewStub stub;

   /**
    * Cluster photo gallery item
    *
    * @param view
    * @param userName
    * @param owner
    * @param media
    * @param size
    */
   public GalleryPhoto(final ViewFlipper view, String userName, boolean owner, final Media media, int size) {
      mMedia = media;
      LinearLayout layout = new LinearLayout(view.getContext());
      // A ViewStub needs a parent before inflate, so it goes into the layout, already in the
      // flipper, and inflation then replaces it with the item view.
      stub = new ViewStub(view.getContext());
      view.addView(layout);

      stub.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
      stub.setLayoutResource(R.layout.gallery_item);
      layout.addView(stub);
      View item = stub.inflate();

      mImageView = (ImageView) item.findViewById(R.id.photo);
      likesBox = (LinearLayout) item.findViewById(R.id.likesBox);

      Context context = Base.getInstance().getApplicationContext();
      SimpleDateFormat date_format = new SimpleDateFormat("MMM dd,yyyy");
      // The creation date is formatted with no null check, so the Media must carry one.
      String date = date_format.format(media.getDateCreated());

      SpannableStringBuilder like_author;
      like_author = new SpannableStringBuilder(userName +
          context.getString(R.string.separator) + " " + date);
      ForegroundColorSpan dateColour =
          new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_main_color) );
      // The span starts right after the user name and runs to the end, so only the separator,
      // space and date take the colour; for the name "Ann" it covers index 3 onward.
      like_author.setSpan(dateColour, userName.length(), like_author.length(),
          Spannable.SPAN_INCLUSIVE_INCLUSIVE);

      nameView = (TextView) item.findViewById(R.id.name);
      nameView.setText(like_author);

      likesView = (ImageButton) item.findViewById(R.id.like);
      likesCountView = (TextView) item.findViewById(R.id.likesCount);
      // like and unlike are asynchronous and change the Media only when the server call succeeds;
      // the icon and count then follow through update.
      likesView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (media.isLikesAdded()) {
               media.unlike();
            } else {
               media.like();
            }
         }
      });
      if (owner == true) {
         // This local finds the same view as the likesBox field; owners get no like controls.
         LinearLayout likesBox = (LinearLayout) item.findViewById(R.id.likesBox);
         likesBox.setVisibility(View.GONE);
      }
      // Draws the current like state once, before registering for later changes.
      this.setLikes(media);
      media.addObserver(this);

      Bitmap bm = media.getPhoto().get("great");

      // The bitmap is stretched to a size by size square, so an 800×600 bitmap with size 300
      // becomes 300×300.
      if (bm != null) {
         mImageView.setImageBitmap(
            Bitmap.createScaledBitmap(bm, size, size, true)
         );
      } else {
         // The observer is not stored here; the Media's observer list keeps it alive.
         new GalleryPhotoImage(media, mImageView, size);
      }
   }

   /**
    * Get media object in gallery item
    *
    * @return media object
    */
   public Media getMedia() {
      return mMedia;
   }

   @Override
   public void update(Observable observable, Object o) {
      // Runs on every Media notification, including those Media forwards from its Upload, so the
      // icon and count are redrawn each time.
      Media media = (Media) observable;
      if (media.isLikesAdded()) {
         this.likesView.setImageResource(R.drawable.ic_heart_white);
      } else {
         this.likesView.setImageResource(R.drawable.ic_heart_o_white);
      }
      this.likesCountView.setText(String.valueOf(media.getLikesCount()));
   }

   private void setLikes(Media media) {
      if (media.isLikesAdded()) {
         this.likesView.setImageResource(R.drawable.ic_heart_white);
      } else {
         this.likesView.setImageResource(R.drawable.ic_heart_o_white);
      }
      this.likesCountView.setText(String.valueOf(media.getLikesCount()));
   }

   @Override
   protected void finalize() throws Throwable {
      // This runs on the finalizer thread, so the view is changed on the main thread.
      final ImageView imageView = mImageView;
      // The runnable holds the view itself, so it can still clear it after this object is gone.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            imageView.setImageDrawable(null);
         }
      });
      super.finalize();
   }

   /**
    * Sets the gallery item image once the photo has been loaded
    */
   class GalleryPhotoImage implements Observer
   {
      private ImageView mImageView;
      private int mSize;


      public GalleryPhotoImage(Media media, ImageView image, int size) {
         mImageView = image;
         mSize = size;
         media.addObserver(this);
      }

      /**
       * Runs on every Media notification, not only the first with the bitmap, so the image is
       * rescaled and set again whenever "great" is present; a missing bitmap leaves the image as
       * it is.
       */
      @Override
      public void update( Observable o, Object obj ) {

         Media media = (Media) o;

         Bitmap bm = media.getPhoto().get("great");

         if (bm != null) {
            mImageView.setImageBitmap(
               Bitmap.createScaledBitmap(bm, mSize, mSize, true)
            );
         }
      }

      @Override
      protected void finalize() throws Throwable {
         // As above: the view is changed on the main thread.
         final ImageView imageView = this.mImageView;
         new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
               imageView.setImageDrawable(null);
            }
         });
         super.finalize();
      }
   }
}
