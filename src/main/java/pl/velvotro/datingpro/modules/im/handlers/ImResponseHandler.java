/*
 * Callback with empty default bodies for each result shape of the instant-messaging calls; a
 * caller subclasses it and overrides only the onSuccess or onFailure overloads it needs.
 */
package pl.velvotro.datingpro.modules.im.handlers;

import pl.velvotro.datingpro.modules.im.models.ChatMessage;
import pl.velvotro.datingpro.modules.im.models.Contact;
import pl.velvotro.datingpro.modules.im.models.ImStatus;

public class ImResponseHandler {
    public void onSuccess() {};

    public void onSuccess(ImStatus response) {}

    public void onSuccess(ChatMessage[] response, ImStatus status) {}

    public void onSuccess(Contact[] response, ImStatus status) {}

    public void onSuccess(String[] response) {}

    public void onFailure(String[] response) {}

}
