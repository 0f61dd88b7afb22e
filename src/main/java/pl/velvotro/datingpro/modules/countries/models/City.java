package pl.velvotro.datingpro.modules.countries.models;

import java.util.Map;

/**
 * City class. Contains data to handle single city.
 */
public class City {
    private int id;
    private String code;
    private String name;
    private String countryCode;
    private String regionCode;
    private int regionId;
    private float latitude;
    private float longitude;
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
    public City setId(int id) {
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
    public City setCode(String code) {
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
    public City setName(String name) {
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
    public City setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    /**
     * Get entity region code.
     *
     * @return  {String} Entity region code.
     */
    public String getRegionCode() {
        return regionCode;
    }

    /**
     * Set entity region code.
     *
     * @param regionCode Entity region code.
     * @return Self object.
     */
    public City setRegionCode(String regionCode) {
        this.regionCode = regionCode;
        return this;
    }

    /**
     * Get entity region id.
     *
     * @return  {int} Entity region id.
     */
    public int getRegionId() {
        return regionId;
    }

    /**
     * Set entity region id.
     *
     * @param regionId Entity region id.
     * @return Self object.
     */
    public City setRegionId(int regionId) {
        this.regionId = regionId;
        return this;
    }

    /**
     * Get entity latitude.
     *
     * @return  {float} Entity latitude.
     */
    public float getLatitude() {
        return latitude;
    }

    /**
     * Set entity latitude.
     *
     * @param latitude Entity latitude.
     * @return Self object.
     */
    public City setLatitude(float latitude) {
        this.latitude = latitude;
        return this;
    }

    /**
     * Get entity longitude.
     *
     * @return  {float} Entity longitude.
     */
    public float getLongitude() {
        return longitude;
    }

    /**
     * Set entity longitude.
     *
     * @param longitude Entity longitude.
     * @return Self object.
     */
    public City setLongitude(float longitude) {
        this.longitude = longitude;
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
    public City setPriority(int priority) {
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
    public City setSorted(int sorted) {
        this.sorted = sorted;
        return this;
    }

    /**
     * Load data from map.
     *
     * @param Map<String,Object>	map	Map to parse to entity fields.
     * @return Self object.
     */
    public City load(Map<String,Object> map){
        // Each key is optional. A missing key leaves that field unchanged, so one object can be
        // patched from a partial map. A key present with a null value becomes the text "null", and
        // for numeric fields this makes the parse throw NumberFormatException.
        if(map.containsKey("id")){
            // Going through String and double accepts a number object, such as 12.0 from a JSON
            // parser, and also text such as "12". The int cast truncates toward zero, so "7.9"
            // becomes 7. Values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
            setId((int) Double.parseDouble(String.valueOf(map.get("id"))));
        }
        if(map.containsKey("code")){
            // String.valueOf stores a non-text value in its text form. For example, a number 5.0
            // becomes "5.0", not "5".
            setCode(String.valueOf(map.get("code")));
        }
        if(map.containsKey("name")){
            setName(String.valueOf(map.get("name")));
        }
        if(map.containsKey("country_code")){
            setCountryCode(String.valueOf(map.get("country_code")));
        }
        if(map.containsKey("region_code")){
            setRegionCode(String.valueOf(map.get("region_code")));
        }
        if(map.containsKey("id_region")){
            // Same number handling as id: 3.0 or "3" both give 3.
            setRegionId((int) Double.parseDouble(String.valueOf(map.get("id_region"))));
        }
        if(map.containsKey("latitude")){
            // Parsed straight to float, which keeps only about seven significant digits. The last
            // digits of a value like 52.2296756 may change.
            setLatitude(Float.parseFloat(String.valueOf(map.get("latitude"))));
        }
        if(map.containsKey("longitude")){
            setLongitude(Float.parseFloat(String.valueOf(map.get("longitude"))));
        }
        if(map.containsKey("priority")){
            // Priority and sorted use the same truncating double-to-int path as id.
            setPriority((int) Double.parseDouble(String.valueOf(map.get("priority"))));
        }
        if(map.containsKey("sorted")){
            setSorted((int) Double.parseDouble(String.valueOf(map.get("sorted"))));
        }
        return this;
    }

}
