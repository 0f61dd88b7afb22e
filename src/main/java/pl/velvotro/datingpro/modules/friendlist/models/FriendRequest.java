/*
 * Builds a friend request from one API map, and picks from a list of such maps the one with the
 * largest id before parsing it with fromApiResponse.
 */
package pl.velvotro.datingpro.modules.friendlist.models;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.models.IApiResponseParser;

/**
 * Special model for friend request api call
 */
public class FriendRequest implements IApiResponseParser {
    public String title;
    public String text;
    public int id;
    public boolean notified;
    public String comment;
    public int userId;
    public String userName;
    public String userIcon;
    public String userLink;

    public static FriendRequest getLastRequest(ArrayList<Map<String, Object>> requests) {

        // Find the newest model
        int id = 0;
        // The max starts at 0, so only positive ids can win; an empty list or no positive id
        // leaves resultIndex at -1 and returns null. The strict test keeps the first of equal ids:
        // "3","7","7" picks index 1.
        int curId, index = 0, resultIndex = -1;
        for(Map<String, Object> item : requests) {
            curId = Integer.parseInt((String)item.get("id"));
            if(curId > id) {
                id = curId;
                resultIndex = index;
            }
            index++;
        }

        return resultIndex >= 0 ? new FriendRequest().fromApiResponse(requests.get(resultIndex)) : null;
    }

    @Override
    public FriendRequest fromApiResponse(Map<String, Object> response) {
        title = response.get("title").toString();
        text = response.get("text").toString();
        id = Integer.valueOf((String)response.get("id"));
        // Any nonzero value counts as notified, so "2" gives true.
        notified = Integer.valueOf((String)response.get("notified")) != 0;
        comment = response.get("comment").toString();
        userId = Integer.valueOf((String)response.get("user_id"));
        userName = response.get("user_name").toString();
        userIcon = response.get("user_icon").toString();
        userLink = response.get("user_link").toString();
        return this;
    }

}
