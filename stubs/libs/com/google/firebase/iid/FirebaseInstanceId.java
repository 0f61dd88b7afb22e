// Stand-in for Firebase Instance ID (com.google.firebase.iid): the registration token is made on this machine, a
// random id kept while the app runs; nothing is sent anywhere.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
