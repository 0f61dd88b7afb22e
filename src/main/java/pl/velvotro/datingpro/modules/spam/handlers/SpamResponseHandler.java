/*
 * Callback base whose methods all do nothing; callers override only the success or failure
 * variants their request produces.
 */
package pl.velvotro.datingpro.modules.spam.handlers;

import pl.velvotro.datingpro.modules.spam.models.Reason;

public class SpamResponseHandler {

    public void onSuccess(Reason[] reasons) {

    }

    public void onSuccess(String[] messages) {

    }

    public void onSuccess() {

    }

    public void onFailure(String[] errors) {

    }

}
