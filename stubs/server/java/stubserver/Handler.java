/* Stand-in for the dating site's API server: one API method; returns a Map (sent as JSON, HTTP 200) or a Response. */
package stubserver;

public interface Handler {
    Object handle(Request r) throws Exception;
}
