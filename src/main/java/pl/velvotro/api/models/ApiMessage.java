package pl.velvotro.api.models;

/**
 * One message of an API response: the field (or key) it belongs to and its text
 */
public class ApiMessage {
    private String name;
    private String text;

    public ApiMessage(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }
}
