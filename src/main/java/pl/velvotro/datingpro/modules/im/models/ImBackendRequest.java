/*
 * Describes the backend call that checks for new instant messages and turns its reply into a
 * notification. getData supplies the module, model and method fields, and handler reads count_new
 * and the contacts list, picks the most recently updated contact through ImContact.getLastContact
 * and pushes a localized message naming that sender.
 */
package pl.velvotro.datingpro.modules.im.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.velvotro.application.models.LanguagePages;
import pl.velvotro.application.models.Notifications;
import pl.velvotro.backend.models.ARequest;

public class ImBackendRequest extends ARequest {
    @Override
    public String getName() {
        return "check_new_messages";
    }

    @Override
    public Map<String, Object> getData() {
        return new HashMap<String, Object>() {{
            put("module", "im");
            put("model", "im_contact_list_model");
            put("method", "check_new_messages");
        }};
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handler(Map<String, Object> response) {
        if (response.containsKey("count_new")) {
            // The cast requires count_new to arrive as a Double; a count of 0.4 rounds to 0 and
            // ends handling.
            long newMessages = Math.round((double) response.get("count_new"));
            if (0L != newMessages) {
                if (response.containsKey("contacts")) {
                    ArrayList contacts = (ArrayList) response.get("contacts");
                    if(contacts.size() == 0) return;
                    ImContact last = ImContact.getLastContact(contacts);


                    // null comes back when no entry's date_update gives a number above zero, so
                    // nothing is pushed.
                    if(last == null) return;
                    Notifications
                            .getInstance()
                            .push(
                                    LanguagePages.getInstance().get("im_new_message").replace("[sender]", last.getContactUser().getOutputName()),
                                    getName(),
                                    last.id
                            )
                    ;
                }
            }
        }
    }
}
