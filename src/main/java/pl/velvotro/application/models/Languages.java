/*
 * Stores the list of available languages as JSON under its own key in the shared "settings"
 * preferences, beside the active language kept by Language. Each value of the top map is one
 * language's own map of fields. setActiveLanguage marks one language as default, copies it into
 * Language and writes the list back, and every write notifies observers.
 */
package pl.velvotro.application.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;
import java.util.Observable;

import pl.velvotro.application.Base;

public class Languages extends Observable {

    private final static String SHARED_KEY = "languages";

    private static Languages instance;

    public static Languages getInstance() {
        if (instance == null) {
            instance = new Languages();
        }
        return instance;
    }

    private SharedPreferences sharedPreferences;

    private SharedPreferences getPrefs() {
        if (sharedPreferences == null) {
            sharedPreferences = Base.getApplicationSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public void set(Map<String, Object> value) {
        SharedPreferences.Editor edit = getPrefs().edit();
        edit.putString(SHARED_KEY, new Gson().toJson(value));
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

    public Map<String, Object> get() {
        return new Gson().fromJson(getPrefs().getString(SHARED_KEY, "{}"), new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    public void setActiveLanguage(int langId) {
        Map<String, Object> languages = get();

        for (Map.Entry<String, Object> languageEntry : languages.entrySet()) {
            // Each value is cast to a String map, so every entry must itself be a JSON object of
            // fields.
            Map<String, String> language = (Map<String, String>) languageEntry.getValue();

            // Example: with langId 3 and entries whose "id" is "3" and "5", the first gets
            // is_default "1" and is saved as the active Language, the second gets "0"; an id that
            // does not parse as an int makes parseInt throw.
            if (Integer.parseInt(String.valueOf(language.get("id"))) == langId) {
                language.put("is_default", "1");
                Language.getInstance().set(language);
            } else {
                language.put("is_default", "0");
            }
        }

        set(languages);
    }

}
