/*
 * Wraps three instant-messaging endpoints of a remote API behind one lazily created shared
 * instance: the contact list, the message history for one contact, and posting a message. Each
 * public method builds form parameters, posts them through the shared ApiClient, and parses the
 * asynchronous response map inside an anonymous ApiResponseHandler. Parsing is defensive: a
 * sub-map or list of the wrong type is logged and replaced by an empty one, and each item is
 * loaded in its own try, so one bad entry is skipped rather than failing the whole call. Results
 * reach the caller's ImResponseHandler either as onSuccess with an array plus an ImStatus or as
 * onFailure with text strings.
 */
package pl.velvotro.datingpro.modules.im.api;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Map;

import pl.velvotro.api.ApiClient;
import pl.velvotro.api.handlers.ApiResponseHandler;
import pl.velvotro.api.models.ApiMessage;
import pl.velvotro.application.Base;
import pl.velvotro.application.models.Notifications;
import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.modules.im.handlers.ImResponseHandler;
import pl.velvotro.datingpro.modules.im.models.ChatMessage;
import pl.velvotro.datingpro.modules.im.models.Contact;
import pl.velvotro.datingpro.modules.im.models.ImStatus;

public class ImApiClient {

    /**
     * Created on the first getInstance call and then reused; the class keeps no other per-instance
     * state, so every caller shares the same object.
     */
    private static ImApiClient instance;

    /**
     * Endpoint paths are passed to ApiClient.post, which resolves them against its own base
     * address.
     */
    private static final String getContactsMethod = "im/get_contact_list";
    private static final String getMessagesMethod = "im/get_messages";
    private static final String postMessageMethod = "im/post_message";

    private static final int messagesCount = 10;

    /**
     * Synchronized so that two threads calling this at the same time cannot each see null and
     * create separate instances.
     */
    public synchronized static ImApiClient getInstance() {
        if(instance == null)
            instance = new ImApiClient();
        return instance;
    }

    //Contacts

