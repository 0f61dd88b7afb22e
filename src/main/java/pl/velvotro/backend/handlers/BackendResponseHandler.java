/*
 * No-op base callbacks, so callers override only the events they need. The two onSuccess overloads
 * tell a reply carrying data from one without it.
 */
package pl.velvotro.backend.handlers;

import java.util.Map;

public class BackendResponseHandler {

    public void onSuccess() {

    }

    public void onSuccess(Map<String, Object> data) {

    }

    public void onFailure(String []errors) {

    }

    public void onFinish() {

    }

}
