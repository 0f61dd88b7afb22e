// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): a push message carrying a data map.
// Nothing receives pushes here; code (e.g. a test) builds one from a Map and hands it to
// FirebaseMessagingService.onMessageReceived.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data == null ? new HashMap<String, String>() : new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
