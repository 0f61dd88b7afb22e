/*
 * Models one membership plan, built from a server map by load and read through getters; the
 * setters return this, so they can be chained. Name and description come from keys suffixed with
 * the current language id, read from Settings when the object is created. Marking a membership as
 * purchased also sets a static flag on MembershipsFragment.
 */
package pl.velvotro.datingpro.modules.users_payments.models;

import java.util.Date;
import java.util.Map;

import pl.velvotro.application.models.Settings;
import pl.velvotro.datingpro.modules.users_payments.MembershipsFragment;

public class Membership {
    private int id;
    private String gid;
    private String isPurchased = "false";
    private String isDefault = "";
    private String name = "";
    private String description = "";
    private int periodCount;
    private String periodType;
    /**
     * Suffix for the localized keys; the constructor replaces this default with the id from the
     * current language settings.
     */
    private String currentLangId = "1";
    private boolean enabled;
    private Date created;
    private double price;
    public Membership(){
        // Requires Settings to hold a language map whose "id" is a String; the cast fails on any
        // other type.
        currentLangId = (String) Settings.getInstance().getLanguage().get("id");
    }

    /**
     * Copies only the keys present in data, so missing keys keep their defaults. For example, with
     * no price key the price stays 0.0.
     */
    public Membership load(Map<String, Object> data) {
        if( data.containsKey("id") ) {
            // Parsing through a double accepts ids sent as "7" or "7.0"; both give 7.
            setId(Double.valueOf(Double.parseDouble(String.valueOf(data.get("id")))).intValue());
        }

        if( data.containsKey("gid") ) {
            setGid(String.valueOf(data.get("gid")));
        }

        if( data.containsKey("is_purchased") ) {
            setPurchased(String.valueOf(data.get("is_purchased")));
        }

        if( data.containsKey("is_default") ) {
            setDefault(String.valueOf(data.get("is_default")));
        }

        // With language id "1", the name is read from the key "name_1".
        if( data.containsKey("name_" + currentLangId) ) {
            setName(String.valueOf(data.get("name_" + currentLangId)));
        }

        if( data.containsKey("description_" + currentLangId) ) {
            String description = String.valueOf(data.get("description_" + currentLangId));
            setDescription(description);
        }

        if( data.containsKey("price") ) {
            setPrice(Double.parseDouble(String.valueOf(data.get("price"))));
        }

        // period_count must be a plain integer text; a value such as "3.0" makes parseInt throw a
        // NumberFormatException.
        if( data.containsKey("period_count") ) {
            setPeriodCount(
                    Integer.parseInt(
                            String.valueOf(
                                    data.get("period_count"))));
        }

        if( data.containsKey("period_type") ) {
            setPeriodType(String.valueOf(data.get("period_type")));
        }

        return this;
    }

    public int getId() {
        return id;
    }

    public Membership setId(int id) {
        this.id = id;

        return this;
    }

    public String getGid() {
        return gid;
    }

    public Membership setGid(String gid) {
        this.gid = gid;

        return this;
    }

    public String getPurchased() {
        return isPurchased;
    }

    /**
     * Purchased state is kept as text, and only the exact value "true" counts as purchased.
     */
    public Membership setPurchased(String value) {
        isPurchased = value;

        if(value.equals("true")){
            // The static flag is only ever set to true here, never cleared, so one purchased
            // membership leaves it true after other memberships load.
            MembershipsFragment.isPurchasedGroup = true;
        }

        return this;
    }

    public String getDefault() {
        return isDefault;
    }

    public Membership setDefault(String value) {
        isDefault = value;

        return this;
    }

    public String getName() {
        return name;
    }

    public Membership setName(String value) {
        this.name = value;

        return this;
    }

    public String getDescription() {
        return description;
    }

    public Membership setDescription(String description) {
        this.description = description;

        return this;
    }

    public int getPeriodCount() {
        return periodCount;
    }

    public Membership setPeriodCount(int value) {
        this.periodCount = value;

        return this;
    }

    public String getPeriodType() {
        return periodType;
    }

    public Membership setPeriodType(String value) {
        this.periodType = value;

        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Membership setEnabled(boolean value) {
        this.enabled = value;

        return this;
    }

    public Date getDateCreated() {
        return created;
    }

    public Membership setDateCreated(Date value) {
        this.created = value;

        return this;
    }

    public double getPrice() {
        return price;
    }

    public Membership setPrice(double price) {
        this.price = price;

        return this;
    }
}
