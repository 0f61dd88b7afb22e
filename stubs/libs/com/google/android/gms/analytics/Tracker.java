// Stand-in for Google Analytics (com.google.android.gms.analytics): a tracker that records nothing and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void enableExceptionReporting(boolean enable) {}

    public void enableAdvertisingIdCollection(boolean enable) {}

    public void enableAutoActivityTracking(boolean enable) {}

    public void setScreenName(String screenName) {}

    public void send(Map<String, String> params) {}
}
