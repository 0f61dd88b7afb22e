// Stand-in for the Stripe Android library (com.stripe.android): billing answers unpaid. createToken reaches no
// server and reports an error on the main thread, so no card is ever charged. Only test code (under src/test)
// may set testPaid, which makes createToken hand back a test token instead.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

public class Stripe {

    /** Set only by test code (src/test); the app never sets it. */
    public static boolean testPaid = false;

    private String defaultPublishableKey;

    public Stripe() {}

    public Stripe(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.length() == 0) {
            throw new AuthenticationException("Invalid Publishable Key: You must use a valid publishable key to create a token.");
        }
        defaultPublishableKey = publishableKey;
    }

    public void createToken(Card card, TokenCallback callback) {
        createToken(card, defaultPublishableKey, callback);
    }

    public void createToken(Card card, String publishableKey, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (testPaid) {
                    callback.onSuccess(new Token("tok_test"));
                } else {
                    callback.onError(new Exception("Payment service unavailable: card was not charged"));
                }
            }
        });
    }
}
