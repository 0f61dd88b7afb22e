// Stand-in for the Facebook SDK (com.facebook): initialisation does nothing; no network.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {}

    public static void sdkInitialize(Context context) {}
}
