/*
 * Lazily created singleton that posts a map of named request data to the "start/backend" method.
 * It turns ApiClient callbacks into BackendResponseHandler calls. A non-empty "data" map in the
 * reply goes to onSuccess(data), and a reply without a "data" key goes to onSuccess(). An
 * unreadable or empty "data" reports the app's default API error through onFailure. API failures
 * forward their error message texts, and onFinish is always passed on.
 */
package pl.velvotro.backend.api;

import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.backend.handlers.BackendResponseHandler;

public class BackendApiClient {
    private static final String backendMethod = "start/backend";
    private static BackendApiClient instance = null;

    public static synchronized BackendApiClient getInstance() {
        if (instance == null) {
            instance = new BackendApiClient();
        }
        return instance;
    }

    public void backend(Map<String, Object> data, final BackendResponseHandler handler) {

        RequestParams requestParams = new RequestParams();

        // The whole batch travels as a single "data" parameter.
        requestParams.put("data", data);

        ApiClient.getInstance().post(backendMethod, requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response) {

                if(response.containsKey("data")) {

                    Map<String, Object> data = null;

                    try {
                        // The cast checks only that the value is a Map. Any other value throws,
                        // gets logged and reported, and leaves data null.
                        data = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        // When the exception has no message, the first entry of the app's default
                        // API error list is logged instead.
                        Log.e("API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        FirebaseCrash.report(e);
                    }

                    // A null or non-map "data" becomes an empty map, so it falls into the failure
                    // branch below.
                    if(data == null) {
                        data = new LinkedTreeMap<>();
                    }

                    // For example, a reply of {"data": {}} is treated as a failure, not as a
                    // success with no results.
                    if(!data.isEmpty()) {
                        handler.onSuccess(data);
                    }
                    else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                else {
                    handler.onSuccess();
                }

                super.onSuccess(response);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {

                // Only the error message texts are passed on; success messages are ignored.
                ArrayList<String> errors = new ArrayList<>();

                for(ApiMessage message: error) {
                    errors.add(message.getText());
                }

                handler.onFailure(errors.toArray(new String[errors.size()]));

                errors.clear();

                super.onFailure(response, error, success);
            }

            @Override
            public void onFinish() {
                // The caller's onFinish runs whether the request succeeded or failed;
                // BackendManager reschedules its next tick there.
                handler.onFinish();
                super.onFinish();
            }
        });
    }
}
