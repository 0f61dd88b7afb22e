/*
 * Wraps two spam endpoints of the shared ApiClient and turns their map responses into
 * SpamResponseHandler callbacks. Both methods post through ApiClient. Server error texts are
 * reported as a failure, a missing expected key gives the generic API error, and otherwise the
 * parsed data goes to onSuccess. Transport failures always map to Base.getApiError(). Each wrapped
 * handler calls the matching super method after the spam callback, so the base ApiResponseHandler
 * runs last.
 */
package pl.velvotro.datingpro.modules.spam.api;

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
import pl.velvotro.datingpro.modules.spam.handlers.SpamResponseHandler;
import pl.velvotro.datingpro.modules.spam.models.Reason;

public class SpamApiClient {

    private static final String getReasonsMethod = "spam/get_reasons";
    private static final String markAsSpamMethod = "spam/mark_as_spam";

    /**
     * Log tag for parse problems. When an exception has no message, the first generic API error
     * text is logged instead.
     */
    private static final String ERROR_API_GID = "SPAM_API";

    private static SpamApiClient instance;

    /**
     * Lazily created singleton. It is synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized SpamApiClient getInstance() {
        if (instance == null) {
            instance = new SpamApiClient();
        }

        return instance;
    }

    /**
     * The reason id and message travel nested under data, while type_gid and object_id are
     * top-level parameters.
     */
    public void markAsSpam(String typeGid, int objectId, int reasonId, String message, final SpamResponseHandler handler) {
        RequestParams params = new RequestParams();

        HashMap<String, Object> data = new HashMap<>();

        data.put("id_reason", reasonId);
        data.put("message", message);

        params.put("type_gid", typeGid);
        params.put("object_id", objectId);
        params.put("data", data);

        ApiClient.getInstance().post(markAsSpamMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // Any server error wins over the payload: the error texts become the failure array
                // even if data is present.
                if (!error.isEmpty()) {
                    ArrayList<String> errArray = new ArrayList<>();
                    for (ApiMessage e : error) {
                        errArray.add(e.getText());
                    }

                    handler.onFailure(errArray.toArray(new String[errArray.size()]));
                    errArray.clear();
                } else if (!response.containsKey("data")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    String message = "";


                    try {
                        message = (String) response.get("messages");
                    } catch (Exception e) {
                        Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                    }

                    handler.onSuccess(new String[] {message});
                }

                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());

                super.onFailure(response, error, success);
            }

        });

    }

    public void getReasons(final SpamResponseHandler handler) {
        RequestParams params = new RequestParams();

        ApiClient.getInstance().post(getReasonsMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    ArrayList<String> errArray = new ArrayList<>();
                    for (ApiMessage e : error) {
                        errArray.add(e.getText());
                    }

                    handler.onFailure(errArray.toArray(new String[errArray.size()]));
                    errArray.clear();
                } else if (!response.containsKey("reasons")) {
                    handler.onFailure(Base.getApiError());
                } else {
                    // Each level falls back to an empty LinkedTreeMap when it is absent or of the
                    // wrong type, so a malformed reasons payload still succeeds with zero reasons.
                    Map<String, Object> reasons = null;

                    try {
                        reasons = (Map) response.get("reasons");
                    } catch (Exception e) {
                        Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                    }

                    if (reasons == null) {
                        reasons = new LinkedTreeMap<>();
                    }

                    Map<String, String> options = null;

                    // Each option entry's key and value are passed to Reason.load in the map's
                    // iteration order, and that order becomes the spinner order on the screen.
                    if (reasons.containsKey("option")) {
                        try {
                            options = (Map) reasons.get("option");
                        } catch (Exception e) {
                            Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        }
                    }

                    if (options == null) {
                        options = new LinkedTreeMap<>();
                    }

                    ArrayList<Reason> reasonsArray = new ArrayList<>();
                    for (Map.Entry<String, String> entry : options.entrySet()) {
                        // The raw casts leave keys and values unchecked. A non-String key or value
                        // fails its cast inside this try, and only that option is dropped; the
                        // same happens when load throws.
                        try {
                            reasonsArray.add(new Reason().load(entry.getKey(), entry.getValue()));
                        } catch (Exception e) {
                            Log.e(ERROR_API_GID, e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        }
                    }

                    // When reasons came out of response, emptying it here also empties that nested
                    // data before super.onSuccess receives response.
                    reasons.clear();
                    options.clear();

                    handler.onSuccess(reasonsArray.toArray(new Reason[reasonsArray.size()]));
                    reasonsArray.clear();
                }

                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                handler.onFailure(Base.getApiError());

                super.onFailure(response, error, success);
            }

        });

    }

}
