package pl.velvotro.application.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import pl.velvotro.application.Base;

/**
 * Helpers shared by the application
 */
public class Utils {

    /**
     * @return true when the device has a connected network
     */
    public static boolean isConnectedToInternet() {
        ConnectivityManager manager = (ConnectivityManager) Base.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
