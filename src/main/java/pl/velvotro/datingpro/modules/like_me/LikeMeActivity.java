/*
 * Shows candidate profiles as a stack of cards in a ViewFlipper; the front card can be liked or
 * skipped with buttons or with a horizontal fling. onCreate first checks the login, and if
 * AuthUser.getActivity() is false it adds the activation message and opens MyProfileActivity
 * instead. Otherwise it wires the controls and calls populateData, which asks LikeMeApiClient for
 * users and builds one LikeMeUser card per user. The users list, the flipper's children and count
 * move together: index 0 is treated as the front card, and removeUser drops all three at once.
 * actionLike posts a like and, when the reply reports a match, opens MatchActivity with the
 * matched user's details.
 */
package pl.velvotro.datingpro.modules.like_me;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Messages;
import pl.velvotro.datingpro.R;
import pl.velvotro.datingpro.modules.like_me.api.LikeMeApiClient;
import pl.velvotro.datingpro.modules.like_me.handlers.LikeMeResponseHandler;
import pl.velvotro.datingpro.modules.like_me.models.LikeMeUser;
import pl.velvotro.datingpro.modules.users.models.AuthUser;
import pl.velvotro.datingpro.modules.users.models.User;

public class LikeMeActivity extends BaseActivity {

    /**
     * Cards left in the stack. It is set from the reply length and decremented by removeUser, and
     * it guards like, skip and fling so none of them acts on an empty stack.
     */
    private int count = 0;

    private ViewFlipper mCardView;
    private TextView mNoUsers;
    private LinearLayout mLikeMeLayout;
    private LinearLayout mNoUsersLayout;
    private Button mLikeView;
    private Button mSkipView;
    private Button mSearch;
    private Button mBtnInfo;
    private Button mReloadBtn;

    /**
     * Cards in display order; like, skip and the info button all act on index 0.
     */
    private ArrayList<LikeMeUser> users = new ArrayList<>();
    private int position = 0;

