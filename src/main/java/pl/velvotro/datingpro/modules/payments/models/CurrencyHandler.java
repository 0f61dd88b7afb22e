/*
 * Package-private callback base with empty success and failure methods for currency results.
 */
package pl.velvotro.datingpro.modules.payments.models;

abstract class CurrencyHandler {
    void onSuccess(Currency currency) {}
    void onSuccess(Currency[] currencies) {}
    void onFailure(String message) {}
}
