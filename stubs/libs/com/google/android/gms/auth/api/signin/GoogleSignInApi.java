// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin): no account screen and no service.
// The sign-in intent goes unanswered unless something (the user's side, or a test) returns an activity
// result whose data carries the account in the EXTRA_* string extras below; without an id the sign-in fails.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "googleSignInAccount.id";
    public static final String EXTRA_DISPLAY_NAME = "googleSignInAccount.displayName";
    public static final String EXTRA_EMAIL = "googleSignInAccount.email";
    public static final String EXTRA_PHOTO_URL = "googleSignInAccount.photoUrl";

    /** Status codes as in the real library: 0 success, 12501 sign-in cancelled. */
    private static final int SUCCESS = 0;
    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ID);
        if (id == null) {
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
        String photo = data.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(id,
                data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringExtra(EXTRA_EMAIL),
                photo == null ? null : Uri.parse(photo));
        return new GoogleSignInResult(account, new Status(SUCCESS));
    }

    public void signOut(GoogleApiClient client) {}
}
