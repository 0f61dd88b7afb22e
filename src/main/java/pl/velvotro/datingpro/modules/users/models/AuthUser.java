/*
 * Represents the signed-in user as a single lazily created User. Its activity flag is kept in the
 * stored user data of Settings rather than in the inherited field. getInstance builds and loads
 * the instance once, and getActivity and setActivity read and write the activity entry of that map
 * directly.
 */
package pl.velvotro.datingpro.modules.users.models;

import android.util.Log;

import java.util.Map;

import pl.velvotro.application.models.Settings;

public class AuthUser extends User{
    private static AuthUser sInstance;
    /**
     * sInstance is assigned before load runs. This matters because User.load calls getInstance
     * again to compare ids, and the nested call on the same thread re-enters the lock and gets
     * this partly loaded instance instead of recursing. If Settings has no user data, load leaves
     * the instance at its defaults.
     */
    public static synchronized AuthUser getInstance() {
        if (AuthUser.sInstance == null) {
            AuthUser.sInstance = new AuthUser();
            AuthUser.sInstance.load();
        }
        return AuthUser.sInstance;
    }

    /**
     * The entry is cast to String, and any value other than the text "0", including a missing
     * entry, counts as active.
     */
    @Override
    public boolean getActivity() {
        Map<String, Object> userData = Settings.getInstance().getUserData();
        String val = (String)userData.get("activity");
        if (val == null || !val.equals("0")){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes "1" or "0" into the stored map and saves it, but only when the map already has an
     * activity key; with no map or no key nothing happens. The inherited activity field is never
     * changed here.
     */
    @Override
    public User setActivity(boolean activity) {
        Map<String, Object> in_userData = Settings.getInstance().getUserData();
        if (in_userData != null) {
            if (in_userData.containsKey("activity")) {
                if (activity) {
                    in_userData.remove("activity");
                    in_userData.put("activity", "1");
                    Settings.getInstance().saveUserData(in_userData);
                } else {
                    in_userData.remove("activity");
                    in_userData.put("activity", "0");
                    Settings.getInstance().saveUserData(in_userData);
                }
                Log.d("Activity", "User settings = " + in_userData);
            }
        }
        return this;
    }
}
