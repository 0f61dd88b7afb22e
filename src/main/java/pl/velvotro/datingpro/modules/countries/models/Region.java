package pl.velvotro.datingpro.modules.countries.models;

import java.util.Map;

/**
 * Region class. Contains data to handle single region.
 */
public class Region {
    private int id;
    private String code;
    private String name;
    private String countryCode;
    private int priority;
    private int sorted;

    /**
     * Get entity id.
     *
     * @return  {int} Entity id.
     */
    public int getId() {
        return id;
    }

    /**
     * Set entity id.
     *
     * @param id Entity id.
     * @return Self object.
     */
    public Region setId(int id) {
        this.id = id;
        return this;
    }

    /**
     * Get entity code.
     *
     * @return  {String} Entity code.
     */
    public String getCode() {
        return code;
    }

    /**
     * Set entity code.
     *
     * @param code Entity code.
     * @return Self object.
     */
    public Region setCode(String code) {
        this.code = code;
        return this;
    }

    /**
     * Get entity name.
     *
     * @return  {String} Entity name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set entity name.
     *
     * @param name Entity name.
     * @return Self object.
     */
    public Region setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Get entity country code.
     *
     * @return  {String} Entity country code.
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Set entity country code.
     *
     * @param countryCode Entity country code.
     * @return Self object.
     */
    public Region setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    /**
     * Get entity priority.
     *
     * @return  {int} Entity priority.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Set entity priority.
     *
     * @param priority Entity priority.
     * @return Self object.
     */
    public Region setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Get entity sorted.
     *
     * @return  {int} Entity sorted.
     */
    public int getSorted() {
        return sorted;
    }

    /**
     * Set entity sorted.
     *
     * @param sorted Entity sorted.
     * @return Self object.
     */
    public Region setSorted(int sorted) {
        this.sorted = sorted;
        return this;
    }

    /**
     * Load data from map.
     *
     * @param Map<String,Object>	map	Map to parse to entity fields.
     * @return Self object.
     */
    public Region load(Map<String,Object> map){
        // Only id, code and name are read from the map. countryCode, priority and sorted keep
        // their current values and change only through their setters. A missing key also leaves
        // its field unchanged.
        if(map.containsKey("id")){
            // A number or text both work: 8.0 or "8" give 8. Fractions are truncated, and a null
            // value becomes "null" and throws NumberFormatException.
            setId((int) Double.parseDouble(String.valueOf(map.get("id"))));
        }
        if(map.containsKey("code")){
            // A non-text code is stored in its String.valueOf form.
            setCode(String.valueOf(map.get("code")));
        }
        if(map.containsKey("name")){
            setName(String.valueOf(map.get("name")));
        }
        return this;
    }
}
