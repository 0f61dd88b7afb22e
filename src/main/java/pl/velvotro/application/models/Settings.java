/*
 * Keeps the app's settings as JSON strings in a private preferences file, behind one shared
 * instance. Typed save, get and clear methods wrap private set, get and clear helpers that encode
 * maps with Gson. save(Map) routes each known key of an incoming map to those methods by
 * reflection. Language data is handed to the LanguagePages, Language and Languages singletons
 * instead, and property changes notify UserTypes observers. getInstance(Context) must run before
 * get(key, shared_key), which reads other preference files through the stored context, and the
 * user logo is downloaded off the main thread and pushed into BaseActivity's static view.
 */
package pl.velvotro.application.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.velvotro.application.Base;
import pl.velvotro.application.BaseActivity;

public class Settings {
    /**
     * Set only by getInstance(Context) and read only by get(key, shared_key), so it stays null
     * until that overload is called.
     */
    private   static      Context context;
    /**
     * Created lazily; getInstance is synchronized so two threads cannot build two copies.
     */
    private   static      Settings instance = null;
    /**
     * Filled by getPrefs on first use, so later calls reuse the same preferences object.
     */
    private               SharedPreferences sharedPreferences;
    /**
     * Name of the preferences file that the private set, clear, get and getString helpers all work
     * on.
     */
    private   static final  String SHARED_KEY = "settings";
    /**
     * A failed logo download overwrites this with null.
     */
    public static Bitmap mUserLogoBitmap = null;

    /**
     * Fallbacks for getAgeMin and getAgeMax when no properties or no age entry are stored.
     */
    private int AGE_MIN_DEFAULT = 18;
    private int AGE_MAX_DEFAULT = 80;

    public String userName = "";

    /**
     * get(key, shared_key) stores its decoded maps here under "shared_key/key", while set(key,
     * map) puts the bare key, which that reader never looks up.
     */
    Map<String, Map<String, Object>> cache = new HashMap<>();

    public static class Key {
        final public static String L              = "l";
        final public static String LANGUAGE       = "language";
        final public static String LANGUAGES      = "languages";
        final public static String USER_DATA      = "userData";
        final public static String PROPERTIES     = "properties";
        final public static String MODULES        = "modules";
        final public static String FCMTOKEN       = "registrationId";
        final public static String PUSH_NOTIFICATIONS = "pushNotifications";
        public static final String PUSH_MESSAGES  = "pushMessages";
        public static final String PUSH_VIEW_PROFILE  = "pushProfile";

        /**
         * The six keys that save dispatches and that get(key, shared_key) accepts as file names;
         * FCMTOKEN and the push keys are absent, so save ignores them.
         */
        public static ArrayList<String> getAll() {
            return new ArrayList<String>() {{
                add(L);
                add(LANGUAGE);
                add(LANGUAGES);
                add(USER_DATA);
                add(PROPERTIES);
                add(MODULES);
            }};
        }

        /**
         * Returns true as soon as search equals one of getAll; a null search matches nothing and
         * gives false.
         */
        public static boolean isValid(String search) {
            boolean result = false;

            for(String key: getAll()) {
                result = key.equals(search);
                if (result == true) {
                    break;
                }
            }

            return result;
        }

    }

    synchronized public static Settings getInstance() {
        if (Settings.instance == null) {
            Settings.instance = new Settings();
        }

        return Settings.instance;
    }

    /**
     * Each call replaces the previously stored context before returning the singleton.
     */
    public static Settings getInstance(Context context) {
        Settings.context = context;
        return Settings.getInstance();
    }

    // Dispatches each known key to its save<Key> or clear<Key> method by reflection.
    public void save(Map<String, Object> options) {
        Gson gson = new Gson();

        for (String key: Settings.Key.getAll()) {
            String method = "";
            String[] parts = key.split("_");

            // For "userData" there is no underscore, so parts is ["userData"] and method becomes
            // "UserData", giving saveUserData and clearUserData; each pass overwrites method, so
            // only the last part of a split key would count.
            for(String part: parts) {
                method = Character.toString(part.charAt(0)).toUpperCase() + part.substring(1);
            }

            if (options.containsKey(key)) {
                // A Boolean false and the string "false" both print as "false", so either one
                // clears the key; any other value, null included, takes the save path.
                if (String.valueOf(options.get(key)).equals("false")) {
                    try {
                        // getDeclaredMethod needs a no-argument clear method; "language" has no
                        // clearLanguage, so a false value for it only logs NoSuchMethodException.
                        Method m = Settings.class.getDeclaredMethod("clear" + method);
                        m.invoke(Settings.getInstance());
                    } catch (NoSuchMethodException e) {
                        Log.e("Settings", e.getMessage());
                    } catch (IllegalAccessException e) {
                        Log.e("Settings", e.getMessage());
                    } catch (InvocationTargetException e) {
                        Log.e("Settings", e.getMessage());
                    }
                } else {
                    try {
                        // The lookup uses the erased type Map, which also matches saveL and
                        // saveLanguage declared with Map<String, String>.
                        Method m = Settings.class.getDeclaredMethod("save" + method, Map.class);
                        m.invoke(Settings.getInstance(), options.get(key));
                    } catch (NoSuchMethodException e) {
                        Log.e("Settings", e.getMessage());
                    } catch (IllegalAccessException e) {
                        Log.e("Settings", e.getMessage());
                    } catch (InvocationTargetException e) {
                        // Logs only the derived method name, not the exception thrown inside that
                        // method.
                        Log.e("Settings", method);
                    }
                }
            }
        }
    }

