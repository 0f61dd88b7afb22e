// Stand-in for App Indexing (com.google.android.gms.appindexing): the API handle and an index that does nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {

    public static final Api<Void> API = new Api<>();

    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {}
}
