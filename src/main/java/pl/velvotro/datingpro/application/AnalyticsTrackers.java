/*
 * Keeps a process-wide holder of analytics trackers. initialize must run before getInstance
 * returns anything but null. Trackers are built on first get for a Target from the trackerId
 * resource, then cached.
 */
package pl.velvotro.datingpro.application;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics trackers of the application, one per target, built on first use
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    private final Map<Target, Tracker> mTrackers = new HashMap<>();
    private final Context mContext;

    private AnalyticsTrackers(Context context) {
        // Only the application context is kept, so no Activity is held by the singleton.
        mContext = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        // Later calls are ignored, and the first context given stays in use.
        if (sInstance == null) {
            sInstance = new AnalyticsTrackers(context);
        }
    }

    public static synchronized AnalyticsTrackers getInstance() {
        return sInstance;
    }

    public synchronized Tracker get(Target target) {
        if (!mTrackers.containsKey(target)) {
            // Every target is built from the same trackerId resource; APP is the only target.
            mTrackers.put(target, GoogleAnalytics.getInstance(mContext).newTracker(mContext.getString(R.string.trackerId)));
        }
        return mTrackers.get(target);
    }
}
