/*
 * Callback base whose success and failure overloads all do nothing, so a caller overrides only the
 * ones its request reports.
 */
package pl.velvotro.datingpro.modules.like_me.handlers;

import pl.velvotro.datingpro.modules.users.models.User;

public class LikeMeResponseHandler {
    public void onSuccess() {}
    public void onSuccess(boolean success) {}
    public void onSuccess(User[] users) {}
    public void onSuccess(User[] users, int playLimit) {}
    public void onSuccess(String[] messages) {}
    public void onFailure(String[] errors) {}
}
