/*
 * Stripe payment system. pay validates the card and, on failure, calls onInitFailure with a
 * Payments error flag. Otherwise it fetches this system's settings, builds a Stripe client keyed
 * by publish_word and requests a card token asynchronously. A token success reaches onInitSuccess
 * with the token id; a missing key or a Stripe error is only shown as a toast and the handler is
 * not called.
 */
package pl.velvotro.datingpro.modules.payments.models.system;

import android.content.Context;

import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.exception.AuthenticationException;

import java.util.HashMap;
import java.util.Map;

import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Notifications;
import pl.velvotro.datingpro.modules.payments.handlers.PaymentsHandler;
import pl.velvotro.datingpro.modules.payments.models.Payments;

public class Stripe extends iSystem {

    /**
     * Used both as this system's key in Payments and as the id sent when fetching settings.
     */
    public static String GUID = "stripe";

    private Card card;

    @Override
    public String getGUID() {
        return Stripe.GUID;
    }

    /**
     * Runs the SDK checks in a fixed order and stops at the first failure, so the result is 0 or a
     * single flag. For example, a valid number with a bad CVC returns 64 and skips the remaining
     * checks.
     */
    public int validateCard(Card card) {
        int error = 0;
        if (!card.validateNumber()) {
            Notifications.show(Payments.ERROR_CARD_NUMBER, Payments.error);
            error += Payments.ERROR_CARD_NUMBER;
        } else if (!card.validateCVC()) {
            Notifications.show(Payments.ERROR_CVC, Payments.error);
            error += Payments.ERROR_CVC;
        } else if (!card.validateExpMonth()) {
            Notifications.show(Payments.ERROR_MONTH, Payments.error);
            error += Payments.ERROR_MONTH;
        } else if (!card.validateExpYear()) {
            Notifications.show(Payments.ERROR_YEAR, Payments.error);
            error += Payments.ERROR_YEAR;
        } else if (!card.validateExpiryDate()) {
            Notifications.show(Payments.ERROR_EXPIRY_DATE, Payments.error);
            error += Payments.ERROR_EXPIRY_DATE;
        } else if (!card.validateCard()) {
            Notifications.show(Payments.ERROR_CARD, Payments.error);
            error += Payments.ERROR_CARD;
        }
        return error;
    }

    @Override
    public void pay(pl.velvotro.datingpro.modules.payments.models.Card abstractCard, float amount, Context context, final PaymentsHandler handler) {
        // The int expiry fields are boxed to match the SDK card constructor's Integer parameters.
        final Card card = new Card(abstractCard.number, Integer.valueOf(abstractCard.expMonth),
                Integer.valueOf(abstractCard.expYear), abstractCard.cvc);

        int err = this.validateCard(card);
        // A validation failure ends the attempt before any network call.
        if (err != 0) {
            handler.onInitFailure(this, err);
        } else {
            // Settings are fetched on every payment; this callback runs only when the response
            // carries settings_data.
            getSettings(new SettingsHandler() {
                @Override
                public void onSuccess(Map<String, Object> data) {
                    if (!data.containsKey("publish_word")) {
                        // Shows the generic payments_error text followed by " #2048".
                        Notifications.getInstance().toast(LanguagePages.getInstance().get("payments_error") + " #" + Payments.ERROR_PUBLISH_WORD);
                    } else {
                        String token = (String) data.get("publish_word");
                        try {
                            com.stripe.android.Stripe stripe = new com.stripe.android.Stripe(token);
                            stripe.createToken(card,
                                    new TokenCallback() {
                                        public void onSuccess(Token token) {
                                            Map<String, Object> data = new HashMap<String, Object>();
                                            data.put("token", token.getId());
                                            // Stripe.this names the outer payment system, since
                                            // plain this here is the TokenCallback; only the token
                                            // id is passed on, under "token".
                                            handler.onInitSuccess(Stripe.this, data);
                                        }
                                        public void onError(Exception error) {
                                            Notifications.getInstance().toast(error.getLocalizedMessage());
                                        }
                                    }
                            );
                        } catch (AuthenticationException exception) {
                            Notifications.getInstance().toast(exception.getLocalizedMessage());
                        }
                    }
                }
            });
        }

    }
}
