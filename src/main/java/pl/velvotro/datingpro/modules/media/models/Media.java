package pl.velvotro.datingpro.modules.media.models;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.handlers.GeneralResponseHandler;
import pl.velvotro.application.models.Upload;
import pl.velvotro.datingpro.modules.media.api.LikesApiClient;
import pl.velvotro.datingpro.modules.media.api.MediaApiClient;
import pl.velvotro.datingpro.modules.media.handlers.LikesResponseHandler;
import pl.velvotro.datingpro.modules.media.handlers.MediaResponseHandler;

/**
 * A gallery photo or video. Observers are notified after a successful like or unlike, and whenever
 * the Upload photo set notifies, because update() relays those.
 */
public class Media extends Observable implements Observer {

   /**
    * Don't want to show at all
    */
   static public final int PERM_OMIT = 0;

   /**
    * Only for my
    */
   static public final int PERM_NONE = 1;

   /**
    * Only friends
    */
   static public final int PERM_FRIENDS = 2;

   /**
    * Only registered users
    */
   static public final int PERM_REGISTERED = 3;

   /**
    * Visible for all user
    */
   static public final int PERM_ALL = 4;

   /**
    * Date format received from server
    */
   private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

   /**
    * Photo id in db
    */
   private int id;

   /**
    * Photo type
    */
   private String type;


   /**
    * Photo embed
    */
   private String embed;

   /**
    * Photo name
    */
   private String name;

   /*
   * Field for File URL
   * */
   private String fileUrl;

   /**
    * Photo description
    */
   private String description;

   /**
    * Photo permissions
    */
   private int permissions;

   /**
    * Is media adult content
    */
   private boolean adult;

   /**
    * Date when media was created
    */
   private Date created;

   /**
    * Like object id
    */
   private String likesId;

   /**
    * Likes count
    */
   private int likesCount;

   /**
    * Has current user added like to this media?
    */
   private boolean likesAdded;

   /**
    * Is spam marked?
    */
   private boolean spamMarked;

   /**
    * Photo properties
    * thumb - based object with media files by key
    */
   private Upload photo = new Upload();

   /**
    * User object data
    */
   private Map<String, Object> data = null;

   /**
    * Get image id
    *
    * @return id
    */
   public int getId() {
      return id;
   }

   /**
    * Set image id
    *
    * @param id
    * @return current object
    */
   public Media setId(int id) {
      this.id = id;
      return this;
   }

   /**
    * Get image type of media
    *
    * @return type
    */
   public String getType() {
      return type;
   }

   /**
    * Set media type
    *
    * @param type
    * @return current object
    */
   public Media setType(String type) {
      this.type = type;
      return this;
   }

   /**
    * Get media embed
    *
    * @return embed
    */
   public String getEmbed() {
      return embed;
   }

   /**
    * Set media embed
    *
    * @param embed
    * @return current object
    */
   public Media setEmbed(String embed) {
      this.embed = embed;
      return this;
   }

   /**
    * Get image name
    *
    * @return name
    */
   public String getName() {
      return name;
   }

   /**
    * Set image name
    *
    * @param name
    * @return current object
    */
   public Media setName(String name) {
      this.name = name;
      return this;
   }

   /**
    * Get file url
    *
    * @return string
    */
   public String getFileUrl() {
      return fileUrl;
   }

   /**
    * Set image file url
    *
    * @param fileUrl
    * @return current object
    */
   public Media setFileUrl(String fileUrl) {
      this.fileUrl = fileUrl;
      return this;
   }

   /**
    * Get photo description
    *
    * @return description
    */
   public String getDescription() {
      return description;
   }

   /**
    * Set photo description
    *
    * @param description
    * @return current object
    */
   public Media setDescription(String description) {
      this.description = description;
      return this;
   }

   /**
    * Get photo permissions
    *
    * @return image permissions
    */
   public int getPermissions() {
      return permissions;
   }

   /**
    * Set photo permissions
    *
    * @param permissions
    * @return current object
    */
   public Media setPermissions(int permissions) {
      this.permissions = permissions;
      return this;
   }

