/*
 * Keeps the running Application in a static field so that static helpers can reach resources, the
 * content resolver and preferences, and leaves the module dependencies, menus and media slider to
 * subclasses. Activities are started by fully qualified class name, built from one of three
 * package prefixes and loaded with Class.forName. The activity last passed to setActivity serves
 * as the launch context, is compared with the target to skip a restart, and is finished after the
 * launch. Screens must call setActivity for that check and the finishing to take effect, and every
 * static helper needs onCreate to have run first.
 */
package pl.velvotro.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import pl.velvotro.application.handlers.MobileResponseHandler;
import pl.velvotro.application.models.Messages;
import pl.velvotro.application.models.Settings;
import pl.velvotro.application.models.Slider;

/**
 * Application base: the running instance, its settings and the start of activities by name
 */
public abstract class Base extends Application {
    private static final String TAG = "BASE";
    /**
     * Module prefix: startModuleActivity("users_payments", "ServicesActivity") resolves to
     * pl.velvotro.datingpro.modules.users_payments.ServicesActivity.
     */
    private static final String MODULES_PACKAGE = "pl.velvotro.datingpro.modules.";
    private static final String APPLICATION_PACKAGE = "pl.velvotro.datingpro.application.";
    private static final String BASE_PACKAGE = "pl.velvotro.application.";

    /**
     * Assigned in onCreate; every static helper dereferences it, so calling one before the
     * application is created throws NullPointerException.
     */
    protected static Base mInstance;

    /**
     * Null until setActivity is called; while null, launches use the application context in a new
     * task and nothing is finished.
     */
    private Activity activity;
    private String apiUrl = "";
    private String facebookAppId = "";
    private String googleAppId = "";
    private String applicationName = "";

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static Base getInstance() {
        return mInstance;
    }

    /**
     * @return texts shown when the server gave no usable answer
     */
    public static String[] getApiError() {
        return new String[]{mInstance.getString(R.string.error_api)};
    }

    /**
     * @return gids of the server's modules that the application depends on
     */
    public static String[] getActiveModules() {
        ArrayList<String> active = new ArrayList<>();
        // Returns only gids that are both listed by getDependencies and keys of the server's
        // modules map, in dependency order, and a null map gives an empty array; for example,
        // dependencies {"a","b"} and module keys {"b","c"} give {"b"}.
        Map<String, Object> modules = Settings.getInstance().getModules();
        if (modules != null) {
            for (String gid : mInstance.getDependencies()) {
                if (modules.containsKey(gid)) {
                    active.add(gid);
                }
            }
        }
        return active.toArray(new String[active.size()]);
    }

    public static SharedPreferences getApplicationSharedPreferences(String name, int mode) {
        return mInstance.getSharedPreferences(name, mode);
    }

    public static int dipToPixels(Context context, float dipValue) {
        // The cast truncates toward zero, so 10dp at density 2.75 gives 27.5 and returns 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    public static Bitmap getBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * @return the bitmap turned as the EXIF orientation of the image at uri says
     */
    public static Bitmap getOrientedBitmap(Bitmap bitmap, Uri uri) throws Exception {
        // The stream is read only for its EXIF tag and is closed in finally even when parsing
        // throws; a failure to open the uri propagates to the caller.
        InputStream input = mInstance.getContentResolver().openInputStream(uri);
        int orientation;
        try {
            orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } finally {
            input.close();
        }
        // Only the three plain rotations are mapped; a missing tag and every other orientation
        // value give 0, and the same bitmap object is returned unrotated.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A 90 or 270 degree turn swaps width and height in the new bitmap; filtering is on to
        // smooth the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static int getRandomInteger(int max) {
        // Gives 0 to max-1, and max must be positive or nextInt throws IllegalArgumentException.
        return new Random().nextInt(max);
    }

    public static InputStream asByteArray(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // At quality 100 the whole encoded image is held in memory twice: once in the output
        // buffer and once in the copy that toByteArray makes.
        bitmap.compress(format, 100, output);
        return new ByteArrayInputStream(output.toByteArray());
    }

    public abstract String[] getDependencies();

    public abstract Slider getMediaSlider(int userId, String userName, ViewStub viewStub);

    public abstract String getApplicationPackageName();

    public abstract void init(MobileResponseHandler handler);

    public abstract void buildMainMenu(Menu menu, MenuInflater menuInflater);

    public abstract void refreshMainMenu(Menu menu);

    public abstract void refreshSettingsMenu(Menu menu);

    public abstract boolean onOptionsItemSelected(int itemId);

    public abstract void onNavigationItemSelected(MenuItem item, Activity activity);

    /**
     * Access gate of memberships: a response that says the user's membership lacks access shows
     * the server's message and opens the memberships
     *
     * @return false when access is denied
     */
    public boolean checkPermissions(Map<String, Object> response) {
        // A null response, or one without access_denied, lets the caller go on.
        if (response == null || !response.containsKey("access_denied")) {
            return true;
        }
        Messages.getInstance().add(String.valueOf(response.get("access_denied")));
        Bundle bundle = new Bundle();
        bundle.putBoolean("select_group", true);
        // Goes through startModuleActivity, so the current activity is finished unless it was
        // started with no_finish, and the caller is told false to stop its own handling.
        startModuleActivity("users_payments", "ServicesActivity", bundle);
        return false;
    }

    /**
     * The activity shown now
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void startModuleActivity(String module, String activity) {
        startModuleActivity(module, activity, null);
    }

    public void startModuleActivity(String module, String activity, Bundle data) {
        startActivity(MODULES_PACKAGE + module + "." + activity, data);
    }

    public void startApplicationActivity(String activity) {
        startApplicationActivity(activity, null);
    }

    public void startApplicationActivity(String activity, Bundle data) {
        startActivity(APPLICATION_PACKAGE + activity, data);
    }

    public void startBaseActivity(String activity) {
        startActivity(BASE_PACKAGE + activity, null);
    }

    /**
     * Same target as startModuleActivity, but the current activity stays open beneath the new one.
     */
    public void startActivityWithoutFinishing(String module, String activity, Bundle data) {
        startActivity(MODULES_PACKAGE + module + "." + activity, data, false);
    }

    /**
     * Starts the activity by its class name and finishes the current one, unless the current one
     * is marked "no_finish"; the current activity is not started again
     */
    public void startActivity(String className, Bundle data) {
        startActivity(className, data, true);
    }

    private void startActivity(String className, Bundle data, boolean finishCurrent) {
        Class<?> target;
        try {
            // An unknown class name is only logged: nothing starts and the current activity is not
            // finished.
            target = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "No activity " + className);
            return;
        }
        Activity current = activity;
        // Asking for the class already on screen does nothing, unless that activity is finishing,
        // in which case a new copy is started.
        if (current != null && !current.isFinishing() && current.getClass() == target) {
            return;
        }
        Context context = current != null ? current : getApplicationContext();
        Intent intent = new Intent(context, target);
        if (data != null) {
            intent.putExtras(data);
        }
        if (current == null) {
            // A non-activity context can only start an activity with FLAG_ACTIVITY_NEW_TASK, so it
            // is added whenever the application context is used.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // The current activity is finished only after the new one is launched, and no_finish is
        // read from the intent that started the current activity, not from data.
        if (current != null && finishCurrent && !current.getIntent().getBooleanExtra("no_finish", false)) {
            current.finish();
        }
    }

    /**
     * The API url and the two app ids and the name are "" until their setters run.
     */
    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public String getGoogleAppId() {
        return googleAppId;
    }

    public void setGoogleAppId(String googleAppId) {
        this.googleAppId = googleAppId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }
}
