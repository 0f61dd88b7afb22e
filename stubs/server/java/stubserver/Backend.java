/* Stand-in for the dating site's API server: a module's part in start/backend (the app's polling). */
package stubserver;

import java.util.Map;

public interface Backend {
    /** Adds the user's counts (newMessages, newFriends, newChats, newKisses, newGifts, newGuests, newFiles). */
    default void indicators(Account user, Map<String, Object> counts) {
    }

    /** Answers data[name] of a poll (request = its fields), or null when the name is not this module's. */
    default Object backend(String name, Map<String, Object> request, Account user) {
        return null;
    }
}
