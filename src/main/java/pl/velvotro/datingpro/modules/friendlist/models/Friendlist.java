package pl.velvotro.datingpro.modules.friendlist.models;

import pl.velvotro.application.handlers.GeneralResponseHandler;
import pl.velvotro.datingpro.modules.friendlist.api.FriendlistApiClient;
import pl.velvotro.datingpro.modules.friendlist.handlers.FriendlistResponseHandler;

/**
 * Adapts FriendlistApiClient callbacks to GeneralResponseHandler. Each method overrides one
 * success variant plus onFailure; the other overloads keep their empty bodies.
 */
public class Friendlist {
    /**
     * Get status for current request
     * @param userId User id
     * @param handler Event handler
     */
    public static void getStatus(int userId, final GeneralResponseHandler handler) {
        FriendlistApiClient.getInstance().getStatuses(userId, new FriendlistResponseHandler() {

            @Override
            public void onSuccess(boolean add, boolean accept, boolean cancel, boolean deleteFriend, boolean deleteRequest) {
                // Array positions follow the handler parameters: 0 canRequest, 1 canAccept, 2
                // canDecline, 3 canRemoveFriendlist, 4 canRemoveRequest. Callers read by index, so
                // the order must not change.
                handler.onSuccess(new boolean[]{ add, accept, cancel, deleteFriend, deleteRequest });
            }

            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }

    /**
     * Delete friend
     * @param userId User id to delete
     * @param handler Event handler
     */
    public static void delete(int userId, final GeneralResponseHandler handler) {
        FriendlistApiClient.getInstance().deleteFriend(userId, new FriendlistResponseHandler() {

            // Only the no-argument onSuccess is forwarded. A success reported through another
            // overload never reaches the caller.
            @Override
            public void onSuccess() {
                handler.onSuccess();
            }

            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }

    /**
     * Accept friend request
     * @param userId User id to accept
     * @param handler Event handler
     */
    public static void accept(int userId, final GeneralResponseHandler handler) {
        FriendlistApiClient.getInstance().acceptFriend(userId, new FriendlistResponseHandler() {

            @Override
            public void onSuccess() {
                handler.onSuccess();
            }

            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }

    /**
     * Decline friend request
     * @param userId User id to decline
     * @param handler Event handler
     */
    public static void decline(int userId, final GeneralResponseHandler handler) {
        FriendlistApiClient.getInstance().declineFriend(userId, new FriendlistResponseHandler() {

            @Override
            public void onSuccess() {
                handler.onSuccess();
            }

            @Override
            public void onFailure(String[] errors) {
                handler.onFailure(errors);
            }
        });
    }
}
