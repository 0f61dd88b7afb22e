// Stand-in for App Indexing (com.google.android.gms.appindexing): start and end of a view; nothing is reported.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public class AppIndexApi {

    public void start(GoogleApiClient client, Action action) {}

    public void end(GoogleApiClient client, Action action) {}
}