   /**
    * Is media adult
    *
    * @return is adult
    */
   public boolean isAdult() {
      return this.adult;
   }

   /**
    * Is media adult
    *
    * @param adult
    * @return current object
    */
   public Media setAdult(boolean adult) {
      this.adult = adult;
      return this;
   }

   /**
    * Get media created date
    *
    * @return created
    */
   public Date getDateCreated() {
      return created;
   }

   /**
    * Set image date created
    *
    * @param created
    * @return current object
    */
   public Media setDateCreated(Date created) {
      this.created = created;
      return this;
   }

   /**
    * Get media like identification number
    *
    * @return likesId
    */
   public String getLikesId() {
      return likesId;
   }

   /**
    * Set media likes id for query
    *
    * @param likesId
    * @return current object
    */
   public Media setLikesId(String likesId) {
      this.likesId = likesId;
      return this;
   }

   /**
    * Get media likes count
    *
    * @return likesCount
    */
   public int getLikesCount() {
      return likesCount;
   }

   /**
    * Set media likes count
    *
    * @param likesCount
    * @return current object
    */
   public Media setLikesCount(int likesCount) {
      this.likesCount = likesCount;
      return this;
   }

   /**
    * Has added like to object?
    *
    * @return isLiked
    */
   public boolean isLikesAdded() {
      return likesAdded;
   }

   /**
    * Set media is like added
    *
    * @param likesAdded
    * @return current object
    */
   public Media setLikesAdded(boolean likesAdded) {
      this.likesAdded = likesAdded;
      return this;
   }

   /**
    * Is spam marked?
    *
    * @return isSpam
    */
   public boolean isSpamMarked() {
      return spamMarked;
   }

   /**
    * Is spam marked?
    *
    * @param spamMarked
    * @return current object
    */
   public Media setSpamMarked(boolean spamMarked) {
      this.spamMarked = spamMarked;
      return this;
   }

   /**
    * Get user ddata
    *
    * @return data
    */
   public Map<String, Object> getData() {
      return data;
   }

   /**
    * Set user data
    *
    * @param userData
    * @return current object
    */
   public Media setData(Map<String, Object> userData) {
      data = userData;
      return this;
   }

   /**
    * Convert bitmap to input stream
    *
    * @param bitmap Bitmap object
    * @param format Image type
    * @return Converted bitmap to byte array
    */
   public static ByteArrayInputStream asByteArray(Bitmap bitmap, Bitmap.CompressFormat format) {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      // Quality 100 is the highest setting; lossless formats such as PNG ignore it.
      bitmap.compress(format, 100, stream);
      ByteArrayInputStream inputStream = new ByteArrayInputStream(stream.toByteArray());
      return inputStream;
   }

   /**
    * Get image from camera result intent as bitmap object
    * and save a copy in external storage
    *
    * @return Bitmap object
    */
   public static Bitmap getBitmap(Intent data, String image_name,
                                  Bitmap.CompressFormat format) {
      // Only a null intent returns null here. Otherwise the extras are expected to hold a Bitmap
      // under image_name.
      if (data == null) {
         return null;
      }

      Bitmap photo = (Bitmap) data.getExtras().get(image_name);

      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      photo.compress(format, 100, stream);

      // The file name is the current time in milliseconds with ".png", whatever the format, in the
      // external storage root.
      File f = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".png");
      try {
         Boolean is_new_file = f.createNewFile();
         // If a file with that name already exists, the method returns null even though the bitmap
         // was read. An IOException is only printed, and the bitmap is still returned.
         if (!is_new_file) {
            return null;
         }
         FileOutputStream fo = new FileOutputStream(f);
         fo.write(stream.toByteArray());
         fo.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      return photo;
   }

