package pl.velvotro.datingpro.modules.friendlist.api;

import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.datingpro.modules.friendlist.handlers.FriendlistResponseHandler;
import pl.velvotro.datingpro.modules.friendlist.models.Friend;
import pl.velvotro.datingpro.modules.friendlist.models.Request;

/**
 * Lazily created singleton for the friendlist endpoints. Each method posts through ApiClient and
 * reports the result only through FriendlistResponseHandler. Every answer carries its result in
 * "data"; server errors and transport failures go to onFailure.
 */
public class FriendlistApiClient {
    private static FriendlistApiClient instance = null;
    private static final String ERROR_API_GID = "FRIENDLIST_API";
    private static final String getStatusesMethod = "friendlist/get_statuses";
    private static final String acceptMethod = "friendlist/accept";
    private static final String declineMethod = "friendlist/decline";
    private static final String removeMethod = "friendlist/remove";
    private static final String requestMethod = "friendlist/request";
    private static final String friendlistCountMethod = "friendlist/get_friendlist_count";
    private static final String requestsCountMethod = "friendlist/get_requests_count";
    private static final String friendlistMethod = "friendlist/get_friendlist";
    private static final String requestsMethod = "friendlist/get_requests";
    private static final String removeListMethod = "friendlist/remove_list";

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public synchronized static FriendlistApiClient getInstance() {
        if (instance == null)
            instance = new FriendlistApiClient();

        return instance;
    }

    /**
     * data holds the five flags of the current user towards userId: request, accept, decline,
     * remove_friendlist and remove_request. A missing flag reads as false.
     */
    public void getStatuses(int userId, final FriendlistResponseHandler handler) {
        RequestParams rp = new RequestParams();
        rp.put("id_user", userId);
        ApiClient.getInstance().post(getStatusesMethod, rp, new DataHandler(handler) {
            @Override
            void onData(Map<String, Object> data) {
                handler.onSuccess(flag(data, "request"), flag(data, "accept"), flag(data, "decline"),
                        flag(data, "remove_friendlist"), flag(data, "remove_request"));
            }
        });
    }

    public void acceptFriend(int userId, final FriendlistResponseHandler handler) {
        postUser(acceptMethod, userId, handler);
    }

    public void declineFriend(int userId, final FriendlistResponseHandler handler) {
        postUser(declineMethod, userId, handler);
    }

    /**
     * Removes a friend, or the current user's own request to userId.
     */
    public void deleteFriend(int userId, final FriendlistResponseHandler handler) {
        postUser(removeMethod, userId, handler);
    }

    public void requestFriend(int userId, String comment, final FriendlistResponseHandler handler) {
        RequestParams rp = new RequestParams();
        rp.put("id_user", userId);
        rp.put("comment", comment);
        ApiClient.getInstance().post(requestMethod, rp, new DataHandler(handler) {
            @Override
            void onData(Map<String, Object> data) {
                handler.onSuccess();
            }
        });
    }

    /**
     * Sent as id_users[0]=1&id_users[1]=2.
     */
    public void deleteFriendlist(Integer[] userIds, final FriendlistResponseHandler handler) {
        RequestParams rp = new RequestParams();
        rp.put("id_users", userIds);
        ApiClient.getInstance().post(removeListMethod, rp, new DataHandler(handler) {
            @Override
            void onData(Map<String, Object> data) {
                handler.onSuccess();
            }
        });
    }

    public void getFriendlistCount(final FriendlistResponseHandler handler) {
        getCount(friendlistCountMethod, handler);
    }

    public void getRequestsCount(final FriendlistResponseHandler handler) {
        getCount(requestsCountMethod, handler);
    }

    /**
     * data.list holds the page's friends. An entry that fails to load is logged and skipped.
     */
    public void getFriendlist(int page, final FriendlistResponseHandler handler) {
        ApiClient.getInstance().post(friendlistMethod, pageParams(page), new DataHandler(handler) {
            @Override
            void onData(Map<String, Object> data) {
                ArrayList<Friend> friends = new ArrayList<>();
                for (Map<String, Object> item : list(data)) {
                    try {
                        friends.add(new Friend().load(item));
                    } catch (Exception e) {
                        Log.e(ERROR_API_GID, (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);
                    }
                }
                handler.onSuccess(friends.toArray(new Friend[friends.size()]));
            }
        });
    }

    /**
     * data.list holds the page's requests sent to the current user.
     */
    public void getRequests(int page, final FriendlistResponseHandler handler) {
        ApiClient.getInstance().post(requestsMethod, pageParams(page), new DataHandler(handler) {
            @Override
            void onData(Map<String, Object> data) {
                ArrayList<Request> requests = new ArrayList<>();
                for (Map<String, Object> item : list(data)) {
                    try {
                        requests.add(new Request().load(item));
                    } catch (Exception e) {
                        Log.e(ERROR_API_GID, (e.getMessage() != null) ? e.getMessage() : Base.getApiError()[0]);
                    }
                }
                handler.onSuccess(requests.toArray(new Request[requests.size()]));
            }
        });
    }

    private void postUser(String method, int userId, final FriendlistResponseHandler handler) {
        RequestParams rp = new RequestParams();
        rp.put("id_user", userId);
        ApiClient.getInstance().post(method, rp, new DataHandler(handler) {
            @Override
            void onData(Map<String, Object> data) {
                handler.onSuccess();
            }
        });
    }

    /**
     * data.count is the total; it may arrive as a number or a numeric string.
     */
    private void getCount(String method, final FriendlistResponseHandler handler) {
        ApiClient.getInstance().post(method, new RequestParams(), new DataHandler(handler) {
            @Override
            void onData(Map<String, Object> data) {
                if (data.containsKey("count")) {
                    handler.onSuccess((int) Double.parseDouble(String.valueOf(data.get("count"))));
                } else {
                    handler.onFailure(Base.getApiError());
                }
            }
        });
    }

    private static RequestParams pageParams(int page) {
        RequestParams rp = new RequestParams();
        rp.put("page", String.valueOf(page));
        return rp;
    }

    /**
     * true or "true" (any case) is set; anything else, or a missing key, is not.
     */
    private static boolean flag(Map<String, Object> data, String key) {
        return Boolean.parseBoolean(String.valueOf(data.get(key)));
    }

    /**
     * A missing or non-list "list" gives no entries.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<Map<String, Object>> list(Map<String, Object> data) {
        return data.get("list") instanceof ArrayList ? (ArrayList<Map<String, Object>>) data.get("list") : new ArrayList<Map<String, Object>>();
    }

    /**
     * Errors inside a reply go to onFailure as their texts; a reply without a "data" map gives the
     * generic API error. Otherwise onData reads "data". The base handler runs last.
     */
    private abstract static class DataHandler extends ApiResponseHandler {
        private final FriendlistResponseHandler handler;

        DataHandler(FriendlistResponseHandler handler) {
            this.handler = handler;
        }

        abstract void onData(Map<String, Object> data);

        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
            if (!errors.isEmpty()) {
                ArrayList<String> _errors = new ArrayList<>();
                for (ApiMessage message : errors) {
                    _errors.add(message.getText());
                }
                handler.onFailure(_errors.toArray(new String[_errors.size()]));
            } else if (response.get("data") instanceof Map) {
                onData((Map<String, Object>) response.get("data"));
            } else {
                handler.onFailure(Base.getApiError());
            }
            super.onSuccess(response, errors, messages);
        }

        @Override
        public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> messages) {
            // Transport-level failure: the caller gets only the generic API error.
            handler.onFailure(Base.getApiError());
            super.onFailure(response, errors, messages);
        }
    }
}
