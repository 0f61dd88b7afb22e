/*
 * Observable singleton that turns the user type options stored in Settings properties into maps of
 * strings. Settings calls update after saving or clearing properties, so observers know to read
 * them again.
 */
package pl.velvotro.application.models;

import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

public class UserTypes extends Observable {
    private static UserTypes instance = null;

    synchronized public static UserTypes getInstance() {
        if (UserTypes.instance == null) {
            UserTypes.instance = new UserTypes();
        }

        return UserTypes.instance;
    }

    public Map<String, String> getUserTypes() {
        Map<String, String> result = new HashMap<String, String>();
        Map<String, Object> properties = Settings.getInstance().getProperties();

        if (properties != null) {
            // Requires properties to hold a userTypes object with an option object, else a
            // NullPointerException; values pass through String.valueOf, so a number decoded by
            // Gson as 2.0 becomes "2.0".
            Map<String, Object> userTypes = (Map<String, Object>) ((Map<String, Object>) properties.get("userTypes")).get("option");

            for (Map.Entry<String, Object> entry : userTypes.entrySet()) {
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        return result;
    }

    public Map<String, String> getLookingFor() {
        Map<String, String> result = new HashMap<String, String>();
        Map<String, Object> properties = Settings.getInstance().getProperties();

        if (properties != null && properties.containsKey("lookingUserTypes")) {
            // Gson decodes JSON objects to LinkedTreeMap, so a value of any other kind, such as a
            // list, leaves the result empty.
            if (properties.get("lookingUserTypes") instanceof LinkedTreeMap) {
                Map<String, Object> userTypes = (Map<String, Object>) ((Map<String, Object>) properties.get("lookingUserTypes")).get("option");

                for (Map.Entry<String, Object> entry : userTypes.entrySet()) {
                    result.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }

        return result;
    }

    public void update() {
        setChanged();
        notifyObservers();
    }
}
