/*
 * No-op callbacks for media replies; subclasses override only the overloads they need, as one
 * gallery reply calls two.
 */
package pl.velvotro.datingpro.modules.media.handlers;

import pl.velvotro.datingpro.modules.media.models.Media;

public class MediaResponseHandler {

    public void onSuccess() {

    }

    public void onSuccess(Media[] media) {

    }

    public void onSuccess(Media[] media, int count) {

    }

    public void onSuccess(String[] messages) {

    }

    public void onFailure(String[] errors) {

    }
}
