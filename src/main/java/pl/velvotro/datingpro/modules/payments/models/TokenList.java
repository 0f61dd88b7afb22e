package pl.velvotro.datingpro.modules.payments.models;

import com.stripe.android.model.Token;

/**
 * Receives Stripe tokens, one per call.
 */
public interface TokenList {
    public abstract void addToList(Token token);
}
