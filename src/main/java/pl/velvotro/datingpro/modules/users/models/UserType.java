/*
 * Pairs a type code, kept in guid and returned by getCode, with a display name; both default to
 * empty text.
 */
package pl.velvotro.datingpro.modules.users.models;

public class UserType {
    public String guid = "";
    public String name = "";

    public UserType() {
    }

    public UserType(String code, String name) {
        this.guid = code;
        this.name = name;
    }

    public String getCode() {
        return this.guid;
    }

    public String getName() {
        return this.name;
    }
}
