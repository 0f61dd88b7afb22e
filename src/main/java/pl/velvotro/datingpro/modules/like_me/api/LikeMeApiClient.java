/*
 * Wraps three like_me API calls on top of the shared ApiClient: fetching users to play with,
 * sending a like, and fetching a page of matches. Each method posts its request parameters and
 * turns the reply into calls on a LikeMeResponseHandler. Error messages the server returns become
 * an array of their texts passed to onFailure, request failures pass Base.getApiError(), and user
 * maps are turned into User objects one at a time. Every callback path then hands the reply on to
 * the ApiResponseHandler base method, except when getUsers' permission check fails.
 */
package pl.velvotro.datingpro.modules.like_me.api;

import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.datingpro.modules.like_me.handlers.LikeMeResponseHandler;
import pl.velvotro.datingpro.modules.like_me.models.PlayType;
import pl.velvotro.datingpro.modules.users.models.User;

public class LikeMeApiClient {
    private static LikeMeApiClient instance = null;
    private static final String getUsersMethod = "like_me/play";
    private static final String likeUserMethod = "like_me/like";
    private static final String matchesMethod = "like_me/matches";

    /**
     * Lazily creates the single shared instance; synchronized so that two threads calling it for
     * the first time cannot each create one.
     */
    public synchronized static LikeMeApiClient getInstance() {
        if (instance == null)
            instance = new LikeMeApiClient();

        return instance;
    }

    public void getUsers(Boolean reload, final LikeMeResponseHandler handler) {
        getUsers(reload, PlayType.PLAY_GLOBAL, handler);
    }

    /**
     * The play type's text is appended to the path after a slash, so each type posts to its own
     * endpoint under like_me/play.
     */
    public void getUsers(Boolean reload, PlayType type, final LikeMeResponseHandler handler) {
        RequestParams rp = new RequestParams();
        rp.put("reload", reload);
        ApiClient.getInstance().post(getUsersMethod + '/' + type.toString(), rp, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // When the permission check fails, neither a handler callback nor the base
                // onSuccess runs, so the caller hears nothing back.
                if(Base.getInstance().checkPermissions(response)) {
                    // Server-side errors arrive in the success callback; their texts are collected
                    // and reported through onFailure.
                    if (!errors.isEmpty()) {
                        ArrayList<String> _errors = new ArrayList<>();
                        for (ApiMessage message : errors) {
                            _errors.add(message.getText());
                        }
                        handler.onFailure(_errors.toArray(new String[_errors.size()]));
                        _errors.clear();
                    } else {
                        if (!response.containsKey("users")) {
                            handler.onFailure(Base.getApiError());
                        } else {
                            // The cast is unchecked: a non-list value throws and is logged, and a
                            // null value or a failed cast falls back to an empty list so the loop
                            // below still runs.
                            ArrayList<Map<String, Object>> users_data = null;

                            try {
                                users_data = (ArrayList<Map<String, Object>>) response.get("users");
                            } catch (Exception e) {
                                Log.e("LIKE_ME_API", (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);
                            }
                            if (users_data == null) {
                                users_data = new ArrayList<>();
                            }

                            ArrayList<User> users = new ArrayList<>();

                            for (Map<String, Object> user_data : users_data) {
                                try {
                                    // A user whose data fails to load is logged and skipped, so
                                    // the array handed on can be shorter than the data received.
                                    users.add(new User().load(user_data));
                                } catch (Exception e) {
                                    Log.e("LIKE_ME_API", (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);
                                }
                            }
                            users_data.clear();
                            // getUsers reports only the users, without a total count.
                            handler.onSuccess(users.toArray(new User[users.size()]));
                            users.clear();
                        }
                    }
                    super.onSuccess(response, errors, messages);
                }
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    public void likeUser(User user, final LikeMeResponseHandler handler) {
        likeUser(PlayType.PLAY_GLOBAL, user, handler);
    }

    public void likeUser(PlayType type, User user, final LikeMeResponseHandler handler) {
        RequestParams rp = new RequestParams();
        // Sends the play type, a fixed like action and the liked profile's id.
        rp.put("type", type.toString());
        rp.put("action", "like");
        rp.put("profile_id", user.getId());

        ApiClient.getInstance().post(likeUserMethod, rp, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> _errors = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        _errors.add(message.getText());
                    }
                    handler.onFailure(_errors.toArray(new String[_errors.size()]));
                    _errors.clear();
                } else {
                    boolean match = false;
                    try {
                        // A missing or null "match" becomes the text "null" and so false; only a
                        // value whose text is "true", in any letter case, gives true.
                        match = Boolean.parseBoolean(String.valueOf(response.get("match")));
                    } catch (Exception e) {
                        Log.e("LIKE_ME_API", (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);
                    }

                    handler.onSuccess(match);
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }

    public void getMatches(final int page, final LikeMeResponseHandler handler) {
        RequestParams rp = new RequestParams();
        // The page number is sent as text.
        rp.put("page", String.valueOf(page));

        ApiClient.getInstance().post(matchesMethod, rp, new ApiResponseHandler() {
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                if (!errors.isEmpty()) {
                    ArrayList<String> _errors = new ArrayList<>();
                    for (ApiMessage message : errors) {
                        _errors.add(message.getText());
                    }
                    handler.onFailure(_errors.toArray(new String[_errors.size()]));
                    _errors.clear();
                } else {
                    // Both keys must be present, otherwise the reply is reported as the generic
                    // API error.
                    if (response.containsKey("count") && response.containsKey("users")) {
                        // Parsed through a double so both integer and decimal forms work, e.g.
                        // "25" and "25.0" both give 25; any fraction is truncated.
                        int count = (int) Double.parseDouble(String.valueOf(response.get("count")));
                        if(count == 0) {
                            handler.onSuccess(new User[0], 0);
                            // Returns right after the base onSuccess, so that method is not called
                            // a second time at the end.
                            super.onSuccess(response, errors, messages);
                            return;
                        }

                        ArrayList<Map<String, Object>> users_data = null;

                        try {
                            users_data = (ArrayList<Map<String, Object>>) response.get("users");
                        } catch (Exception e) {
                            Log.e("LIKE_ME_API", (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);
                        }
                        if (users_data == null) {
                            users_data = new ArrayList<>();
                        }

                        ArrayList<User> users = new ArrayList<>();

                        for (Map<String, Object> user_data : users_data) {
                            try {
                                users.add(new User().load(user_data));
                            } catch (Exception e) {
                                Log.e("LIKE_ME_API", (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);
                            }
                        }
                        users_data.clear();
                        // count is the server's total across all pages, not this page's length;
                        // the adapter compares it with the users loaded so far.
                        handler.onSuccess(users.toArray(new User[users.size()]), count);
                        users.clear();
                    } else {
                        handler.onFailure(Base.getApiError());
                    }
                }
                super.onSuccess(response, errors, messages);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
                // A failed request passes no message texts to the handler; it always gets the
                // generic API error here.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, messages);
            }
        });
    }
}
