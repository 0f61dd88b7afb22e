/* Stand-in for the dating site's API server: my_guests endpoints (users/my_guests from the recorded profile visits) and the newGuests indicator. */
package stubserver.modules;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Account;
import stubserver.Backend;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.StubServer;

public class MyGuestsEndpoints implements Module, Backend {
    static final int PAGE_SIZE = 10;

    /** The latest visit of one user to another's profile. */
    public static class Visit {
        public int viewerId;
        public int viewedId;
        public String date;
        /** Listed to the viewed user once (then no longer counted as new). */
        public boolean seen;
    }

    private final StubServer server;
    /** Oldest first; one entry per viewer and viewed user. */
    public final List<Visit> visits = new ArrayList<>();

    public MyGuestsEndpoints(StubServer server) {
        this.server = server;
        server.store().addTexts(server.seed("my_guests.json").get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("users/my_guests", this::myGuests);
    }

    /** Records that viewerId has viewed viewedId's profile now (a user's own profile is not recorded). */
    public void visit(int viewerId, int viewedId) {
        if (viewerId == viewedId) {
            return;
        }
        for (Visit v : new ArrayList<>(visits)) {
            if (v.viewerId == viewerId && v.viewedId == viewedId) {
                visits.remove(v);
            }
        }
        Visit v = new Visit();
        v.viewerId = viewerId;
        v.viewedId = viewedId;
        v.date = LocalDateTime.now().format(VirtualGiftsEndpoints.DATE);
        visits.add(v);
    }

    @Override
    public void indicators(Account user, Map<String, Object> counts) {
        int n = 0;
        for (Visit v : visits) {
            if (v.viewedId == user.id && !v.seen) {
                n++;
            }
        }
        counts.put("newGuests", n);
    }

    /** users/my_guests (page): the user's visitors, latest visit first, with the visit dates by user id. */
    private Object myGuests(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_not_logged_in"));
        }
        List<Visit> mine = new ArrayList<>();
        for (Visit v : visits) {
            if (v.viewedId == user.id) {
                mine.add(0, v);
            }
        }
        int page = Math.max(1, Json.toInt(r.param("page"), 1));
        List<Object> users = new ArrayList<>();
        Map<String, Object> dates = new LinkedHashMap<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mine.size(), page * PAGE_SIZE); i++) {
            Visit v = mine.get(i);
            v.seen = true;
            Map<String, Object> guest = server.store().byId(v.viewerId).data(server.store(), r.lang());
            guest.put("id", String.valueOf(v.viewerId));
            users.add(guest);
            dates.put(String.valueOf(v.viewerId), v.date);
        }
        return Json.data(Json.map("users", users, "view_dates", dates,
                "page_data", Json.map("total_rows", String.valueOf(mine.size()))));
    }
}
