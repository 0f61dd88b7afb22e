package pl.velvotro.datingpro.modules.friendlist.handlers;

import pl.velvotro.datingpro.modules.friendlist.models.Friend;
import pl.velvotro.datingpro.modules.friendlist.models.Request;

/**
 * Default events handler for friendlist API requests
 */
public class FriendlistResponseHandler {

    /**
     * @param friends All user friends
     */
    public void onSuccess(Friend[] friends) {

    }

    /**
     * @param requests All user requests
     */
    public void onSuccess(Request[] requests) {

    }

    /**
     * @param canRequest Whether a friend request can be sent
     * @param canAccept Whether a request can be accepted
     * @param canDecline Whether a request can be declined
     * @param canRemoveFriendlist Whether the user can be removed from the friendlist
     * @param canRemoveRequest Whether a sent request can be removed
     */
    public void onSuccess(boolean canRequest, boolean canAccept, boolean canDecline, boolean canRemoveFriendlist,
            boolean canRemoveRequest) {

    }

    /**
     * @param friends All user friends
     * @param count Count
     */
    public void onSuccess(Friend[] friends, int count) {

    }

    /**
     * @param requests All user requests
     * @param count Count
     */
    public void onSuccess(Request[] requests, int count) {

    }

    /**
     * Request done without exception
     * @param count Count
     */
    public void onSuccess(int count) {

    }

    /**
     * Request done without exception
     */
    public void onSuccess() {

    }

    /**
     * @param errors API errors
     */
    public void onFailure(String[] errors) {

    }
}
