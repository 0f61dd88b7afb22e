/*
 * Callback contract through which a payment system reports whether starting a payment succeeded or
 * failed.
 */
package pl.velvotro.datingpro.modules.payments.handlers;

import java.util.Map;

import pl.velvotro.datingpro.modules.payments.models.system.iSystem;

public abstract class PaymentsHandler {
    public abstract void onInitSuccess(iSystem sys, Map<String, Object> with);
    public abstract void onInitFailure(iSystem sys, int responseFlag);
}