    private GestureDetector detector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkUserLogin(true)) {
            if (!AuthUser.getInstance().getActivity()) {
                Messages.getInstance().add(LanguagePages.getInstance().get("text_activate", getString(R.string.text_activate)));
                Base.getInstance().startModuleActivity("users", "MyProfileActivity");
            } else {
                // Created before the touch listener below, which forwards every touch on the cards
                // to it.
                detector = new GestureDetector(this, new SwipeGestureDetector());

                mLikeMeLayout = (LinearLayout) findViewById(R.id.like_me_layout);
                mLikeMeLayout.setVisibility(View.GONE);

                mNoUsersLayout = (LinearLayout) findViewById(R.id.no_users_layout);
                mNoUsersLayout.setVisibility(View.GONE);

                mCardView = (ViewFlipper) findViewById(R.id.card);
                mCardView.setInAnimation(this, android.R.anim.fade_in);
                mCardView.setOutAnimation(this, android.R.anim.fade_out);
                // Touches on the cards go to the swipe detector, which likes or skips on a fling.
                mCardView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return detector.onTouchEvent(event);
                    }
                });
                mCardView.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });

                mReloadBtn = (Button) findViewById(R.id.reloadBtn);
                mReloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empties the local list and count, then loads again with reload set to
                        // true, where the first load from onCreate passes false.
                        mNoUsersLayout.setVisibility(View.GONE);
                        users.clear();
                        count = 0;
                        showProgress(true);
                        populateData(true);
                    }
                });

                mNoUsers = (TextView) findViewById(R.id.no_users);

                mSearch = (Button) findViewById(R.id.button_search);
                mSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Base.getInstance().startModuleActivity("users", "SearchActivity");
                    }
                });

                mLikeView = (Button) findViewById(R.id.like);
                mLikeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (count > 0) {
                            actionLike();
                        }
                    }
                });

                mSkipView = (Button) findViewById(R.id.skip);
                mSkipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (count > 0) {
                            removeUser();
                        }
                    }
                });

                mBtnInfo = (Button) findViewById(R.id.btnInfo);
                mBtnInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        // Opens the profile of the front card's user, passing the id under the
                        // "id" key.
                        bundle.putInt("id", users.get(0).getUser().getId());
                        Base.getInstance().startModuleActivity("users", "ProfileActivity", bundle);
                    }
                });

                showProgress(true);
                populateData(false);
            }
        }
    }

    private void actionLike() {
        // The front user is captured now, because the reply arrives later, when index 0 may
        // already hold another card.
        final User user = users.get(0).getUser();
        final LikeMeUser likeMeUser = users.get(0);
        LikeMeApiClient.getInstance().likeUser(user, new LikeMeResponseHandler() {
            @Override
            public void onSuccess(boolean match) {
                // Only while the liked card is still in front: a skip or a second like tapped
                // before this reply has already removed it.
                if (users.indexOf(likeMeUser) == 0) {
                    removeUser();
                }
                if (match) {
                    // The big icon goes to MatchActivity as PNG bytes under "user_icon" (none
                    // while the photo has not loaded or failed to). PNG is lossless, so the
                    // quality value 100 has no effect. The bundle keys here are the ones
                    // MatchActivity reads.
                    Bitmap bmp = likeMeUser.getUser().getIcon().get("big");
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    if (bmp != null) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    }
                    byte[] byteArray = stream.toByteArray();
                    String userName = likeMeUser.getUser().getName();
                    int userId = likeMeUser.getUser().getId();
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("user_icon", byteArray);
                    bundle.putString("name", userName);
                    bundle.putString("logo", likeMeUser.getUser().getIcon().getImagePath("small"));
                    bundle.putInt("user_id", userId);
                    Base.getInstance().startModuleActivity("like_me", "MatchActivity", bundle);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                // On failure only the errors are shown; the card stays in front.
                showMessages(errors);
            }
        });
    }

    @Override
    public int getActivityLayout() {
        return R.layout.content_like_me;
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages languagePages = super.setLangs();
        getSupportActionBar().setTitle(languagePages.get("page_like_me", getTitle().toString()));
        mNoUsers.setText(languagePages.get("no_like_me_users", getString(R.string.no_like_me_users)));
        mSearch.setText(languagePages.get("btn_go_to_search", getString(R.string.btn_go_to_search)));
        mReloadBtn.setText(languagePages.get("action_reload", getString(R.string.action_reload)));
        return languagePages;
    }

    /**
     * Requests the user list. An empty reply switches to the no-users layout. Otherwise the card
     * layout is shown, one card is added per user in reply order, and the flipper is set to show
     * child 0. Inside onSuccess the parameter users shadows the field, so count comes from the
     * reply while addUser appends to the field list.
     */
    private void populateData(Boolean reload) {
        LikeMeApiClient.getInstance().getUsers(reload, new LikeMeResponseHandler() {
            @Override
            public void onSuccess(User[] users) {
                count = users.length;
                Log.d("LikeMe", "LikeMeCount = " + count);
                if (count == 0) {
                    Log.d("LikeMe", "LikeMeCount 0");
                    showProgress(false);
                    mLikeMeLayout.setVisibility(View.GONE);
                    mNoUsersLayout.setVisibility(View.VISIBLE);
                } else {
                    mNoUsersLayout.setVisibility(View.GONE);
                    mLikeMeLayout.setVisibility(View.VISIBLE);
                    mCardView.invalidate();
                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    display.getMetrics(metrics);
                    int size = 200;

                    for (User user : users) {
                        addUser(user, size);
                    }
                    showProgress(false);
                    mCardView.setDisplayedChild(0);
                    // findViewById on the flipper returns the first match in child order, which is
                    // the front card's name view; a TextView must be selected for marquee text to
                    // scroll.
                    mCardView.findViewById(R.id.name).setSelected(true);
                }
            }

            @Override
            public void onFailure(String[] errors) {
                // On failure the no-users layout is shown, and the card layout keeps whatever
                // visibility it had.
                showProgress(false);
                showMessages(errors);
                mNoUsersLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected int getActiveMenuItemId() {
        return R.id.nav_like_me;
    }

    /**
     * Each LikeMeUser is built with the flipper and the given size, and is appended to the end of
     * the stack.
     */
    private void addUser(User user, int size) {
        users.add(new LikeMeUser(mCardView, user, size));
    }

    /**
     * Removes the front card. The callers check count > 0 before calling, because users.get(0) and
     * removeViewAt(0) need at least one card. When the last card goes, the empty layout replaces
     * the card layout. Otherwise the new front card's name view is selected, found as in
     * populateData.
     */
    private void removeUser() {
        users.get(0).getView().setVisibility(View.GONE);
        users.remove(0);
        mCardView.removeViewAt(0);
        count--;
        if (count == 0) {
            mLikeMeLayout.setVisibility(View.GONE);
            mNoUsersLayout.setVisibility(View.VISIBLE);
        } else {
            mCardView.findViewById(R.id.name).setSelected(true);
        }
    }

    // ----------------------------
    //  Action bar menu
    // ----------------------------

    /**
     * Inflates the like-me menu into the action bar.
     *
     * @param menu The menu to render
     * @return Was a menu successfully rendered? Always true, in this case.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.like_me_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // hide all items
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        LanguagePages languagePages = LanguagePages.getInstance();
        menu.findItem(R.id.action_like_me_my_matches)
                .setVisible(true)
                .setTitle(languagePages.get("page_matches", getString(R.string.title_activity_matches)));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.action_like_me_my_matches) {
            Base.getInstance().startModuleActivity("like_me", "MatchesActivity");
            // Invalidating the menu makes Android call onPrepareOptionsMenu again.
            invalidateOptionsMenu();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        // Drops the card objects before the base class finishes destruction.
        users.clear();
        super.onDestroy();
        getDelegate().onDestroy();
    }

    // Gestures
    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_DISTANCE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        /**
         * Returning true on the down event is what makes GestureDetector keep tracking the
         * gesture, so onFling is reached.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * A fling counts only when the horizontal travel is larger than the vertical, above 100
         * px, faster than 100 px/s horizontally, and cards remain. Leftward means like and
         * rightward means skip. Example: x from 400 to 250 with y changing by 30 at -900 px/s
         * gives distanceX -150, so actionLike runs.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            Log.d("Distance", "DistanceX = " + distanceX);
            Boolean result = true;
            Boolean likeGesture;
            if (distanceX < 0) {
                likeGesture = true;
            } else {
                likeGesture = false;
            }
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD && Math.abs(distanceX) > 0 && count > 0) {
                if (likeGesture) {
                    actionLike();
                } else {
                    removeUser();
                }
            }
            return false;
        }
    }
}
