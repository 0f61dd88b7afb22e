package pl.velvotro.datingpro.modules.spam.models;

/**
 * One reason of a spam report: an entry of spam/get_reasons' reasons.option (id key, name).
 */
public class Reason {

    private int id;
    private String name;

    /**
     * Throws NumberFormatException when the id is not a whole number.
     */
    public Reason load(String id, String name) {
        this.id = Integer.parseInt(id);
        this.name = name;
        return this;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
