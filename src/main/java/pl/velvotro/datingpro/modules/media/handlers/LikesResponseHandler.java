/*
 * No-op callbacks for like replies; subclasses override those they need.
 */
package pl.velvotro.datingpro.modules.media.handlers;

public class LikesResponseHandler {

    public void onSuccess() {

    }

    public void onSuccess(String[] messages) {

    }

    public void onFailure(String[] errors) {

    }

}
