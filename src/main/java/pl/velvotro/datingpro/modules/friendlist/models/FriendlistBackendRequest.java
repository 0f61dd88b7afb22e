/*
 * Backend request named "friend_requests" that asks the friendlist module for request
 * notifications, then pushes one notification for the entry with the largest id in the "friends"
 * list of the reply.
 */
package pl.velvotro.datingpro.modules.friendlist.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.velvotro.application.models.Notifications;
import pl.velvotro.backend.models.ARequest;

public class FriendlistBackendRequest extends ARequest {
    @Override
    public final String getName() {
        return "friend_requests";
    }

    @Override
    public final Map<String, Object> getData() {
        // Double-brace initialisation builds a new anonymous HashMap on each call.
        return new HashMap<String, Object>() {{
            put("module", "friendlist");
            put("model", "friendlist_model");
            put("method", "get_request_notifications");
        }};
    }

    @Override
    public void handler(Map<String, Object> response) {
        if(response.containsKey("friends")) {
            final ArrayList<Map<String, Object>> requests = (ArrayList<Map<String, Object>>)response.get("friends");
            if(requests.size() == 0) return;
            final FriendRequest last = FriendRequest.getLastRequest(requests);
            // Null when no entry has a positive id.
            if(last != null)
                Notifications.getInstance().push(last.title, getName(), last.id);
        }
    }
}
