/*
 * Plain card-details holder that Stripe.pay copies into the Stripe SDK card.
 */
package pl.velvotro.datingpro.modules.payments.models;

public class Card {
    public String number;
    public int expMonth;
    public int expYear;
    public String cvc;
}
