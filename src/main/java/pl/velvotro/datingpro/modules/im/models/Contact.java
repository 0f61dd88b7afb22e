/*
 * Holds one entry of the contact list: the other user, online flag, unread count, last update time
 * and display fields for the last message. load reads a string-keyed map and sets only the fields
 * whose keys are present, so absent keys keep the constructor defaults of offline, zero unread and
 * empty strings. The contact_user submap is handed to User.load, and the result goes through
 * setUser, which also copies the user's name.
 */
package pl.velvotro.datingpro.modules.im.models;

import android.graphics.Bitmap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import pl.velvotro.datingpro.modules.users.models.User;

public class Contact {
    private final SimpleDateFormat dateFormat;
    public String lastMessage;
    public User user;
    public boolean siteStatus;
    public Date modified;
    public int unreadCount;

    public String messageDirection;
    public Bitmap lastMessageIcon;
    public String name;

    public Contact() {
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.user = null;
        this.siteStatus = false;
        this.unreadCount = 0;
        this.lastMessage = "";
        this.name = "";
        this.messageDirection = "";
        this.lastMessageIcon = null;
    }

    public User getUser() {
        return user;
    }

    public Contact setUser(User user) {
        this.user = user;
        // user must not be null, since its name is read at once and stored in the name field.
        this.name = user.getName();
        return this;
    }

    public void setLastMessage(String msg) {
        this.lastMessage = msg;
    }

    public boolean isOnline() {
        return siteStatus;
    }

    public boolean isOffline() {
        return !siteStatus;
    }

    public Contact setStatus(boolean active) {
        siteStatus = active;
        return this;
    }

    public Date getDateModified() {
        return modified;
    }

    public Contact setDateModified(Date modified) {
        this.modified = modified;
        return this;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public Contact setUnreadCount(int count) {
        this.unreadCount = count;
        return this;
    }

    @SuppressWarnings("unchecked")
    public Contact load(Map<String, Object> map) {
        if (map.containsKey("site_status")) {
            // A site_status of 1 or 1.0 means online; any other number means offline, and
            // non-numeric text throws NumberFormatException.
            setStatus( (int) Double.parseDouble( String.valueOf( map.get("site_status") ) ) == 1 );
        }
        if (map.containsKey("count_new")) {
            setUnreadCount((int) Double.parseDouble( String.valueOf( map.get("count_new") ) ));
        }
        if (map.containsKey("date_update")) {
            try {
                // An unparsable date_update is ignored and modified keeps its previous value.
                setDateModified(dateFormat.parse(String.valueOf( map.get("date_update") )) );
            } catch (ParseException e) {
            }
        }
        if (map.containsKey("contact_user")) {
            setUser( new User().load( (Map<String, Object>) map.get("contact_user") ) );
        }
        return this;
    }

}