   /**
    * Get bitamp object from gallery intent
    *
    * @return Bitmap object, or null when the URI gives no file path
    */
   public static Bitmap getBitmap(Context context, Uri selectedImageUri) {
      String[] projection = {MediaStore.MediaColumns.DATA};
      // Resolves the content URI to a file path through the DATA column, using the first row. No
      // cursor, no such column or no row gives no path, and then no bitmap.
      Cursor cursor = context.getContentResolver().query(selectedImageUri, projection, null, null, null);
      if (cursor == null) {
         return null;
      }
      int column_index = cursor
         .getColumnIndex(MediaStore.MediaColumns.DATA);
      String selectedImagePath = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
      cursor.close();
      if (selectedImagePath == null) {
         return null;
      }

      // Power-of-two subsampling: scale doubles while both halved sides stay at least 200. For
      // 1600x1200, scale goes 2, then 4, then stops because 1200/4/2 = 150, so the image is
      // decoded at about 400x300.
      int REQUIRED_SIZE = 200;

      BitmapFactory.Options o = new BitmapFactory.Options();
      o.inJustDecodeBounds = true;
      // This bounds-only pass fills outWidth and outHeight without allocating pixels.
      BitmapFactory.decodeFile(selectedImagePath, o);
      int scale = 1;
      while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE)
         scale *= 2;

      // Decode with inSampleSize
      BitmapFactory.Options o2 = new BitmapFactory.Options();
      o2.inSampleSize = scale;
      o2.inJustDecodeBounds = false;

