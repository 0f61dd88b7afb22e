/*
 * Sends like and unlike requests for one item through the shared ApiClient and turns each reply
 * into LikesResponseHandler calls. Both operations post to the same endpoint and differ only in
 * the action value. A reply carrying error messages becomes onFailure with their texts, a clean
 * reply becomes the no-argument onSuccess, and a transport failure becomes onFailure with Base's
 * generic error list.
 */
package pl.velvotro.datingpro.modules.media.api;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.datingpro.modules.media.handlers.LikesResponseHandler;

public class LikesApiClient {

    /**
     * Created on the first call to getInstance; the class has no instance fields, so every caller
     * shares the same stateless object.
     */
    private static LikesApiClient instance;
    private static final String likeMethod = "likes/like";

    public static synchronized LikesApiClient getInstance() {
        if (instance == null) {
            instance = new LikesApiClient();
        }
        return instance;
    }

    public void like(final String likeId, final LikesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("like_id", likeId);
        // The server tells like from unlike by this value; unlike posts the same two fields with
        // "unlike".
        params.put("action", "like");

        ApiClient.getInstance().post(likeMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // A reply can reach onSuccess and still carry error messages; any non-empty list
                // counts as failure and its texts are passed on in order, so the handler's
                // onSuccess runs only when the list is empty.
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<String>();
                    for (ApiMessage e : error) {
                        errors.add(e.getText());
                    }

                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else {
                    handler.onSuccess();
                }
                super.onSuccess(response, error, success);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                // No server messages are read here; the handler always gets the generic error list
                // from Base.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, error, success);
            }
        });
    }

    public void unlike(final String likeId, final LikesResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("like_id", likeId);
        params.put("action", "unlike");

        ApiClient.getInstance().post(likeMethod, params, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error, ArrayList<ApiMessage> success) {
                if (!error.isEmpty()) {
                    ArrayList<String> errors = new ArrayList<String>();
                    for (ApiMessage e : error) {
                        errors.add(e.getText());
                    }

                    handler.onFailure(errors.toArray(new String[errors.size()]));
                    errors.clear();
                } else {
                    handler.onSuccess();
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
