/*
 * Holds whether instant messaging is switched on and whether the current user may use it, both
 * false until load reads them from a map.
 */
package pl.velvotro.datingpro.modules.im.models;

import java.util.Map;

public class ImStatus {
    private boolean enabled;
    private boolean accessed;

    public ImStatus() {
        this.enabled = false;
        this.accessed = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ImStatus setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isAccessed() {
        return accessed;
    }

    public ImStatus setAccessed(boolean accessed) {
        this.accessed = accessed;
        return this;
    }

    public ImStatus load(Map<String, Object> map) {
        if (map.containsKey("im_on")) {
            this.setEnabled(
                    (int) Double.parseDouble( String.valueOf( map.get("im_on") ) ) == 1
            );
        }

        if (map.containsKey("im_service_access")) {
            // Boolean.parseBoolean is true only for the text true in any case, so a numeric 1 here
            // gives false, unlike im_on above.
            this.setAccessed(
                    Boolean.parseBoolean( String.valueOf( map.get("im_service_access") ) )
            );
        }
        return this;
    }
}
