/*
 * Holds one chat message and fills it from a string-keyed map through load, using chained setters
 * that each return the same instance. Each instance owns its own formatter for the yyyy-MM-dd
 * HH:mm:ss layout used by date_add. Numeric fields accept any text Double.parseDouble reads, so 1,
 * 1.0 and "1" are treated alike. The day flag is never set by load and is left for callers to
 * manage through setDay.
 */
package pl.velvotro.datingpro.modules.im.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ChatMessage {
    private Type type;
    private int id;
    private String text;
    private boolean notified;
    private boolean read;
    private Date dateCreated;
    private String formatDateCreated;
    private final SimpleDateFormat dateFormat;
    private Boolean isDay;

    public ChatMessage() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.notified = false;
        this.read = false;
        this.isDay = false;
    }

    public int getId() {
        return id;
    }

    public ChatMessage setId(int id) {
        this.id = id;
        return this;
    }

    public Type getType() {
        return type;
    }

    public ChatMessage setType(Type type) {
        this.type = type;
        return this;
    }

    public String getText() {
        return text;
    }

    public ChatMessage setText(String text) {
        this.text = text;
        return this;
    }

    public boolean isNotified() {
        return notified;
    }

    public ChatMessage setNotified(boolean notified) {
        this.notified = notified;
        return this;
    }

    public boolean isRead() {
        return read;
    }

    public ChatMessage setRead(boolean read) {
        this.read = read;
        return this;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public ChatMessage setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
        return this;
    }

    public String getFormatDateCreated() {
        return formatDateCreated;
    }

    public ChatMessage setFormatDateCreated(String formatDateCreated) {
        this.formatDateCreated = formatDateCreated;
        return this;
    }

    @SuppressWarnings("unchecked")
    public ChatMessage load(Map<String, Object> map) throws Exception {
        // A date_add that does not parse is ignored, leaving dateCreated as it was, which is null
        // on a fresh message.
        if(map.containsKey("date_add")) {
            try {
                setDateCreated(dateFormat.parse( String.valueOf( map.get("date_add") ) ) );
            } catch (ParseException e) {
            }
        }
        if(map.containsKey("date_add_format")) {
            setFormatDateCreated(String.valueOf( map.get("date_add_format") ));
        }
        if(map.containsKey("id")) {
            // The value goes through Double, so both 12 and 12.0 give 12; text that is not a
            // number throws NumberFormatException.
            setId( Double.valueOf( Double.parseDouble( String.valueOf( map.get("id") ) ) ).intValue() );
        }
        if(map.containsKey("dir")) {
            String  dir = String.valueOf( map.get("dir") );
            if(dir.equals("o")) setType(Type.OUTPUT);
            if(dir.equals("i")) setType(Type.INPUT);
        }
        // Any dir other than o or i leaves the type unset, and a fresh message then fails here;
        // fields set above stay changed, while text and flags below are not read.
        if(getType() == null) throw new Exception("Invalid data");
        if(map.containsKey("text")) {
            setText(String.valueOf( map.get("text") ));
        }
        if(map.containsKey("is_notified")) {
            // Only a value equal to 1 after truncation marks the message notified, so 0 or 2 give
            // false; is_read below follows the same rule.
            setNotified( Double.valueOf( Double.parseDouble( String.valueOf( map.get("is_notified") ) ) ).intValue() == 1 );
        }
        if(map.containsKey("is_read")) {
            setRead( Double.valueOf( Double.parseDouble( String.valueOf( map.get("is_read") ) ) ).intValue() == 1 );
        }
        return this;
    }

    public Boolean getDay() {
        return isDay;
    }

    public ChatMessage setDay(Boolean day) {
        isDay = day;
        return this;
    }

    public enum Type {INPUT, OUTPUT}

}
