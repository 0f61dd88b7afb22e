package pl.velvotro.api.handlers;

import android.util.Log;

import com.google.gson.internal.LinkedTreeMap;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.velvotro.api.models.ApiMessage;

/**
 * Class helps to parse raw API responses and deliver messages list
 * to their holders (errors and success logs etc.)
 */
public class ApiResponseHandler {
    /**
     * Log tag for every parse problem reported by this handler.
     */
    private static final String ERROR_API_GID = "APIRESONSE";

    /**
     * Read messages from response data
     * @param response Server response data
     * @param key Hashmap key for type of messages (etc. error')
     * @return Parsed messages as ArrayList<ApiMessage>
     */
    private ArrayList<ApiMessage> readMessages(Map<String,Object> response, String key) {
        ArrayList<ApiMessage> result = new ArrayList<>();
        // Returns an empty list when the key is absent or null or its value has an unhandled
        // shape. Each handled collection is cleared after reading, so a second read of the same key
        // finds nothing.
        if (response.get(key) != null) {
            // Exact class checks, so subclasses of these collections fall through to the last
            // branch.
            Class msgClass = response.get(key).getClass();
            if (LinkedTreeMap.class == msgClass) {
                LinkedTreeMap<String, Object> aMessages = (LinkedTreeMap<String, Object>) response.get(key);
                Iterator it = aMessages.entrySet().iterator();
                if (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    // Only the first entry's value type is checked, and it decides how the whole
                    // map is read.
                    if (pair.getValue().getClass().equals(Double.class )) {
                        LinkedTreeMap<String, Double> messages = (LinkedTreeMap<String, Double>)response.get(key);
                        for (Map.Entry<String, Double> entry : messages.entrySet()) {
                            // Numeric values are turned into text, so a Gson number 3 arrives as
                            // "3.0".
                            result.add(new ApiMessage(entry.getKey(), String.valueOf(entry.getValue())));
                        }
                    } else {
                        Log.e(
                                ERROR_API_GID,
                                "Unhandled result type ("+pair.getValue().getClass().getName()+")"
                        );
                    }
                }
                // Cleared even when the map is empty or its value type was unhandled.
                aMessages.clear();
            } else if (response.get(key).getClass() == HashMap.class) {
                HashMap<String, LinkedTreeMap<String, String>> messages =
                        (HashMap<String, LinkedTreeMap<String, String>>)response.get(key);
                if (messages.size() > 0) {
                    for (Map.Entry<String, LinkedTreeMap<String, String>> entry : messages.entrySet()) {
                        // A text from an "error" list (ApiClient.parseJSON) is a message of its own.
                        if ((Object) entry.getValue() instanceof String) {
                            result.add(new ApiMessage(entry.getKey(), (String) (Object) entry.getValue()));
                            continue;
                        }
                        // Entries whose "name" or "text" is not a String are skipped silently.
                        if (!((entry.getValue().get("name") instanceof String) &&
                                (entry.getValue().get("text") instanceof String))) {
                            continue;
                        }
                        result.add(new ApiMessage(
                                String.valueOf(entry.getValue().get("name")),
                                entry.getValue().get("text")
                        ));
                    }
                    messages.clear();
                }
            } else if (response.get(key).getClass() == ArrayList.class) {
                ArrayList<Object> aMessages = (ArrayList<Object>)response.get(key);
                if (aMessages.size() > 0) {
                    // One counter numbers messages across the whole list, including nested lists.
                    // For example, [["a","b"],["c"]] gives keys "0", "1" and "2".
                    int index = 0;
                    // The type of the first element decides how every element is read.
                    if (aMessages.get(0).getClass().equals(LinkedTreeMap.class)) {
                        ArrayList<LinkedTreeMap<String, String>> mapMessages
                            = (ArrayList<LinkedTreeMap<String, String>>)response.get(key);
                        for (LinkedTreeMap<String, String> msg : mapMessages) {
                            if (msg.containsKey("text")) {
                                // Only entries with "text" use the counter. Other entries keep
                                // their own keys, so [{"text":"a"},{"x":"b"},{"text":"c"}] gives
                                // "0", "x" and "1".
                                result.add(new ApiMessage(String.valueOf(index++), msg.get("text")));
                            } else {
                                for (Map.Entry<String, String> entry : msg.entrySet()) {
                                    result.add(new ApiMessage(entry.getKey(), entry.getValue()));
                                }
                            }
                        }
                        mapMessages.clear();
                    } else if (aMessages.get(0).getClass().equals(ArrayList.class)) {
                        ArrayList<ArrayList<String>> mapMessagesArray
                            = (ArrayList<ArrayList<String>>)response.get(key);
                        for (ArrayList<String> mapMessages : mapMessagesArray) {
                            for (String mapMessage : mapMessages) {
                                result.add(new ApiMessage(String.valueOf(index++), String.valueOf(mapMessage)));
                            }
                        }
                        mapMessagesArray.clear();
                    } else if (aMessages.get(0).getClass().equals(String.class)) {
                        ArrayList<String> strMessages
                                = (ArrayList<String>)response.get(key);
                        for (String msg : strMessages) {
                            result.add(new ApiMessage(String.valueOf(index++), msg));
                        }
                        strMessages.clear();
                    }
                }
            } else if (response.get(key).getClass() == String.class) {
                // A plain string yields no messages. A non-empty one logs the whole response, and
                // an empty one is ignored.
                if (!"".equals(response.get(key))) {
                    Log.e(ERROR_API_GID, response.toString());
                }
            } else {
                Log.e(
                        ERROR_API_GID,
                        "Wrong message type (" + String.valueOf(response.get(key).getClass()) + "): " + response.toString()
                );
            }
        }
        return result;
    }

