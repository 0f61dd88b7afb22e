// Stand-in for the Stripe Android library (com.stripe.exception): thrown for an unusable publishable key.
package com.stripe.exception;

public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
