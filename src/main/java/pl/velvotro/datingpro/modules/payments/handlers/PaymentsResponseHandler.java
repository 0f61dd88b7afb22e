/*
 * Callback base class whose onSuccess and onFailure overloads all do nothing, so subclasses
 * override only the ones they need.
 */
package pl.velvotro.datingpro.modules.payments.handlers;

import pl.velvotro.datingpro.modules.payments.models.Currency;

public class PaymentsResponseHandler {

    public void onSuccess(String[] with) {}
    public void onSuccess(Integer responseFlag, String[] with) {}
    public void onSuccess() {}
    public void onSuccess(Currency[] currencies) {}
    public void onFailure(String[] with) {}
}