    /**
     * L data lives in the LanguagePages singleton, not in this class's preferences.
     */
    public void saveL(Map<String, String> options) {
        LanguagePages.getInstance().set(options);
    }

    public void clearL() {
        LanguagePages.getInstance().clear();
    }

    public Map<String, String> getL() {
        return LanguagePages.getInstance().get();
    }

    public void saveLanguage(Map<String, String> options) {
        Language.getInstance().set(options);
    }

    public Map<String, String> getLanguage() {
        return Language.getInstance().get();
    }

    public void saveLanguages(Map<String, Object> options) {
        Languages.getInstance().set(options);
    }

    public void clearLanguages() {
        Languages.getInstance().clear();
    }

    public Map<String, Object>  getLanguages() {
        return Languages.getInstance().get();
    }

    public void saveModules(Map<String, Object> options) {
        this.set(Key.MODULES, options);
    }

    public void clearModules() {
        this.clear(Key.MODULES);
    }

    public Map<String, Object> getModules() {
        return this.get(Key.MODULES);
    }

    /**
     * Writes first and notifies UserTypes afterwards, so observers that re-read properties already
     * see the new map.
     */
    public void saveProperties(Map<String, Object> options) {
        this.set(Key.PROPERTIES, options);
        UserTypes.getInstance().update();
    }

    /**
     * Observers are notified after removal, when getProperties returns null.
     */
    public void clearProperties() {
        this.clear(Key.PROPERTIES);
        UserTypes.getInstance().update();
    }

    public Map<String, Object> getProperties() {
        return this.get(Key.PROPERTIES);
    }

    public void saveUserData(Map<String, Object> options) {
        this.set(Key.USER_DATA, options);
    }

    public void clearUserData() {
        this.clear(Key.USER_DATA);
    }

    public Map<String, Object> getUserData() {
        return this.get(Key.USER_DATA);
    }

    /**
     * Stored as a raw string, not JSON; an empty token reads back as null through getString.
     */
    public void saveFcmRegToken(String regId) {
        this.set(Key.FCMTOKEN, regId);
    }

    public String getFcmRegToken() {
        return this.getString(Settings.Key.FCMTOKEN);
    }

    public void savePushNotification(String value) { this.set(Key.PUSH_NOTIFICATIONS, value); }

    public String getPushNotification() { return this.getString(Settings.Key.PUSH_NOTIFICATIONS); }

    public void setPushMessages(String value) { this.set(Key.PUSH_MESSAGES, value); }

    public String getPushMessages() { return this.getString(Key.PUSH_MESSAGES); }

    public void setPushViewProfile(String value) { this.set(Key.PUSH_VIEW_PROFILE, value); }

    public String getPushViewProfile() { return this.getString(Key.PUSH_VIEW_PROFILE); }

    /**
     * Logged in means stored user data exists and holds at least one entry, so a stored "{}"
     * counts as logged out.
     */
    public static boolean isUserLogin() {
        Map<String, Object> user = Settings.getInstance().getUserData();
        return (user != null && !user.isEmpty()) ? true : false;
    }

    /**
     * Expects properties.age.min as a numeric string: {"age":{"min":"21"}} gives 21, no properties
     * or no age entry gives 18, and a missing or non-numeric min throws NumberFormatException.
     */
    public int getAgeMin() {
        Map<String, Object> properties = this.getProperties();
        Map<String, String> age;
        int ageMin;

        if (properties == null) {
            ageMin = AGE_MIN_DEFAULT;
        } else {
            age = (Map<String, String>)properties.get("age");
            ageMin = (age == null) ? AGE_MIN_DEFAULT : Integer.parseInt(age.get("min"));
        }

        return ageMin;
    }

