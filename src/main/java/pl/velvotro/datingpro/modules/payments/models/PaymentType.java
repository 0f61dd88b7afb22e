/*
 * Two payment kinds, ACCOUNT and PAYMENT_SYSTEM.
 */
package pl.velvotro.datingpro.modules.payments.models;

public enum PaymentType {
    ACCOUNT,
    PAYMENT_SYSTEM
}
