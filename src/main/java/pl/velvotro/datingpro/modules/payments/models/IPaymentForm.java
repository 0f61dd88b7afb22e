/*
 * Contract for reading card number, expiry month and year, and CVC from a form.
 */
package pl.velvotro.datingpro.modules.payments.models;

public interface IPaymentForm {
    public String getCardNumber();
    public Integer getExpMonth();
    public Integer getExpYear();
    public String getCvc();
}