    /**
     * Same rules with "max": {"age":{"max":"65"}} gives 65, and the fallback is 80.
     */
    public int getAgeMax() {
        Map<String, Object> properties = this.getProperties();
        Map<String, String> age;
        int ageMax;

        if (properties == null) {
            ageMax = AGE_MAX_DEFAULT;
        } else {
            age = (Map<String, String>)properties.get("age");
            ageMax = (age == null) ? AGE_MAX_DEFAULT : Integer.parseInt(age.get("max"));
        }

        return ageMax;
    }

    /**
     * Reads from a separate preferences file named shared_key, and only when that name is in
     * Key.getAll(). Otherwise it returns null. The first decode of a key in a file is cached, and
     * later calls with the same key and shared_key use the cache. A key not stored reads as an
     * empty map.
     */
    public Object get (String key, String shared_key) {
        Object result = null;

        if (Key.isValid(shared_key)) {
            // Joining both names keeps the same key in different files apart, e.g.
            // "languages/languages" versus "modules/languages".
            String cacheKey = shared_key + "/" + key;
            if (!cache.containsKey(cacheKey)) {
                Gson gson = new Gson();
                // Uses the context from getInstance(Context); without it this line throws
                // NullPointerException.
                SharedPreferences shared = context.getSharedPreferences(shared_key, Context.MODE_PRIVATE);
                String storedHashMapString = shared.getString(key, "{}");
                Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                Map<String, Object> current = gson.fromJson(storedHashMapString, type);

                cache.put(cacheKey, current);
            }

            // Returns the entry named key inside the decoded JSON object, not the whole object, so
            // an absent preference, decoded from "{}", yields null.
            result = cache.get(cacheKey).get(key);
        }

        return result;
    }

    private SharedPreferences getPrefs() {
        if (this.sharedPreferences == null) {
            this.sharedPreferences = Base.getApplicationSharedPreferences(Settings.SHARED_KEY, Context.MODE_PRIVATE);
        }

        return this.sharedPreferences;
    }

    /**
     * apply updates memory at once and writes to disk in the background; the map is then cached
     * under the bare key.
     */
    private void set(String key, Map<String, Object> data) {
        SharedPreferences.Editor editor = this.getPrefs().edit();
        editor.putString(key, new Gson().toJson(data).toString());
        editor.apply();

        cache.put(key, data);
    }

    /**
     * Stores the string as is, without JSON encoding and without touching the cache.
     */
    private void set(String key, String data) {
        SharedPreferences.Editor editor = this.getPrefs().edit();
        editor.putString(key, data);
        editor.apply();
    }

    /**
     * Only the preference is removed; cache entries stay as they are.
     */
    private void clear(String key) {
        SharedPreferences.Editor editor = this.getPrefs().edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * An absent key reads as "" and returns null; otherwise Gson decodes JSON objects to
     * LinkedTreeMap and numbers to Double, so 18 comes back as 18.0.
     */
    private Map<String, Object> get(String key) {
        Map<String, Object> result = null;
        String data = this.getPrefs().getString(key, "");

        if (!data.isEmpty()) {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            result = gson.fromJson(data, type);
        }

        return result;
    }

    /**
     * Absent and empty values both return null, so a stored empty string cannot be told apart from
     * no value.
     */
    private String getString(String key) {
        String result = this.getPrefs().getString(key, "");

        if (result.isEmpty()) {
            result = null;
        }

        return result;
    }

    /**
     * Returns at once; the bitmap arrives later in onPostExecute.
     */
    public void setUserLogo(String url) {
        DownloadLogoTask task = new DownloadLogoTask(url);
        task.execute();
    }

    /**
     * Touches the static BaseActivity.tvUserName, so it must run on the main thread once that view
     * exists.
     */
    public void setUserName(String userName) {
        this.userName = userName;
        BaseActivity.tvUserName.setText(this.userName);
    }

    private class DownloadLogoTask extends AsyncTask<Void, Void, Bitmap> {
        String url;

        public DownloadLogoTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap mIcon = null;

            // try-with-resources closes the stream; any failure, including a malformed URL, is
            // logged and leaves null.
            try (InputStream in = new URL(url).openStream()) {
                mIcon = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return mIcon;
        }

        /**
         * Runs on the main thread; the static bitmap is replaced even with null, but the view only
         * receives a non-null bitmap.
         */
        protected void onPostExecute(Bitmap result) {
            Settings.mUserLogoBitmap = result;
            if (BaseActivity.userLogo != null && Settings.mUserLogoBitmap != null) {
                BaseActivity.userLogo.setImageBitmap(Settings.mUserLogoBitmap);
            }
        }
    }
}