    /**
     * Try to parse all possible server messages
     * @param response Server response data
     */
    protected ArrayList<ArrayList<ApiMessage>> parseResponseMessages(Map<String, Object> response) {
        ArrayList<ArrayList<ApiMessage>> messages = new ArrayList<>();
        ArrayList<ApiMessage> errorArr = readMessages(response, "error");
        // Both "error" and "errors" feed one list, with "error" entries first.
        errorArr.addAll(readMessages(response, "errors"));
        // Slot 0 holds errors and slot 1 holds successes; onSuccess and onFailure read them by
        // these indexes.
        messages.add(0, errorArr);
        ArrayList<ApiMessage> successArr = readMessages(response, "success");
        messages.add(1, successArr);
        return messages;
    }

    /**
     * Parse all response messages and deliver to handlers
     * @param response Server response data
     */
    public void onSuccess(Map<String, Object> response) {
        // Parsing also empties the message collections inside the response.
        ArrayList<ArrayList<ApiMessage>> messages = parseResponseMessages(response);
        onSuccess(response, messages.get(0), messages.get(1));
    }

    /**
    * Parse all response messages and deliver to handlers
    * @param response Server response data
    */
    public void onFailure(Map<String, Object> response) {
        ArrayList<ArrayList<ApiMessage>> messages = parseResponseMessages(response);
        onFailure(response, messages.get(0), messages.get(1));
    }

    /**
    * Should freeing memory when server returns success status
    * @param response Server response data
    * @param error Error messages
    * @param success Success messages
    */
    public void onSuccess(Map<String, Object> response, ArrayList<ApiMessage> error,
                          ArrayList<ApiMessage> success) {
        // Clears the caller's map and lists. Overrides must read anything they need before calling
        // this.
        response.clear();
        error.clear();
        success.clear();
    }

    /**
     * Should freeing memory when server returns failure status
     * @param response Server response data
     * @param error Error messages
     * @param success Success messages
     */
    public void onFailure(Map<String, Object> response, ArrayList<ApiMessage> error,
                          ArrayList<ApiMessage> success) {
        response.clear();
        error.clear();
        success.clear();
    }

    /**
     * Empty defaults so subclasses override only the callbacks they need.
     */
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) { }
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }
    public void onSuccess(int statusCode, Header[] headers, String response) { }
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { }
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) { }
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { }
    public void onFinish() { }
}
