// Stand-in for the Facebook SDK (com.facebook.appevents): app events are not logged or sent.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {}

    public static void deactivateApp(Context context) {}
}
