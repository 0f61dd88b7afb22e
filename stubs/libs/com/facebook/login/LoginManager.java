// Stand-in for the Facebook SDK (com.facebook.login): no login screen and no service. logInWithReadPermissions
// starts an intent nothing in the app answers; the login is decided by the activity result that comes back for
// REQUEST_CODE: RESULT_OK with the EXTRA_USER_ID (and EXTRA_TOKEN, EXTRA_EXPIRES in ms, EXTRA_PROFILE as a JSON
// object of "me" fields) string/long extras succeeds, RESULT_CANCELED cancels, anything else is an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    public static final int REQUEST_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_USER_ID = "com.facebook.login.userId";
    public static final String EXTRA_TOKEN = "com.facebook.login.token";
    public static final String EXTRA_EXPIRES = "com.facebook.login.expires";
    public static final String EXTRA_PROFILE = "com.facebook.login.profile";

    private static LoginManager instance;

    private LoginManager() {}

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {}

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        fragment.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_USER_ID) == null) {
                    callback.onError(new FacebookException("Login failed"));
                } else {
                    try {
                        String profile = data.getStringExtra(EXTRA_PROFILE);
                        AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
                                data.getStringExtra(EXTRA_USER_ID),
                                new Date(data.getLongExtra(EXTRA_EXPIRES, 0)),
                                profile == null ? null : new JSONObject(profile));
                        callback.onSuccess(new LoginResult(token));
                    } catch (JSONException e) {
                        callback.onError(new FacebookException(e.getMessage()));
                    }
                }
            }
        });
    }
}
