/*
 * Abstract base for the app's screens. onCreate builds a shared shell: a toolbar, a navigation
 * drawer (only for logged-in users), and a ViewStub filled with the layout that each subclass
 * returns from getActivityLayout. Each screen registers itself with the Base singleton, adds
 * itself to History, and reports screen views to a tracker held in a static field. Observers on
 * the LanguagePages and MainMenu singletons call invalidateOptionsMenu. That call reruns
 * onPrepareOptionsMenu, which refreshes the drawer menu, the count indicator and the settings
 * menu. The class also offers permission requests, a pulsing progress view, snackbar messages and
 * helpers that format dates for display.
 */
package pl.velvotro.application;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import pl.velvotro.application.models.History;
import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.MainMenu;
import pl.velvotro.application.models.Messages;
import pl.velvotro.application.models.Settings;

/**
 * BaseActivity layout
 */
public abstract class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Subclasses hide the toolbar by overriding isActionBar, not by changing this constant.
     */
    private static final boolean actionBarEnabled = true; //action bar enable for all activities
    public GoogleApiClient client;

    // Views
    public Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Static, so each logged-in onCreate overwrites it with that activity's header views, and code
     * outside the instance can reach the current header.
     */
    public static ImageView userLogo;
    public static TextView tvUserName;
    private ActionBarDrawerToggle drawerToggle;
    private View headerLayout;

    private View mContainerView;
    private View mProgressView;

    // Other
    private boolean backNavigationEnabled = false;
    /**
     * Set by checkUserLogin(true) when it starts StartActivity; onResume then skips the language
     * refresh and message display.
     */
    private boolean needRedirect = false;
    /**
     * Becomes true in the first onResume; language change events arriving before that are ignored.
     */
    private boolean viewsAvailable = false;
    /**
     * Read by animateProgress on every cycle to decide whether the pulse keeps going.
     */
    private boolean showProgress = false;
    public boolean noHistory = false;
    /**
     * Passed to requestPermissions, and checked in onRequestPermissionsResult so that only this
     * class's own requests are handled there.
     */
    private int PERMISSION_REQUEST_CODE = 10;
    private ActivityLanguages activityLanguages;
    private ActivityMainMenu activityMainMenu;

    public FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Static, so the value is shared by every activity; when true, back finishes the screen
     * instead of navigating through History.
     */
    public static Boolean needFinishOnBackPressed = false;
    /**
     * Static and created lazily, so every activity in the process shares one tracker.
     */
    public static Tracker mTracker;
    /**
     * Synchronized, so concurrent first calls still create only one tracker. Later calls return
     * the existing instance without touching its settings.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(getString(R.string.trackerId));
            mTracker.enableExceptionReporting(true);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }

    /**
     * BaseActivity initializations
     *
     * @param savedInstanceState
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Registers this instance with Base before any menu building or navigation below, because
        // those calls run through Base.
        Base.getInstance().setActivity(this);
        // Must run before onResume, which calls setScreenName and send on this tracker.
        mTracker = getDefaultTracker();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Initialization of toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.setSubtitleTextColor(getResources().getColor(R.color.white));
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The field starts false, so the call returns false unless a subclass overrides
        // isBackNavigation. The result decides between a burger icon and a back arrow.
        backNavigationEnabled = isBackNavigation();

        // Toolbar, back navigation and drawer
        if (!isActionBar()) {// Hide action bar
            toolbar.setVisibility(View.GONE);
        }

        // The drawer, its header and the navigation menu are built only for a logged-in user;
        // guests get a drawer that is locked shut.
        if (checkUserLogin(false)) { //User login - initialization of the drawer and nav menu

            //Drawer toggle initialization
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                    this, //Host activity
                    drawerLayout,
                    !backNavigationEnabled ? toolbar : null,
                    R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                    R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
            ) {
                public void onDrawerClosed(View view) {
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }

                public void onDrawerOpened(View drawerView) {
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }
            };
            // Each open or close invalidates the options menu, so onPrepareOptionsMenu refreshes
            // the menu contents and the indicator.
            drawerLayout.setDrawerListener(drawerToggle);
            // Aligns the toggle icon with the drawer's current state. The toggle receives the
            // toolbar only when back navigation is off, and in that case it supplies the burger
            // icon.
            drawerToggle.syncState();// Synchronize the toggle state

            // Initialization of nav drawer
            navigationView = (NavigationView) findViewById(R.id.nav_view);

            // Nav header initialization
            headerLayout = navigationView.inflateHeaderView(R.layout.left_nav_header);
            userLogo = (ImageView) headerLayout.findViewById(R.id.imageUserLogo);
            // The logo bitmap is cached statically in Settings; while it is null, the header keeps
            // the image defined in its layout.
            if (Settings.mUserLogoBitmap != null) {
                userLogo.setImageBitmap(Settings.mUserLogoBitmap);
            }

            // Profile image click
            userLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    // The profile screen is started by module and class name through Base, with an
                    // empty bundle of extras.
                    Base.getInstance().startModuleActivity(
                            "users",
                            "MyProfileActivity",
                            data
                    );
                }
            });

            // User name initialization
            tvUserName = (TextView) headerLayout.findViewById(R.id.tvUserName);
            // Set once at creation; later changes to the name reach the header only through the
            // static tvUserName field.
            tvUserName.setText(Settings.getInstance().userName);

            // Colors for check
            int[][] states = {
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_checked},
                    new int[]{android.R.attr.state_selected},
                    new int[]{android.R.attr.state_enabled},
            };
            // Colors pair with the states above by index. ColorStateList takes the first state
            // that matches, so disabled items are dark gray, checked items white, selected items
            // dark gray, and other enabled items black.
            int[] colors = {
                    ContextCompat.getColor(this, R.color.gray_dk),
                    ContextCompat.getColor(this, R.color.white),
                    ContextCompat.getColor(this, R.color.gray_dk),
                    ContextCompat.getColor(this, R.color.black)
            };

            // Update color for check
            ColorStateList colorsSet = new ColorStateList(states, colors);
            navigationView.setItemTextColor(colorsSet);
            navigationView.setItemIconTintList(colorsSet);

            // States for check
            StateListDrawable state = new StateListDrawable();
            state.addState(
                    new int[]{android.R.attr.state_checked},
                    new ColorDrawable(ContextCompat.getColor(this, R.color.main_color_red_dk))
            );
            state.addState(
                    new int[]{android.R.attr.state_empty},
                    new ColorDrawable(ContextCompat.getColor(this, R.color.black))
            );
            // Checked items get the dark red background; a black drawable is registered for
            // state_empty.
            navigationView.setItemBackground(state);

            if (getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android") != 0) {
            }

            // Views selection event handler
            navigationView.setNavigationItemSelectedListener(this);
            // Base fills the drawer's menu; later refreshes happen in onPrepareOptionsMenu.
            Base.getInstance().buildMainMenu(navigationView.getMenu(), getMenuInflater());
        } else {//User has not login (guest)
            // Guests cannot swipe the drawer open, since no menu was built for them.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        if (backNavigationEnabled) {// Back arrow - istead of burger (drawer)
            // Replaces whatever navigation icon the toolbar had, and routes taps to onBackPressed
            // so they follow the same History logic as the system back key.
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // Add activity to history
        if (!noHistory) {
            // Records the class name and the intent extras, so History.back can later reopen this
            // screen with the same data. A subclass can set noHistory before this point to skip
            // the entry.
            setHistory();
        }

        // Indicator number
        TextView indicator = (TextView) findViewById(R.id.main_menu_indicator);
        // Hidden at first; onResume and onPrepareOptionsMenu show it again with the count when it
        // applies.
        indicator.setVisibility(View.GONE);

        // Inflation of content layout
        ViewStub stub = (ViewStub) findViewById(R.id.stub);
        stub.setLayoutResource(getActivityLayout());
        // The subclass layout is inflated here, so views that subclasses look up after
        // super.onCreate exist only from this point on.
        stub.inflate();

        mContainerView = findViewById(R.id.container);
        mProgressView = findViewById(R.id.progress);
        // Starts with the content visible and the progress view hidden.
        showProgress(false);

        // Languages selection event handler
        activityLanguages = new ActivityLanguages(new OnLanguageChangeListener() {
            @Override
            public void OnChange() {
                if (viewsAvailable) {
                    // Runs only once the activity has resumed at least once.
                    setLangs(true);
                }
            }
        });

        // Main menu selection event handler
        activityMainMenu = new ActivityMainMenu();

        // The client is connected in onStart and disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).addApi(Auth.GOOGLE_SIGN_IN_API).build();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        }
    }

    /**
     * Returns true only when every permission in the list is already granted. Otherwise it
     * requests just the missing ones and returns false, and the answer arrives later in
     * onRequestPermissionsResult. The caller has to repeat its action after the user has granted
     * access. An empty list returns true with no request.
     */
    public boolean getPermissions(ArrayList<String> perms) {
        ArrayList<String> non_granted = new ArrayList();
        for (String perm : perms) {
            int granted = ContextCompat.checkSelfPermission(this, perm);
            if (granted != PackageManager.PERMISSION_GRANTED)
                non_granted.add(perm);
        }

        boolean rtn;
        if (non_granted.size() > 0) {
            String perms_to_permit[] = non_granted.toArray(new String[non_granted.size()]);
            Log.d("Perms", "Permissions granted = " + perms_to_permit);

            ActivityCompat.requestPermissions(this, perms_to_permit, PERMISSION_REQUEST_CODE);
            rtn = false;
        } else {
            rtn = true;
        }
        return rtn;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            Boolean error = false;
            // Any single denial marks the whole request as failed. An empty result array counts as
            // no denial.
            for(int result : grantResults){
                if(result != PackageManager.PERMISSION_GRANTED){
                    error = true;
                }
            }
            if(error){
                // The message is queued in Messages rather than shown, so the screen reached by
                // going back displays it in its onResume.
                Messages.getInstance().add("Can't get access to this function! No permissions granted");
                onBackPressed();
            }else{
                // Nothing is retried automatically; the user has to trigger the action again.
                showMessage("Permissions granted! Please try again.");
            }
        }
    }

    /**
     * To set Base activity class on Resume
     */
    @Override protected void onResume() {
        super.onResume();
        // Registers again on return, so Base points at the screen that is now in the foreground.
        Base.getInstance().setActivity(this);
        String activityName = this.getClass().getCanonicalName();
        mTracker.setScreenName("Activity~" + activityName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        viewsAvailable = true;
        // When a login redirect is in progress, this screen is being left, so its menus and
        // messages are not refreshed.
        if (!needRedirect) {
            setLangs();
            TextView indicator = (TextView) findViewById(R.id.main_menu_indicator);
            indicator.setVisibility(View.GONE);
            if (!backNavigationEnabled) {
                if (checkUserLogin(false)) {
                    //Menu number set
                    int count = MainMenu.getInstance().getCount();
                    // Shown only to logged-in users on screens without back navigation. For
                    // example, a count of 3 displays "3"; a count of 0 leaves the indicator
                    // hidden.
                    if (count > 0) {
                        indicator.setText(String.valueOf(count));
                        indicator.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Messages queued by any screen, including the denial in onRequestPermissionsResult,
            // are shown here joined into one snackbar.
            String messages[] = Messages.getInstance().get();
            if (messages.length > 0) {
                showMessages(messages);
            }
        }
    }

    /**
     * Check is action bar enabled
     *
     * @return boolean checked or not
     */
    public boolean isActionBar() {
        return actionBarEnabled;
    }

    /**
     * Check is back navigation enabled
     *
     * @return boolean checked or not
     */
    public boolean isBackNavigation() {
        return backNavigationEnabled;
    }

    public void setHistory() {
        History.getInstance().add(this.getClass().getCanonicalName(), getIntent().getExtras());
    }

    /**
     * Shortcut that subclasses can override; it delegates to setLangs(true).
     */
    protected LanguagePages setLangs() {
        return setLangs(true);
    }

    /**
     * Set languages
     *
     * @param init boolean
     * @return LanguagePages
     */
    protected LanguagePages setLangs(boolean init) {
        // Refreshes the text indirectly: invalidating the menu reruns onPrepareOptionsMenu, which
        // rebuilds the menus through Base.
        invalidateOptionsMenu();
        return LanguagePages.getInstance();
    }

    @Override
    public void onBackPressed() {
        // An open drawer takes the first back press; only a later press navigates.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (needFinishOnBackPressed) {
                History.getInstance().removeLastActivityFromHistory();
                finish();
            } else {
                History.getInstance().back(this);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Base performs the navigation. The drawer is closed afterwards, and true marks the item
        // as handled.
        Base.getInstance().onNavigationItemSelected(item, this);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        TextView indicator = (TextView) findViewById(R.id.main_menu_indicator);
        indicator.setVisibility(View.GONE);
        // Logged-in users and guests get different settings menus, chosen at each menu creation.
        int menuId = (checkUserLogin(false)) ? R.menu.settings_menu_user : R.menu.settings_menu_guest;
        getMenuInflater().inflate(menuId, menu);
        return true;
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        if (checkUserLogin(false)) {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // Runs on every invalidation, for example a drawer open or close, a language change or
            // a MainMenu update, so the drawer items stay current.
            Base.getInstance().refreshMainMenu(navigationView.getMenu());

            // Menu indicator
            TextView indicator = (TextView) findViewById(R.id.main_menu_indicator);
            indicator.setVisibility(View.GONE);
            if (!backNavigationEnabled) {
                int count = MainMenu.getInstance().getCount();
                if (count > 0) {
                    indicator.setText(String.valueOf(count));
                    indicator.setVisibility(View.VISIBLE);
                }
            }
            int activeMenuItemId = getActiveMenuItemId();
            if (activeMenuItemId > 0) {
                // Highlights the drawer item for this screen; a subclass that does not override
                // getActiveMenuItemId returns 0, and nothing is checked.
                navigationView.setCheckedItem(activeMenuItemId);
            }
        }

        // Runs for guests as well as logged-in users.
        Base.getInstance().refreshSettingsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Subclasses return the drawer item id of their own screen; values of zero or below leave the
     * selection unchanged.
     */
    protected int getActiveMenuItemId() {
        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Base gets the item id first; the framework default runs only when Base returns false.
        return Base.getInstance().onOptionsItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * To check user login
     *
     * @param isNeedRedirect user redirection or not
     * @return boolean
     */
    public boolean checkUserLogin(boolean isNeedRedirect) {
        // The result mirrors Settings.isUserLogin. With redirection requested and no login, the
        // method also flags needRedirect and starts StartActivity, but it still returns false, so
        // callers should stop their own setup.
        boolean isLogin = true;
        if (!Settings.isUserLogin()) {
            isLogin = false;
            if (isNeedRedirect) {
                needRedirect = true;
                Base.getInstance().startApplicationActivity("StartActivity");
            }
        }
        return isLogin;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar height dimension by name; returns 0 when the resource
        // is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void showMessage(String message) {
        // Long snackbar anchored to the content view; the "Action" button has no listener.
        Snackbar.make(findViewById(R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }

    public void showMessages(String[] messages) {
        // For example, {"A", "B"} becomes the single message "A, B".
        showMessage(TextUtils.join(", ", messages));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        // Stored before anything else, so a running animateProgress loop stops at its next check
        // when show is false.
        showProgress = show;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set both immediately and again when the fade ends, so the final state
            // is correct even if an animation is replaced or cut short.
            mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
            mContainerView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
            // Started even when show is false; in that case it plays one shrink cycle and then
            // stops, because showProgress is already false.
            animateProgress();
        } else {
            // Older platforms get an instant swap without fades.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void animateProgress() {
        // Shrinks the progress view from 0.4 to 0.3 scale over 500 ms.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(mProgressView, "scaleX", new float[]{0.4F, 0.3F});
        scaleXAnimator.setDuration(500L);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(mProgressView, "scaleY", new float[]{0.4F, 0.3F});
        scaleYAnimator.setDuration(500L);
        final AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleXAnimator, scaleYAnimator);
        scaleDown.start();
        Handler handler = new Handler();
        // After 1000 ms the set is cancelled and restarted if progress is still shown, so the view
        // pulses about once a second. The Handler posts to the thread that called this method.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scaleDown.cancel();
                if (showProgress) {
                    animateProgress();
                }
            }
        }, 1000L);
    }

    /**
     * Langauges (observer pattern)
     */
    public class ActivityLanguages implements Observer {
        /**
         * Receives every LanguagePages notification; the listener that onCreate passes in checks
         * viewsAvailable before it refreshes anything.
         */
        private OnLanguageChangeListener handler;

        public ActivityLanguages(OnLanguageChangeListener handler) {
            this.handler = handler;
            // Subscribes in the constructor; onDestroy removes the subscription.
            LanguagePages.getInstance().addObserver(this);
        }

        @Override public void update(Observable observable, Object data) {
            this.handler.OnChange();
        }
    }

    /**
     * Listener with an empty OnChange body; callers override OnChange with anonymous subclasses,
     * as onCreate does.
     */
    public class OnLanguageChangeListener {
        public void OnChange() {
        }
    }

    /**
     * Menus (observer pattern)
     */
    public class ActivityMainMenu implements Observer {
        public ActivityMainMenu() {
            MainMenu.getInstance().addObserver(this);
        }

        @Override public void update(Observable observable, Object data) {
            // Any MainMenu change leads to onPrepareOptionsMenu, which rebuilds the drawer and
            // updates the indicator count.
            invalidateOptionsMenu();
        }
    }

    /**
     * The observers that onCreate added to the language and menu singletons go with the activity.
     */
    @Override
    protected void onDestroy() {
        // The observers are inner classes that hold a reference to this activity, so leaving them
        // registered would keep the destroyed activity reachable from the singletons.
        LanguagePages.getInstance().deleteObserver(activityLanguages);
        MainMenu.getInstance().deleteObserver(activityMainMenu);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        // The App Indexing view action uses the app's package name in an android-app URI; onStop
        // builds the same action to end it.
        Action viewAction = Action.newAction("http://schema.org/ViewAction","Base Page",Uri.parse("android-app://" + Base.getInstance().getApplicationPackageName() + "/http/"));
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction("http://schema.org/ViewAction","Base Page",Uri.parse("android-app://" + Base.getInstance().getApplicationPackageName() + "/http/"));
        // The view is ended while the client is still connected, and only then is the client
        // disconnected.
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    public void hideInput(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // With no focused view, getCurrentFocus returns null. The resulting exception is
            // caught, and the keyboard stays as it is.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            //Nothing to do in this case
        }
    }

    public static String formatDateAndTime(Date unformattedDate){
        String resultDate = "";
        Date todayDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {

            SimpleDateFormat dateFormat;
            // Comparing yyyyMMdd strings in the default time zone tests for the same calendar day;
            // today's dates show only the time, for example "9:05".
            if(sdf.format(unformattedDate).equals(sdf.format(todayDate))){
                dateFormat = new SimpleDateFormat("H:mm");
            } else {
                Calendar calendarToday = Calendar.getInstance();
                calendarToday.setTime(todayDate);
                Calendar calendarDate = Calendar.getInstance();
                calendarDate.setTime(unformattedDate);
                // Dates from other days in the same year show day and short month name; older or
                // future years add a two-digit year. Month names follow the default locale.
                if(calendarToday.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR)) {
                    dateFormat = new SimpleDateFormat("d MMM");
                } else {
                    dateFormat = new SimpleDateFormat("d MMM, yy");
                }
            }
            // Formatting failures, including a null date, are caught and leave the empty string as
            // the result.
            resultDate = dateFormat.format(unformattedDate);
        } catch (Exception e){
            e.printStackTrace();
        }
        return resultDate;
    }

    public static String formatDateAndTime(String unformattedDateStr){
        String resultDate = "";
        // Input must match yyyy-MM-dd HH:mm:ss. An unparseable string leaves the date null, the
        // formatting step below then throws, and the catch returns an empty string.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date unformattedDate = null;
        try {
            unformattedDate = format.parse(unformattedDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date todayDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {

            SimpleDateFormat dateFormat;
            // Same branching as the Date overload: time only for today, day and month within this
            // year, day, month and year otherwise.
            if(sdf.format(unformattedDate).equals(sdf.format(todayDate))){
                dateFormat = new SimpleDateFormat("H:mm");
            } else {
                Calendar calendarToday = Calendar.getInstance();
                calendarToday.setTime(todayDate);
                Calendar calendarDate = Calendar.getInstance();
                calendarDate.setTime(unformattedDate);
                if(calendarToday.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR)) {
                    dateFormat = new SimpleDateFormat("d MMM");
                } else {
                    dateFormat = new SimpleDateFormat("d MMM, yy");
                }
            }
            resultDate = dateFormat.format(unformattedDate);
        } catch (Exception e){
            e.printStackTrace();
        }
        return resultDate;
    }

    /**
     * Layout resource inflated into the ViewStub during BaseActivity.onCreate.
     */
    public abstract int getActivityLayout();
}
