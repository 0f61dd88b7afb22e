/*
 * Base class for payment systems. Each one names itself with a GUID and implements pay, and it may
 * call getSettings to load its server-side settings by that GUID.
 */
package pl.velvotro.datingpro.modules.payments.models.system;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.datingpro.modules.payments.handlers.PaymentsHandler;
import pl.velvotro.datingpro.modules.payments.models.Card;

public abstract class iSystem {

    public abstract String getGUID();

    /**
     * Submit payment to chosen payment system
     */
    public abstract void pay(Card with, float amount, Context con, PaymentsHandler handler);

    /**
     * Asynchronous. The handler is called only when the response holds a settings_data map; a
     * response without one is routed to onFailure and, like an API failure, is only logged.
     */
    protected void getSettings(final SettingsHandler handler) {
        ApiClient.getInstance().getPaymentSystem(this.getGUID(), new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {
                if (!response.containsKey("settings_data"))
                    this.onFailure(response);
                else {
                    Map<String, Object> data = (Map<String, Object>) response.get("settings_data");
                    handler.onSuccess(data);
                }
            }

            @Override
            public void onFailure(Map<String, Object> response) {
                Log.e("getSettings() fail", response.toString());
            }
        });
    }

}
