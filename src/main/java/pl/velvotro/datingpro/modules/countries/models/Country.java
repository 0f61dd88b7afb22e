package pl.velvotro.datingpro.modules.countries.models;

import java.util.Map;

/**
 * Country class. Contains data to handle single country.
 */
public class Country {
    private int id;
    private String code;
    private String name;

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
    public Country setId(int id) {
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
    public Country setCode(String code) {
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
    public Country setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Load data from map.
     *
     * @param Map<String,Object>	map	Map to parse to entity fields.
     * @return Self object.
     */
    public Country load(Map<String,Object> map){
        // Same result as a plain int cast: text "42" or a number 42.0 both give 42, and fractions
        // are truncated toward zero. Absent keys keep the current value. A null value becomes
        // "null" and makes the parse throw.
        if(map.containsKey("id")){
            setId(Double.valueOf(Double.parseDouble(String.valueOf(map.get("id")))).intValue());
        }
        if(map.containsKey("code")){
            // A non-text code is stored in its String.valueOf form, e.g. 5.0 becomes "5.0".
            setCode(String.valueOf(map.get("code")));
        }
        if(map.containsKey("name")){
            setName(String.valueOf(map.get("name")));
        }
        return this;
    }
}
