/*
 * Shows one user's media gallery in a ViewFlipper that the user swipes through. Tapping an item
 * opens it full screen, and the menu offers delete and edit on the user's own gallery or spam
 * reporting on someone else's. onCreate reads the user and media ids, sets edit by comparing the
 * user id with the logged-in user, and calls populateData, which fetches the gallery
 * asynchronously and builds one GalleryPhoto per item. A fling changes the flipper's child, and
 * when the fade-in ends, showPhoto syncs position, the title and the menu. The photos list index
 * and the flipper child index are treated as the same, so both must change together.
 */
package pl.velvotro.datingpro.modules.media;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.datingpro.modules.media.api.MediaApiClient;
import pl.velvotro.datingpro.modules.media.handlers.MediaResponseHandler;
import pl.velvotro.datingpro.modules.media.models.GalleryPhoto;
import pl.velvotro.datingpro.modules.media.models.Media;
import pl.velvotro.datingpro.modules.users.models.AuthUser;

public class GalleryActivity extends BaseActivity {
    /**
     * One detector is fed both by the flipper's touch listener and by dispatchTouchEvent.
     */
    private GestureDetector detector;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    private ViewFlipper mPhotos;
    /**
     * count holds the server's total, not photos.size(). It is the "m" in the title, and a
     * successful delete decrements it.
     */
    private int userId, count = 0;
    private String userName;
    /**
     * True only when the gallery belongs to the logged-in user. It picks the menu resource and is
     * passed into each GalleryPhoto.
     */
    private boolean edit = false;
    private ArrayList<GalleryPhoto> photos = new ArrayList<>();
    /**
     * Index of the current item, used both for photos and for the flipper's children.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gesture detection
        detector = new GestureDetector(this, new SwipeGestureDetector());
        mPhotos = (ViewFlipper) findViewById(R.id.photos);
        mPhotos.setInAnimation(this, android.R.anim.fade_in);
        // The detector is only fed once photos exist, because its tap handler reads
        // photos.get(position). Returning false leaves the event unconsumed by this listener.
        mPhotos.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (photos.size() != 0) {
                    detector.onTouchEvent(event);
                }

                return false;
            }

        });
        mPhotos.setOutAnimation(this, android.R.anim.fade_out);
        // Position is synced only when the fade-in finishes, so the title and menu follow the
        // child that showNext or showPrevious has actually displayed.
        mPhotos.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showPhoto(mPhotos.getDisplayedChild());
            }
        });

        // If the extras are missing, or either id is 0, MainActivity is started instead of loading
        // a gallery.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Base.getInstance().startApplicationActivity("MainActivity");
        } else {
            userId = extras.getInt("user_id", 0);
            int mediaId = extras.getInt("media_id", 0);
            userName = extras.getString("user_name");
            if (userName == null) userName = "";
            if (userId == 0 || mediaId == 0) {
                Base.getInstance().startApplicationActivity("MainActivity");
            } else {
                int authUserId = AuthUser.getInstance().load().getId();
                if (userId == authUserId) {
                    edit = true;
                }
                populateData(userId, mediaId);
            }
        }
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_gallery;
    }

    @Override
    public boolean isBackNavigation() {
        return true;
    }

    /**
     * Runs the title update each time language pages are set. Before the gallery loads, the title
     * is formatted with 1 and 0.
     */
    @Override
    protected LanguagePages setLangs() {
        return setHeader(super.setLangs());
    }

