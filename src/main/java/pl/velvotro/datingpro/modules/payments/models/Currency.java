/*
 * Currency model with chainable setters, filled from a server-side map by load. load copies only
 * the keys that are present, so a field keeps its previous value when its key is missing.
 */
package pl.velvotro.datingpro.modules.payments.models;

import java.util.Map;

public class Currency {

    private int id;
    private String GUID;
    private String abbr;
    private String name;
    private float factor;
    private String template;
    private boolean is_default;


    public int getID() {
        return this.id;
    }
    public Currency setID(int id) {
        this.id = id;
        return this;
    }

    public String getGUID() {
        return this.GUID;
    }
    public Currency setGUID(String GUID) {
        this.GUID = GUID;
        return this;
    }

    public String getAbbr() {
        return this.abbr;
    }
    public Currency setAbbr(String abbr) {
        this.abbr = abbr;
        return this;
    }

    public String getName() {
        return this.name;
    }
    public Currency setName(String name) {
        this.name = name;
        return this;
    }

    public float getFactor() {
        return this.factor;
    }
    public Currency setFactor(float factor) {
        this.factor = factor;
        return this;
    }

    public String getTemplate() {
        return this.template;
    }
    public Currency setTemplate(String template) {
        this.template = template;
        return this;
    }

    /**
     * Sets the default flag and returns the new value rather than this, so unlike the other
     * setters it cannot be chained.
     */
    public boolean isDefault(boolean default_) {
        this.is_default = default_;
        return this.is_default;
    }
    public boolean isDefault() {
        return this.is_default;
    }

    /**
     * Numeric fields go through String.valueOf and Double.parseDouble, so both numbers and numeric
     * strings are accepted; 3.0 and "3" both give id 3. A non-numeric value throws
     * NumberFormatException out of load, and a null text value is stored as the string "null".
     */
    public Currency load(Map<String, Object> data) throws Exception {
        if (data.containsKey("id")) {
            Double conv = Double.parseDouble(String.valueOf(data.get("id")));
            this.setID(conv.intValue());
        }
        if (data.containsKey("gid")) this.setGUID(String.valueOf(data.get("gid")));
        if (data.containsKey("abbr")) this.setAbbr(String.valueOf(data.get("abbr")));
        if (data.containsKey("name")) this.setName(String.valueOf(data.get("name")));
        if (data.containsKey("template")) this.setTemplate(String.valueOf(data.get("template")));
        if (data.containsKey("is_default")) {
            Double conv = Double.parseDouble(String.valueOf(data.get("is_default")));
            // The value is truncated before the comparison, so 1.0 or "1.5" gives true, while 0 or
            // 2 gives false.
            this.isDefault(conv.intValue() == 1);
        }

        return this;
    }
}
