/* Stand-in for the dating site's API server: nearest_users endpoints (users within a circle, from the users' coordinates in nearest_users.json). */
package stubserver.modules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Account;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.StubServer;

public class NearestUsersEndpoints implements Module {
    private static final double EARTH_RADIUS_M = 6371000;

    private final StubServer server;
    /** Users' positions: account id → {lat, lon}. */
    private final Map<Integer, double[]> coordinates = new LinkedHashMap<>();
    /** Users on one page of the list (the map gets all of them). */
    public int perPage;

    public NearestUsersEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("nearest_users.json");
        perPage = Json.toInt(seed.get("per_page"), 20);
        for (Map.Entry<String, Object> e : Json.asMap(seed.get("coordinates")).entrySet()) {
            Map<String, Object> c = Json.asMap(e.getValue());
            coordinates.put(Integer.valueOf(e.getKey()), new double[] {toDouble(c.get("lat")), toDouble(c.get("lon"))});
        }
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.prefix("nearest_users/searchNearestUsers/", this::search);
    }

    /**
     * searchNearestUsers/{order}/{direction}/{page}[/true]: users whose position lies within
     * circle_radius metres of the centre, newest accounts first; "/true" (the map) gets all of them.
     */
    private Object search(Request r) {
        double lat = toDouble(r.param("circle_center_lat"));
        double lon = toDouble(r.param("circle_center_lon"));
        double radius = toDouble(r.param("circle_radius"));
        List<String> rest = r.rest();
        int page = Math.max(1, rest.size() > 2 ? Json.toInt(rest.get(2), 1) : 1);
        boolean all = rest.size() > 3 && "true".equals(rest.get(3));
        boolean ascending = rest.size() > 1 && "ASC".equalsIgnoreCase(rest.get(1));

        List<Account> found = new ArrayList<>();
        for (Account a : server.store().accounts()) {
            double[] c = coordinates.get(a.id);
            if (c != null && distance(lat, lon, c[0], c[1]) <= radius) {
                if (ascending) {
                    found.add(a);
                } else {
                    found.add(0, a);
                }
            }
        }
        int from = all ? 0 : Math.min(found.size(), (page - 1) * perPage);
        int to = all ? found.size() : Math.min(found.size(), from + perPage);
        List<Object> users = new ArrayList<>();
        for (Account a : found.subList(from, to)) {
            double[] c = coordinates.get(a.id);
            users.add(Json.map("gid", String.valueOf(a.id), "lat", c[0], "lon", c[1], "info", a.outputName(),
                    "logo", logo(a, r.lang()), "location", a.location));
        }
        return Json.data(Json.map("count", String.valueOf(found.size()), "users", users));
    }

    /** The big thumb of the user's approved logo, else the default picture. */
    private String logo(Account a, String lang) {
        Map<String, Object> logo = Json.asMap(Json.asMap(a.data(server.store(), lang).get("media")).get("user_logo"));
        Object big = Json.asMap(logo.get("thumbs")).get("big");
        return big != null ? String.valueOf(big) : server.store().url("uploads/default/big-default-user-logo.png");
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double toDouble(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
