/*
 * Collects text messages in one shared list; get returns them all in insertion order and empties
 * the list, so each message is handed out only once.
 */
package pl.velvotro.application.models;

import java.util.ArrayList;
import java.util.Collections;

public class Messages {
    private static Messages instance;

    private ArrayList<String> messages = new ArrayList<>();

    public static synchronized Messages getInstance() {
        if (instance == null) {
            instance = new Messages();
        }
        return instance;
    }

    public void add(String message) {
        messages.add(message);
    }

    public void set(String[] messages) {
        // Appends to the messages already held instead of replacing them.
        Collections.addAll(this.messages, messages);
    }

    public void clear() {
        messages.clear();
    }

    public String[] get() {
        String[] messages = this.messages.toArray(new String[this.messages.size()]);

        clear();

        return messages;
    }

}
