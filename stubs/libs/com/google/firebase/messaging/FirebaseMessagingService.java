// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a Service that registers nowhere and
// receives pushes only when code calls onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
