// Stand-in for App Indexing (com.google.android.gms.appindexing): an indexing action that is only kept in memory.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    private Action() {}

    public static Action newAction(String type, String name, Uri url) {
        return new Action();
    }
}