    /**
     * Asynchronous. The flipper is filled only in onSuccess, and onFailure leaves it empty.
     */
    private void populateData(int userId, final int mediaId) {
        MediaApiClient.getInstance().getUserGallery(userId, new MediaResponseHandler() {
            @Override
            public void onSuccess(Media[] data, int total) {
                count = total;
                if (total != 0) {
                    int photoSize;
                    // The size comes from the flipper's width in landscape and its height in
                    // portrait, capped at 300. For example, a height of 1200 gives 300, while 250
                    // stays 250.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        photoSize = mPhotos.getWidth();
                    } else {
                        photoSize = mPhotos.getHeight();
                    }
                    if (photoSize > 300) {
                        photoSize = 300;
                    }
                    for (Media img : data) {
                        addPhoto(img, photoSize);
                        // The item whose id matches the requested media becomes current. If
                        // several items share the id, the last one wins. If none matches, position
                        // keeps its earlier value (0 at start).
                        if (img.getId() == mediaId) {
                            position = photos.size() - 1;
                        }
                    }
                    mPhotos.setDisplayedChild(position);
                    showPhoto(position);
                }
            }

            @Override
            public void onFailure(String[] errors) {
            }
        });
    }

    /**
     * Opens ViewImageActivity for the current item. is_gallery plus the user and media ids let
     * that screen send the user back to this gallery at the same item.
     */
    private void onPhotoClick() {
        GalleryPhoto photo = photos.get(position);
        String imageUrl = photo.getMedia().getFileUrl();
        int mediaId = photo.getMedia().getId();
        String mediaType = photo.getMedia().getType();
        String mediaName = photo.getMedia().getName();
        Bundle bundle = new Bundle();
        bundle.putInt("user_id", userId);
        bundle.putInt("media_id", mediaId);
        bundle.putString("media_type", mediaType);
        // For embeds, image_url carries the embed markup rather than a file URL.
        if (mediaType.equals("gallery_embed"))
            imageUrl = photo.getMedia().getEmbed();
        bundle.putString("image_url", imageUrl);
        bundle.putString("user_name", userName);
        bundle.putString("media_name", mediaName);
        bundle.putBoolean("is_gallery", true);
        Base.getInstance().startModuleActivity("media", "ViewImageActivity", bundle);
    }

    /**
     * The event goes through the normal view dispatch first. The detector's result is then
     * returned as the dispatch result.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return detector.onTouchEvent(ev);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (edit) {
            getMenuInflater().inflate(R.menu.media_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.spam_menu, menu);
        }
        return true;
    }

    /**
     * Runs after each invalidateOptionsMenu from showPhoto. The size check keeps an empty list, or
     * a position past its end, from being indexed. Titles come from LanguagePages, with string
     * resources as fallback.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (edit) {
            if (photos.size() > position) {
                menu.findItem(R.id.action_photo_delete).setVisible(true).setTitle(LanguagePages.getInstance().get("gallery_btn_delete", getString(R.string.action_photo_delete)));
                menu.findItem(R.id.action_photo_edit).setVisible(true).setTitle(LanguagePages.getInstance().get("text_edit_photo", getString(R.string.action_photo_edit)));
            } else {
                menu.findItem(R.id.action_photo_delete).setVisible(false);
            }
        } else {
            // Mark is offered only while the current media is not spam-marked. Unmark is always
            // hidden.
            if (photos.size() > position && !photos.get(position).getMedia().isSpamMarked()) {
                menu.findItem(R.id.action_spam_mark).setVisible(true).setTitle(LanguagePages.getInstance().get("action_spam_mark", getString(R.string.action_spam_mark)));
                menu.findItem(R.id.action_spam_unmark).setVisible(false);
            } else {
                menu.findItem(R.id.action_spam_mark).setVisible(false);
                menu.findItem(R.id.action_spam_unmark).setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // On success, the item is removed from both the list and the flipper at the same index.
        // When count reaches 0, History goes back. Otherwise position is clamped: with 3 items,
        // deleting index 2 gives count 2 and position 1.
        if (id == R.id.action_photo_delete) {
            MediaApiClient.getInstance().deleteImage(photos.get(position).getMedia(), new MediaResponseHandler() {
                @Override
                public void onSuccess(String[] messages) {
                    photos.remove(position);
                    mPhotos.removeViewAt(position);
                    count--;
                    if (count == 0) {
                        History.getInstance().back();
                    } else {
                        if (position >= count) {
                            position = count - 1;
                        }
                        showMessages(messages);
                    }
                }

                @Override
                public void onFailure(String[] errors) {
                    showMessages(errors);
                }
            });
        }
        if (id == R.id.action_photo_edit) {
            Bundle bundle = new Bundle();
            // The editor receives only the media id and the user name.
            bundle.putInt("id", photos.get(position).getMedia().getId());
            bundle.putString("user_name", userName);
            Base.getInstance().startModuleActivity("media", "EditImageGalleryActivity", bundle);
        }

        // Reports the current media as a "media_object" through SpamActivity, then refreshes the
        // menu.
        if (id == R.id.action_spam_mark) {
            Bundle bundle = new Bundle();
            bundle.putString("type_gid", "media_object");
            bundle.putInt("object_id", photos.get(position).getMedia().getId());
            bundle.putInt("user_id", userId);
            bundle.putString("user_name", userName);
            Base.getInstance().startModuleActivity("spam", "SpamActivity", bundle);
            invalidateOptionsMenu();
            return true;
        }
        if (id == R.id.action_spam_unmark) {
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void addPhoto(Media media, int size) {
        // Photos are appended in server order, so list indexes line up with the response order
        // that populateData scans.
        photos.add(new GalleryPhoto(mPhotos, userName, edit, media, size));
    }

    private void showPhoto(int pos) {
        // position must be set before setHeader, which formats the title from it.
        this.position = pos;
        setHeader(LanguagePages.getInstance());
        invalidateOptionsMenu();
    }

    /**
     * The header_file and n_of_m language strings build the title, and the [n] and [m]
     * placeholders become %d for String.format. For example, "Photo" with "[n] of [m]" gives
     * "Photo %d of %d", and with position 2 and count 5 this yields "Photo 3 of 5". If either
     * string is empty, R.string.photo_of is used instead. The content is returned so setLangs can
     * pass it through.
     */
    private LanguagePages setHeader(LanguagePages content) {
        String file = content.get("header_file");
        String number = content.get("n_of_m").replace("[n]", "%d").replace("[m]", "%d");
        String title;
        if (file.isEmpty() || number.isEmpty()) {
            title = getString(R.string.photo_of);
        } else {
            title = file + ' ' + number;
        }
        getSupportActionBar().setTitle(String.format(title, position + 1, count));

        return content;
    }

    /**
     * Turns taps into opening the item and horizontal flings into moving between items.
     */
    private final class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // Raw screen coordinates are used because isPointInsideView compares against on-screen
            // locations. Taps on the likes box or the toolbar do not open the item.
            if (photos.size() != 0 &&
                    !isPointInsideView(event.getRawX(), event.getRawY(), photos.get(position).likesBox) &&
                    !isPointInsideView(event.getRawX(), event.getRawY(), toolbar)) {
                onPhotoClick();
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent arg0) {
            // Returning true makes the detector report the down event as handled, and
            // dispatchTouchEvent passes that result on.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            float xDiff = e2.getX() - e1.getX();
            float yDiff = e2.getY() - e1.getY();

            // A swipe must be mostly horizontal, cover more than 100 px and move faster than 100
            // px/s. For example, xDiff -150, yDiff 40 and velocityX -800 lead to showNext. A
            // rightward swipe shows the previous item, and ViewFlipper wraps around at either end.
            if ((Math.abs(xDiff) > Math.abs(yDiff)) && (Math.abs(xDiff) > SWIPE_DISTANCE_THRESHOLD)
                    && (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
                if (xDiff > 0) {
                    mPhotos.showPrevious();
                } else {
                    mPhotos.showNext();
                }
                return true;
            }
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Empties the photo list before the activity's teardown.
        photos.clear();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Compares against the view's top-left corner on screen. The inequalities are strict, so
     * points exactly on an edge count as outside.
     */
    public static boolean isPointInsideView(float x, float y, View view) {
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        return ((x > viewX && x < (viewX + view.getWidth())) && (y > viewY && y < (viewY + view.getHeight())));
    }
}
