package pl.velvotro.application.handlers;

/**
 * Callback with empty defaults. Callers override only the outcomes they handle, and the rest do
 * nothing.
 */
public class GeneralResponseHandler {

    /**
     * on success with no response data
     *
     */
    public void onSuccess() {}

    /**
     * on success with messages
     *
     * @param messages
     */
    public void onSuccess(String[] messages) {}

    /**
     * on success with status
     *
     * @param status
     */
    public void onSuccess(boolean[] status) {}

    /**
     * on failure with error
     *
     * @param error
     */
    public void onFailure(String[] error) {}

}
