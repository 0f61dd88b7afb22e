package pl.velvotro.application.handlers;

import java.util.Map;

/**
 * Callback for responses carrying a data map. Methods that are not overridden do nothing.
 */
public class MobileResponseHandler {

    /**
     * on success with no response data
     *
     */
    public void onSuccess() {}

    /**
     * on success with data map
     *
     * @param data
     */
    public void onSuccess(Map<String, Object> data) {}

    /**
     * on failure with error
     *
     * @param error
     */
    public void onFailure(String[] error) {}
}
