/* Stand-in for the dating site's API server: blacklist endpoints (add and remove, as the profile menu calls them). */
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

public class BlacklistEndpoints implements Module {
    private final StubServer server;
    /** owner's id → ids of the users the owner blocked, in the order added. */
    public final Map<Integer, List<Integer>> lists = new LinkedHashMap<>();

    public BlacklistEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        r.prefix("blacklist/add/", this::add);
        r.prefix("blacklist/remove/", this::remove);
    }

    /** Whether owner has blocked userId. */
    public boolean has(int owner, int userId) {
        List<Integer> list = lists.get(owner);
        return list != null && list.contains(userId);
    }

    /** blacklist/add/<id>: "messages" is a string (the app reads it so). */
    private Object add(Request r) {
        Account owner = r.user();
        Account other = r.rest().isEmpty() ? null : server.store().byId(Json.toInt(r.rest().get(0), 0));
        if (owner == null || other == null || other.id == owner.id) {
            return Json.map("messages", r.text("blacklist_error"));
        }
        List<Integer> list = lists.computeIfAbsent(owner.id, k -> new ArrayList<>());
        if (!list.contains(other.id)) {
            list.add(other.id);
        }
        return Json.map("messages", r.text("blacklist_added"));
    }

    /** blacklist/remove/<id> */
    private Object remove(Request r) {
        Account owner = r.user();
        List<Integer> list = owner == null ? null : lists.get(owner.id);
        if (list != null && !r.rest().isEmpty()) {
            list.remove(Integer.valueOf(Json.toInt(r.rest().get(0), 0)));
        }
        return Json.map("messages", r.text("blacklist_removed"));
    }
}
