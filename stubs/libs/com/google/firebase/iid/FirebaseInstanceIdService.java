// Stand-in for Firebase Instance ID (com.google.firebase.iid): the service that Firebase tells of a new
// registration token. Nothing here calls it but code that plays Firebase's part (e.g. a test).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
