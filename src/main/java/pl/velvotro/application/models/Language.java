/*
 * Stores the active language as a String map, serialized to JSON under one key of the shared
 * "settings" preferences, and notifies observers after each write. get parses the stored JSON on
 * every call and gives an empty map when nothing is stored.
 */
package pl.velvotro.application.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Observable;

import pl.velvotro.application.Base;

public class Language extends Observable {
    private static Language instance;

    private final static String SHARED_KEY = "language";

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    private SharedPreferences sharedPreferences;

    /**
     * The preferences handle is fetched once and then reused by every read and write.
     */
    private SharedPreferences getPrefs() {
        if (sharedPreferences == null) {
            sharedPreferences = Base.getApplicationSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public Map<String, String> get() {
        return new Gson().fromJson(getPrefs().getString(SHARED_KEY, "{}"), new TypeToken<Map<String, String>>() {}.getType());
    }

    public void set(Map<String, String> value) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString(SHARED_KEY, new Gson().toJson(value));
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new value, so observers notified next can read it through get.
        edit.apply();

        setChanged();
        notifyObservers();
    }

    public void clear() {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString(SHARED_KEY, "{}");
        edit.apply();

        setChanged();
        notifyObservers();
    }

}
