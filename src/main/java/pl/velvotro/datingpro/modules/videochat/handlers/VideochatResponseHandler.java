package pl.velvotro.datingpro.modules.videochat.handlers;

import java.util.Map;

/**
 * Videochat response handler class which is parent for all videochat response handlers
 */

public class VideochatResponseHandler {

    /**
     * Response handler method on library response
     */
    public void onSuccess() {
    }

    /**
     * Response handler method on library response with data param
     *
     * @param data response data Map
     */
    public void onSuccess(Map<String, Object> data) {
    }

    /**
     * Response handler method on library failure
     *
     * @param errorMessages response error message strings Array
     */
    public void onFailure(String[] errorMessages) {
    }

}
