/*
 * Holds the profile summary of the other side of a contact, with chained setters that return the
 * same instance. fromApiResponse fills it from a raw map and leaves thumbs untouched.
 */
package pl.velvotro.datingpro.modules.im.models;

import java.util.ArrayList;
import java.util.Map;

public class ImContactUser {
    private int id;
    private String outputName;
    private int age;
    private String location;
    private ArrayList thumbs;
    private String link;

    public int getId() {
        return id;
    }

    public ImContactUser setId(int id) {
        this.id = id;
        return this;
    }

    public String getOutputName() {
        return outputName;
    }

    public ImContactUser setOutputName(String outputName) {
        this.outputName = outputName;
        return this;
    }

    public int getAge() {
        return age;
    }

    public ImContactUser setAge(int age) {
        this.age = age;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public ImContactUser setLocation(String location) {
        this.location = location;
        return this;
    }

    public ArrayList getThumbs() {
        return thumbs;
    }

    public ImContactUser setThumbs(ArrayList thumbs) {
        this.thumbs = thumbs;
        return this;
    }

    public String getLink() {
        return link;
    }

    public ImContactUser setLink(String link) {
        this.link = link;
        return this;
    }


    public ImContactUser fromApiResponse(Map map) {
        // The cast requires id and age to be Double values, as a JSON number parsed to 25.0 would
        // be, which is then truncated to 25; a missing key or a value of another type throws.
        this.setId( Double.valueOf( (double) map.get("id") ).intValue() );
        // output_name, location and link must be present, since toString on a missing value throws
        // NullPointerException.
        this.setOutputName( map.get("output_name").toString() );
        this.setAge( Double.valueOf( (double) map.get("age") ).intValue() );
        this.setLocation( map.get("location").toString() );
        this.setLink( map.get("link").toString() );
        return this;
    }
}
