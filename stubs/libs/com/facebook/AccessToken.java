// Stand-in for the Facebook SDK (com.facebook): the token of a login, built from the login's activity result.
// It also keeps the profile fields that result carried, which GraphRequest's "me" request answers with.
package com.facebook;

import java.util.Date;

import org.json.JSONObject;

public final class AccessToken {

    private final String token;
    private final String userId;
    private final Date expires;
    final JSONObject profile;

    public AccessToken(String token, String userId, Date expires, JSONObject profile) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }
}
