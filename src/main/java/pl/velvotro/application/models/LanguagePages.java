/*
 * Keeps UI texts as key/value strings in their own preferences file, reached through Base on every
 * call rather than cached. Lookups fall back to a given default, or to the key itself, when a text
 * is missing. set(key, value) updates one text and set(Map) replaces the whole set, and both
 * notify observers.
 */
package pl.velvotro.application.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

import pl.velvotro.application.Base;

public class LanguagePages extends Observable {

    private final static String SHARED_KEY = "l";

    private static LanguagePages instance;

    public static synchronized LanguagePages getInstance() {
        if (instance == null) {
            instance = new LanguagePages();
        }
        return instance;
    }

    public Map<String, String> get() {
        // The unchecked cast relies on every stored value being a String; the set methods here
        // write only strings.
        return (Map<String, String>) Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).getAll();
    }

    public String get(String key) {
        // Without a stored text the key itself comes back, e.g. get("btn_ok") returns "btn_ok".
        return Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).getString(key, key);
    }

    public String get(String key, String def) {
        return Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).getString(key, def);
    }

    public void set(String key, String value) {
        SharedPreferences.Editor edit = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit();
        // Only this one text changes; the other stored texts stay.
        edit.putString(key, value);
        edit.apply();

        setChanged();
        notifyObservers();
    }

    public void set(Map<String, String> langs) {
        SharedPreferences.Editor edit = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit();
        // Clearing first makes the given map the complete new set: any text absent from it is
        // removed when the edit is applied.
        edit.clear();
        Map.Entry<String, String> entry;
        Iterator<Map.Entry<String, String>> iterator = langs.entrySet().iterator();
        while (iterator.hasNext()) {
            entry = iterator.next();
            edit.putString(entry.getKey(), entry.getValue());
        }
        edit.apply();

        setChanged();
        notifyObservers();
    }

    public void clear() {
        SharedPreferences.Editor edit = Base.getApplicationSharedPreferences(SHARED_KEY, Context.MODE_PRIVATE).edit();
        edit.clear();
        edit.apply();
    }

}