      return BitmapFactory.decodeFile(selectedImagePath, o2);
   }

   /**
    * Save new image in gallery
    *
    * @param image
    */
   public void saveImage(GalleryImage image) {
      // The empty handler means the results are discarded.
      this.saveImage(image, new GeneralResponseHandler() {});
   }

   /**
    * Save new image in gallery
    *
    * @param image
    * @param handler
    */
   public void saveImage(final GalleryImage image, final GeneralResponseHandler handler) {
      // Success and failure are forwarded unchanged to the caller's handler.
      MediaApiClient.getInstance().saveImage(image, new MediaResponseHandler() {

         @Override
         public void onSuccess(String[] success) {
            handler.onSuccess(success);
         }

         @Override
         public void onFailure(String[] failure) {
            handler.onFailure(failure);
         }

      });
   }

   /**
    * Upload image to gallery
    *
    * @param bitmap
    * @param handler
    */
   public static void uploadImage(Bitmap bitmap, GeneralResponseHandler handler) {
      // A new Media is used only to reach saveImage. The image keeps id 0, an empty description
      // and PERM_ALL.
      new Media().saveImage(new GalleryImage().setBitmap(bitmap), handler);
   }

   /**
    * Get media photos
    *
    * @return photo object
    */
   public Upload getPhoto() {
      return this.photo;
   }


   /**
    * Set media photo
    *
    * @param size
    * @param url
    * @return current object
    */
   public Media setPhoto(String size, String url) {
      // Called once per size. java.util.Observable ignores an observer that is already registered,
      // so repeated calls register this Media only once.
      this.photo.set(size, url);
      photo.addObserver(this);
      return this;
   }

   /**
    * Like object
    *
    * @return current object
    */
   public Media like() {
      // Local state changes only after the server confirms. A failure leaves likesAdded and
      // likesCount unchanged and notifies no one.
      LikesApiClient.getInstance().like(this.getLikesId(), new LikesResponseHandler() {
         @Override
         public void onSuccess() {
            likesAdded = true;
            likesCount++;
            setChanged();
            notifyObservers();
         }

         @Override
         public void onFailure(String[] failure) {

         }
      });
      return this;
   }

   /**
    * Unlike object
    *
    * @return current object
    */
   public Media unlike() {
      // Only onSuccess is overridden here. The count and flag change, and observers are notified,
      // only after the server confirms.
      LikesApiClient.getInstance().unlike(this.getLikesId(), new LikesResponseHandler() {
         @Override
         public void onSuccess() {
            likesAdded = false;
            likesCount--;
            setChanged();
            notifyObservers();
         }
      });
      return this;
   }

   /**
    * Load object
    *
    * @param object
    * @return current object
    * @throws Exception
    */
   public Media load(Map<String, Object> object)
      throws Exception {

      // Each field is set only when its key is present, so missing keys keep their current values.
      // Integer.parseInt throws on text such as "3.0", and the exception leaves load.
      if (object.containsKey("id")) {
         setId(Integer.parseInt(String.valueOf(object.get("id"))));
      }

      if (object.containsKey("upload_gid")) {
         setType(String.valueOf(object.get("upload_gid")));
      }

      // This must run after the upload_gid step, which would otherwise overwrite it. It applies
      // only when media_video is present and upload_gid reads "embed".
      if (object.containsKey("media_video") && "embed".equals(String.valueOf(object.get("upload_gid")))) {
         setType("gallery_embed");
      }

      if (object.containsKey("video_content")) {
         Map<String, Object> content = (Map<String, Object>) object.get("video_content");
         if (content.containsKey("embed")) {
            setEmbed(String.valueOf(content.get("embed")));
         }
      }

      if (object.containsKey("fname")) {
         setName(String.valueOf(object.get("fname")));
      }

      if (object.containsKey("description")) {
         setDescription(String.valueOf(object.get("description")));
      }

      if (object.containsKey("permissions")) {
         setPermissions(Integer.parseInt(String.valueOf(object.get("permissions"))));
      }

      // A date that fails to parse is ignored, so created keeps its previous value (null on a new
      // Media).
      if (object.containsKey("date_add")) {
         try {
            setDateCreated(
               dateFormat.parse(String.valueOf(object.get("date_add"))));
         } catch (Exception e) {

         }
      }

      if (object.containsKey("is_adult")) {
         // is_adult must parse as an integer, and only 1 means adult.
         setAdult(Integer.parseInt(String.valueOf(object.get("is_adult"))) == 1);
      }

      if (object.containsKey("is_spam_marked")) {
         // Only a value whose text is exactly "1.0", as a Double 1 prints, counts as marked. A
         // value that prints as "1" gives false.
         setSpamMarked(String.valueOf(object.get("is_spam_marked")).equals("1.0"));
      }

      if (object.containsKey("likes")) {
         Map<String, Object> likes = (Map<String, Object>) object.get("likes");
         if (likes.containsKey("id")) {
            setLikesId(String.valueOf(likes.get("id")));
         }
         if (likes.containsKey("count")) {
            // The count may arrive as a double. It is parsed as one and truncated, so 12.0 becomes
            // 12 and 12.7 becomes 12.
            setLikesCount(Double.valueOf(Double.parseDouble(String.valueOf(likes.get("count")))).intValue());
         }
         if (likes.containsKey("has_mine")) {
            // Only text equal to "true", ignoring case, sets the flag. Anything else, including
            // "1", clears it.
            setLikesAdded(Boolean.parseBoolean(String.valueOf(likes.get("has_mine"))));
         }
      }

      // All seven sizes are stored. A missing size key becomes the text "null" through
      // String.valueOf. A missing mediafile or thumbs map throws a NullPointerException.
      if (object.containsKey("media")) {

         Map<String, Object> mediaFile = (Map<String, Object>) object.get("media");
         Map<String, Object> mediaThumbs = (Map<String, Object>) mediaFile.get("mediafile");

         Map<String, Object> mediaThumb = (Map<String, Object>) mediaThumbs.get("thumbs");

         setPhoto("small", String.valueOf(mediaThumb.get("small")));

         setPhoto("middle", String.valueOf(mediaThumb.get("middle")));

         setPhoto("big", String.valueOf(mediaThumb.get("big")));

         setPhoto("great", String.valueOf(mediaThumb.get("great")));

         setPhoto("hgreat", String.valueOf(mediaThumb.get("hgreat")));

         setPhoto("vgreat", String.valueOf(mediaThumb.get("vgreat")));

         setPhoto("grand", String.valueOf(mediaThumb.get("grand")));

      }

      if (object.containsKey("media")) {
         Map<String, Object> mediaFile = (Map<String, Object>) object.get("media");
         Map<String, Object> mediaThumbs = (Map<String, Object>) mediaFile.get("mediafile");
         // The cast requires file_url to be a String or absent. Any other type throws a
         // ClassCastException.
         String file_url = (String) mediaThumbs.get("file_url");
         setFileUrl(file_url);
      }

      return this;
   }

   @Override
   public void update(Observable observable, Object o) {
      // Relays any Upload notification to this Media's observers, so views observing only the
      // Media still see photo changes.
      setChanged();
      notifyObservers();
   }
}
