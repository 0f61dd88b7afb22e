/*
 * Provides do-nothing callbacks for user API results, with one overload per result shape plus
 * onFailure for error messages. Callers subclass it and override only the overloads they expect,
 * as User.save does. Any overload left alone silently drops its result.
 */
package pl.velvotro.datingpro.modules.users.handlers;

import pl.velvotro.application.fieldeditor.BaseField;
import pl.velvotro.application.fieldeditor.Section;
import pl.velvotro.datingpro.modules.users.models.User;

public class UsersResponseHandler {
    public void onSuccess() {
    }

    public void onSuccess(User[] users) {
    }

    public void onSuccess(User[] users, int count) {
    }

    public void onSuccess(User user) {
    }

    public void onSuccess(User user, Section[] sections) {
    }

    public void onSuccess(String code, String[] messages) {
    }
    public void onSuccess(String[] messages) {

    }
    public void onSuccess(BaseField[] fields) {

    }

    public void onFailure(String[] errors) {
    }

    public void onSuccess(boolean isAvailable) {

    }
}
