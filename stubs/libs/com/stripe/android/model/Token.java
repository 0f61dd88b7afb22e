// Stand-in for the Stripe Android library (com.stripe.android.model): a card token.
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
