package pl.velvotro.datingpro.modules.friendlist.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import pl.velvotro.datingpro.modules.users.models.User;

/**
 * The weak relation in social network
 */
public class Friend implements IFriend {

    /**
     * Friend id
     */
    private int id;
    /**
     * Date user was created
     */
    private Date dateCreated;

    /**
     * Date user was modified
     */
    private Date dateModified;

    /**
     * User's comment for this relation
     */
    private String comment;

    /**
     * Is friend active
     */
    private boolean status;

    /**
     * Whether friend has been notified
     */
    private boolean notified;

    /**
     * User model from attached relation
     */
    private User user;

    /**
     * SimpleDateFormat is not thread-safe, and each instance has its own copy, so load on one
     * object must not run on two threads at once. It parses in the default time zone and locale,
     * e.g. "2015-03-01 12:30:00".
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Get relation id
     * @return Relation ID
     */
    public int getId() {
        return id;
    }

    /**
     * Set relation id
     * @param id Relation ID
     * @return this
     */
    public Friend setId(int id) {
        this.id = id;
        return this;
    }

    /**
     * Get creating date
     * @return Date created
     */
    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Set date user was created
     * @param dateCreated Date created
     * @return this
     */
    public Friend setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
        return this;
    }

    /**
     * Get date user was modified last time
     * @return Date modified
     */
    @Override
    public Date getDateModified() {
        return dateModified;
    }

    /**
     * Set date user was modified
     * @param dateModified Date modified
     * @return this
     */
    public Friend setDateModified(Date dateModified) {
        this.dateModified = dateModified;
        return this;
    }

    /**
     * Get relation comment added by this person
     * @return User comment
     */
    @Override
    public String getComment() {
        return comment;
    }

    /**
     * Set comment for user added by friend
     * @param comment User comment
     * @return this
     */
    public Friend setComment(String comment) {
        this.comment = comment;
        return this;
    }

    /**
     * Is user active (except banned etc.)
     * @return True when user active, false when not
     */
    @Override
    public boolean getStatus() {
        return status;
    }

    /**
     * Set user active status
     * @param status Set user status
     * @return this
     */
    public Friend setStatus(boolean status) {
        this.status = status;
        return this;
    }

    /**
     * Whether this user has been notified
     * @return True when done; false when not
     */
    @Override
    public boolean getNotified() {
        return notified;
    }

    /**
     * Set user notification status
     * @param notified User notifications status
     * @return this
     */
    public Friend setNotified(boolean notified) {
        this.notified = notified;
        return this;
    }

    /**
     * Return user related to this relation
     * @return User model
     */
    @Override
    public User getUser() {
        return user;
    }

    /**
     * Set user for this relation
     * @param user User related to this relation
     * @return this
     */
    public Friend setUser(User user) {
        this.user = user;
        return this;
    }

    /**
     * Load user data from map
     * @param user Map of data
     * @return Loaded user
     */
    public Friend load(Map<String, Object> user) {
        // Only keys present in the map are applied; absent keys leave the current field values, so
        // reloading a reused object keeps old data.
        if(user.containsKey("user"))
            setUser(new User().load((Map)user.get("user")));
        if(user.containsKey("id"))
            setId(Double.valueOf(Double.parseDouble(String.valueOf(user.get("id")))).intValue());
        if(user.containsKey("date_add")) {
            try {
                // An unparseable date is ignored and the previous value stays (null on a new
                // object). Text after a valid leading date is also ignored.
                setDateCreated(dateFormat.parse(String.valueOf(user.get("date_add"))));
            } catch(ParseException ignored) {}
        }
        if(user.containsKey("date_update")) {
            try {
                setDateModified(dateFormat.parse(String.valueOf(user.get("date_update"))));
            } catch(ParseException ignored) {}
        }
        // A null value is stored as the text "null", not as null.
        if(user.containsKey("comment"))
            setComment(String.valueOf(user.get("comment")));
        if(user.containsKey("status"))
            setStatus(Double.valueOf(Double.parseDouble(String.valueOf(user.get("status")))).intValue() == 1);
        if(user.containsKey("notified"))
            setNotified(Double.valueOf(Double.parseDouble(String.valueOf(user.get("notified")))).intValue() == 1);
        return this;
    }
}
