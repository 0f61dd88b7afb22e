/* Stand-in for the dating site's API server: maps API paths (without "/api/") to handlers. */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Router {
    private final Map<String, Handler> exact = new HashMap<>();
    private final Map<String, Handler> prefixes = new HashMap<>();

    /** Exact path, e.g. "mobile/init". */
    public void on(String path, Handler h) {
        exact.put(path, h);
    }

    /** Path with trailing segments, e.g. "media/rotate/" (Request.rest() holds the segments); longest prefix wins. */
    public void prefix(String prefix, Handler h) {
        prefixes.put(prefix.endsWith("/") ? prefix : prefix + "/", h);
    }

    /** The handler's answer, or null when no route matches. */
    Object dispatch(Request r) throws Exception {
        Handler h = exact.get(r.path());
        if (h != null) {
            return h.handle(r);
        }
        String best = null;
        for (String p : prefixes.keySet()) {
            if (r.path().startsWith(p) && (best == null || p.length() > best.length())) {
                best = p;
            }
        }
        if (best == null) {
            return null;
        }
        List<String> rest = new ArrayList<>();
        for (String s : r.path().substring(best.length()).split("/")) {
            if (!s.isEmpty()) {
                rest.add(s);
            }
        }
        r.setRest(rest);
        return prefixes.get(best).handle(r);
    }
}