    public void getContacts(final ImResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The parsing below reads an "im_messages" map keyed by user id alongside the contact
        // list.
        params.put("with_messages", true);
        ApiClient.getInstance().post(getContactsMethod, params, new ApiResponseHandler() {

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
                // When checkPermissions rejects the response, the handler gets neither onSuccess
                // nor onFailure, and super.onSuccess is skipped too.
                if(Base.getInstance().checkPermissions(response)) {
                    // Server-reported errors take precedence over any data; each ApiMessage
                    // contributes its text as one failure string.
                    if(!errors.isEmpty()) {
                        ArrayList<String> strings = new ArrayList<>();
                        for(ApiMessage error : errors)
                            strings.add(error.getText());
                        handler.onFailure(strings.toArray(new String[strings.size()]));
                        strings.clear();
                    } else if(!response.containsKey("data"))
                        handler.onFailure(Base.getApiError());
                    else {
                        Map<String, Object> data = null;
                        try {
                            // A "data" value that is not a map throws ClassCastException here; it
                            // is logged and data becomes an empty map, which then fails the
                            // im_status check below with the generic API error.
                            data = (Map<String, Object>)response.get("data");
                        } catch (Exception e) {
                            // Exceptions such as NullPointerException can have a null message, so
                            // the log falls back to the first generic API error string.
                            Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        }
                        if(data == null)
                            data = new LinkedTreeMap<>();

                        // The im_status entry is required; without it the whole call fails even if
                        // a contact list is present.
                        if(!data.containsKey("im_status"))
                            handler.onFailure(Base.getApiError());
                        else {
                            Map<String, Object> imStatusMap = null;
                            try {
                                imStatusMap = (Map<String, Object>)data.get("im_status");
                            } catch (Exception e) {
                                Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                            }
                            Map<String, Object> lastMessages = null;
                            try {
                                // May stay null if the key is missing or of the wrong type; the
                                // per-contact lookup below then throws inside its inner try, so
                                // contacts still load without a last message.
                                lastMessages = (Map<String, Object>) data.get("im_messages");
                            } catch (Exception e) {
                                Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                            }

                            if(imStatusMap == null)
                                imStatusMap = new LinkedTreeMap<>();
                            ImStatus imStatus = new ImStatus();
                            try {
                                // A failed load is only logged, so the handler still receives this
                                // ImStatus, possibly partly filled.
                                imStatus.load(imStatusMap);
                            } catch (Exception e) {
                                Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                            }
                            imStatusMap.clear();

                            ArrayList<Map<String, Object>> mapContacts = null;
                            try {
                                mapContacts = (ArrayList<Map<String, Object>>)data.get("list");
                            } catch (Exception e) {
                                Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                            }
                            if(mapContacts == null)
                                mapContacts = new ArrayList<>();
                            ArrayList<Contact> contacts = new ArrayList<>();
                            // Each contact is loaded in its own try, so a malformed entry is
                            // logged and skipped while the remaining contacts are still delivered.
                            for(Map<String, Object> mapContact : mapContacts) {
                                try {
                                    Contact contact = new Contact().load(mapContact);

                                    try {
                                        // The last-message map is keyed by the contact's user id
                                        // as a string, e.g. user id 42 looks up key "42".
                                        Map<String, Object> last_message_contact = (Map<String, Object>) lastMessages.get(String.valueOf(contact.getUser().getId()));
                                        String text = (String) last_message_contact.get("text");

                                        // The text is set before the direction is read, so if
                                        // "dir" is missing or not a string the contact still keeps
                                        // its last-message text.
                                        contact.setLastMessage(text);
                                        contact.messageDirection = (String) last_message_contact.get("dir");
                                        // A direction of "o" attaches the current user's logo
                                        // bitmap as the message icon; a null direction throws here
                                        // and is caught below.
                                        if (contact.messageDirection.equals("o")) {
                                            contact.lastMessageIcon = Settings.mUserLogoBitmap;
                                        }
                                    } catch (Exception e) {
                                        Log.d("IM_API", "last message error");
                                        Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                                    }

                                    // Added even when the last-message lookup failed, since that
                                    // failure is caught by the inner try.
                                    contacts.add(contact);
                                } catch (Exception e) {
                                    Log.d("IM_API", "contact loading error");
                                    Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                                }
                            }
                            mapContacts.clear();;

                            // Contacts are passed in the order the server listed them, minus any
                            // that failed to load.
                            handler.onSuccess(contacts.toArray(new Contact[contacts.size()]), imStatus);
                            contacts.clear();
                        }
                        // When the cast above succeeded, data is the same map held in response, so
                        // super.onSuccess then sees an emptied "data" entry.
                        data.clear();
                    }
                    // Reached on every path once permissions pass, after the handler has already
                    // been called.
                    super.onSuccess(response, errors, notices);
                }
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
                // Transport or server failures discard the details and report only the generic API
                // error to the caller.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, notices);
            }

        });
    }

    //Messages

    public void getMessages(int contactId, final ImResponseHandler handler) {
        RequestParams params = new RequestParams();
        // The contact id is sent as "id_contact"; the response carries its messages under "msg"
        // inside "data".
        params.put("id_contact", contactId);
        ApiClient.getInstance().post(getMessagesMethod, params, new ApiResponseHandler() {

            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
                if(Base.getInstance().checkPermissions(response)) {
                    if(!errors.isEmpty()) {
                        ArrayList<String> strings = new ArrayList<>();
                        for(ApiMessage error : errors)
                            strings.add(error.getText());
                        handler.onFailure(strings.toArray(new String[strings.size()]));
                        strings.clear();
                    } else if(!response.containsKey("data"))
                        handler.onFailure(Base.getApiError());
                    else {
                        Map<String, Object> data = null;
                        try {
                            data = (Map<String, Object>) response.get("data");
                        } catch (Exception e) {
                            Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        }
                        if (data == null)
                            data = new LinkedTreeMap<>();

                        // As with contacts, im_status is mandatory even though the messages are
                        // read from a separate key.
                        if (!data.containsKey("im_status"))
                            handler.onFailure(Base.getApiError());
                        else {
                            Map<String, Object> imStatusMap = null;
                            try {
                                imStatusMap = (Map<String, Object>) data.get("im_status");
                            } catch (Exception e) {
                                Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                            }

                            if(imStatusMap == null)
                                imStatusMap = new LinkedTreeMap<>();
                            ImStatus imStatus = new ImStatus();
                            try {
                                imStatus.load(imStatusMap);
                            } catch (Exception e) {
                                Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                            }
                            imStatusMap.clear();


                            ArrayList<Map<String, Object>> mapMessages = null;
                            try {
                                mapMessages = (ArrayList<Map<String, Object>>) data.get("msg");
                            } catch (Exception e) {
                                Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                            }
                            if (mapMessages == null)
                                mapMessages = new ArrayList<>();
                            ArrayList<ChatMessage> messages = new ArrayList<>();
                            for (Map<String, Object> mapMessage : mapMessages) {
                                try {
                                    // Inserting at index 0 reverses the server order, e.g. a "msg"
                                    // list [m1, m2, m3] becomes the array [m3, m2, m1].
                                    messages.add(0, new ChatMessage().load(mapMessage));
                                } catch (Exception e) {
                                    Log.e("IM_API", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                                }
                            }
                            mapMessages.clear();
                            // The array may be empty when "msg" is missing, of the wrong type, or
                            // every entry failed to load.
                            handler.onSuccess(messages.toArray(new ChatMessage[messages.size()]), imStatus);
                            messages.clear();
                        }
                        data.clear();
                    }
                    super.onSuccess(response, errors, notices);
                }
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, notices);
            }

        });
    }

    @SuppressWarnings("unchecked")
    public void postMessage(int contactId, String text, int maxId, final ImResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("id_contact", contactId);
        params.put("text", text);
        // The maxId value is forwarded unchanged as "max_id"; the reply's "messages" block is
        // parsed the same way as in getMessages.
        params.put("max_id", maxId);
        ApiClient.getInstance().post(postMessageMethod, params, new ApiResponseHandler() {

            @Override
            public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
                if(!errors.isEmpty()) {
                    ArrayList<String> strings = new ArrayList<>();
                    for(ApiMessage error : errors)
                        strings.add(error.getText());
                    handler.onFailure(strings.toArray(new String[strings.size()]));
                    strings.clear();
                } else if(!response.containsKey("data"))
                    handler.onFailure(Base.getApiError());
                else {
                    Map<String, Object> data = null;
                    try {
                        data = (Map<String, Object>) response.get("data");
                    } catch (Exception e) {
                        Log.e("IM_API1", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                    }
                    if(data == null)
                        data = new LinkedTreeMap<>();

                    // Besides top-level errors, this endpoint may return an "errors" list inside
                    // "data"; each entry is shown as a toast before deciding whether to fail.
                    if(data.containsKey("errors") && data.get("errors") instanceof ArrayList) {
                        Log.d("Errors", "Errors is shown!");

                        ArrayList<Object> dataErrors = (ArrayList<Object>)data.get("errors");
                        for(Object error : dataErrors) {
                            Notifications.getInstance().toast(String.valueOf(error));
                        }
                        // A non-empty "errors" list ends the call here, after the toasts: the
                        // handler gets onFailure with the same texts. An empty list falls through
                        // to normal parsing.
                        if(dataErrors.size() > 0) {
                            // Each entry is converted with String.valueOf, e.g. ["Too long", 5]
                            // becomes {"Too long", "5"}.
                            String[] texts = new String[dataErrors.size()];
                            for(int i = 0; i < texts.length; i++)
                                texts[i] = String.valueOf(dataErrors.get(i));
                            handler.onFailure(texts);
                            // super.onSuccess still runs before the early return; on this path
                            // data is not cleared.
                            super.onSuccess(response, errors, notices);
                            return;
                        }
                    }

                    // Notices are only toasted and never stop processing, unlike a non-empty
                    // errors list.
                    if(data.containsKey("notices") && data.get("notices") instanceof ArrayList) {
                        ArrayList<Object> dataNotices = (ArrayList<Object>) data.get("notices");
                        for (Object notice : dataNotices) {
                            Notifications.getInstance().toast(String.valueOf(notice));
                        }
                    }

                    // Both im_status and the nested messages block must be present, otherwise the
                    // call fails with the generic error.
                    if(!data.containsKey("im_status") || !data.containsKey("messages"))
                        handler.onFailure(Base.getApiError());
                    else {
                        Map<String, Object> imStatusMap = null;
                        try {
                            imStatusMap = (Map<String, Object>) data.get("im_status");
                        } catch (Exception e) {
                            Log.e("IM_API2", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        }

                        if(imStatusMap == null)
                            imStatusMap = new LinkedTreeMap<>();
                        ImStatus imStatus = new ImStatus();
                        try {
                            imStatus.load(imStatusMap);
                        } catch (Exception e) {
                            Log.e("IM_API3", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        }
                        imStatusMap.clear();


                        Map<String, Object> messageMap = null;
                        try {
                            // The messages arrive one level deeper here than in getMessages: a
                            // "messages" map whose "msg" key holds the list.
                            messageMap = (Map<String, Object>) data.get("messages");
                        } catch (Exception e) {
                            Log.e("IM_API4", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        }

                        if(messageMap == null)
                            messageMap = new LinkedTreeMap<>();

                        ArrayList<Map<String, Object>> mapMessages = null;
                        try {
                            mapMessages = (ArrayList<Map<String, Object>>) messageMap.get("msg");
                        } catch (Exception e) {
                            Log.e("IM_API5", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                        }
                        if (mapMessages == null)
                            mapMessages = new ArrayList<>();
                        ArrayList<ChatMessage> messages = new ArrayList<>();
                        for (Map<String, Object> mapMessage : mapMessages) {
                            // A fresh ChatMessage per entry, so a failed load only drops that
                            // entry and leaves no partial object in the list.
                            ChatMessage chatMessage = new ChatMessage();
                            try {
                                // Inserting at index 0 reverses the server order, matching the
                                // order getMessages produces.
                                messages.add(0, chatMessage.load(mapMessage));
                            } catch (Exception e) {
                                Log.e("IM_API6", e.getMessage() != null ? e.getMessage() : Base.getApiError()[0]);
                            }
                        }

                        messageMap.clear();

                        mapMessages.clear();
                        // Delivered with the ImStatus parsed above even if its load failed and was
                        // only logged.
                        handler.onSuccess(messages.toArray(new ChatMessage[messages.size()]), imStatus);
                        messages.clear();
                    }
                    data.clear();
                }
                super.onSuccess(response, errors, notices);
            }

            @Override
            public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> errors, ArrayList<ApiMessage> notices) {
                // As in the other methods, the handler receives only the generic API error
                // whatever the failure details were.
                handler.onFailure(Base.getApiError());
                super.onFailure(response, errors, notices);
            }

        });
    }

}
