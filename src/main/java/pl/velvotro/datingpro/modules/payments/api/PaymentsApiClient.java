/*
 * Wraps the payments endpoints of the shared ApiClient behind one lazily created instance. Each
 * call posts form parameters, then reduces the raw response map into PaymentsResponseHandler
 * callbacks. API error texts, or a generic API error, go to onFailure, and parsed results go to
 * onSuccess. pay() pulls the payment id from the nested payment data, and getCurrencies() turns
 * each currency map into a Currency model.
 */
package pl.velvotro.datingpro.modules.payments.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.datingpro.modules.payments.handlers.PaymentsResponseHandler;
import pl.velvotro.datingpro.modules.payments.models.Currency;

/**
 * Payments module client to comunicate with Payments API
 *
 */
public class PaymentsApiClient {
    // Api Exception Tag
    private final static String ERROR_API_GID = "PAYMENTS_API";
    /**
     * Created on the first getInstance() call; that method is synchronized, so concurrent first
     * calls share one instance.
     */
    private static PaymentsApiClient instance;
    private final static String getCurrenciesMethod = "payments/get_currencies";
    private final static String payMethod = "payments/send";

    // Return singleton instance of PaymentsApiClient
    public static synchronized PaymentsApiClient getInstance() {
        if (instance == null) {
            instance = new PaymentsApiClient();
        }

        return instance;
    }

    /**
     * Send a payment request.
     *
     * @param systemGId
     * @param paymentTypeGId
     * @param amount
     * @param currencyGId
     * @param paymentData
     * @param handler
     */
    public void pay(String systemGId, String paymentTypeGId, float amount, String currencyGId, HashMap<String, String> paymentData, final PaymentsResponseHandler handler) {
        // payment_data is sent as a nested map of the caller's key/value pairs, next to the flat
        // payment fields.
        RequestParams params = new RequestParams();

        params.put("system_gid", systemGId);
        params.put("payment_type_gid", paymentTypeGId);
        params.put("amount", amount);
        params.put("currency_gid", currencyGId);
        params.put("payment_data", paymentData);

        ApiClient.getInstance().post(payMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> infoMessages) {
                // Check if api return errors
                if (!errorMessages.isEmpty()) {
                    // Server-reported errors take priority over any data: their texts are
                    // forwarded and no payment is parsed.
                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errorMessages) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[messages.size()]));
                    messages.clear();
                }

                // Check if api return data
                else if (data.containsKey("payment") && data.get("payment") instanceof LinkedTreeMap) {
                    // The response must hold data.payment.payment_data, both levels as Gson maps;
                    // if either level is missing, the handler gets the generic API error.
                    Map<String, Object> payment = (Map<String, Object>) data.get("payment");

                    if (payment.containsKey("payment_data") && payment.get("payment_data") instanceof LinkedTreeMap) {
                        Map<String, Object> paymentDetails = (Map<String, Object>) payment.get("payment_data");

                        // Stays null when id_payment is absent; otherwise the value is turned into
                        // a string and then parsed as an int.
                        Integer payment_id = null;

                        if (paymentDetails.containsKey("id_payment")) {
                            payment_id = Integer.parseInt(String.valueOf(paymentDetails.get("id_payment")));
                        }

                        ArrayList<String> messages = new ArrayList<>();
                        for (ApiMessage message : infoMessages) {
                            messages.add(message.getText());
                        }

                        // Both success overloads are called, the first with the id and the info
                        // texts and the second with the same texts only, so a handler can override
                        // whichever signature it needs.
                        handler.onSuccess(payment_id, messages.toArray(new String[messages.size()]));
                        handler.onSuccess(messages.toArray(new String[messages.size()]));

                        messages.clear();

                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                } else {
                    // return unexpected error
                    handler.onFailure(Base.getApiError());
                }
                // The base handler runs after the payments handler in every branch.
                super.onSuccess(data, errorMessages, infoMessages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> infoMessages) {
                // Transport or server failures hide the details and report the generic API error.
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errorMessages, infoMessages);
            }
        });
    }

    /**
     * Get information about currencies
     *
     * @param handler
     */
    public void getCurrencies(final PaymentsResponseHandler handler) {
        // The currency list request sends no parameters.
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getCurrenciesMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> infoMessages) {
                // Check if api return errors
                if (!errorMessages.isEmpty()) {
                    ArrayList<String> messages = new ArrayList<>();
                    for (ApiMessage message : errorMessages) {
                        messages.add(message.getText());
                    }
                    handler.onFailure(messages.toArray(new String[messages.size()]));
                    messages.clear();
                }

                // Check if api return data
                else if (!data.containsKey("currencies")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    // If the value is not a list, the cast fails, the error is logged and the list
                    // is treated as empty, so the handler gets an empty array rather than a
                    // failure.
                    ArrayList<Map<String, Object>> objects = null;
                    try {
                        objects = (ArrayList<Map<String, Object>>) data.get("currencies");
                    } catch (Exception e) {
                        Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                    }

                    if (objects == null) {
                        objects = new ArrayList<>();
                    }

                    // Build currency models
                    ArrayList<Currency> values = new ArrayList<Currency>();
                    // A currency map that fails to load is logged and skipped, so one bad entry
                    // does not drop the rest; e.g. three entries with one bad one give two
                    // Currency objects.
                    for (Map<String, Object> object : objects) {
                        try {
                            values.add(new Currency().load(object));
                        } catch (Exception e) {
                            Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        }
                    }

                    objects.clear();


                    handler.onSuccess(values.toArray(new Currency[values.size()]));
                    values.clear();
                }

                super.onSuccess(data, errorMessages, infoMessages);
            }

            @Override
            public void onFailure(Map<String, Object> data, ArrayList<ApiMessage> errorMessages, ArrayList<ApiMessage> infoMessages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(data, errorMessages, infoMessages);
            }
        });
    }
}
