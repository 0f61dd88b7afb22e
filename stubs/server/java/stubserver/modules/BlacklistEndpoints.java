/* Stand-in for the dating site's API server: blacklist endpoints (blacklist/index, add, remove); has() tells whether one user has blocked another. */
package stubserver.modules;

import java.time.LocalDateTime;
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
    static final int PAGE_SIZE = 10;

    private final StubServer server;
    /** Owner id → (blocked user id → date added), oldest first. */
    private final Map<Integer, LinkedHashMap<Integer, String>> lists = new LinkedHashMap<>();

    public BlacklistEndpoints(StubServer server) {
        this.server = server;
        server.store().addTexts(server.seed("blacklist.json").get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("blacklist/index", this::index);
        r.prefix("blacklist/add/", this::add);
        r.prefix("blacklist/remove/", this::remove);
        r.on("blacklist/remove", this::remove);
    }

    /** Whether ownerId has userId in the blacklist. */
    public boolean has(int ownerId, int userId) {
        return list(ownerId).containsKey(userId);
    }

    private LinkedHashMap<Integer, String> list(int ownerId) {
        LinkedHashMap<Integer, String> l = lists.get(ownerId);
        if (l == null) {
            l = new LinkedHashMap<>();
            lists.put(ownerId, l);
        }
        return l;
    }

    /** blacklist/index (page, formatted): the blocked users, latest first. */
    private Object index(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_not_logged_in"));
        }
        List<Integer> ids = new ArrayList<>(list(user.id).keySet());
        int page = Math.max(1, Json.toInt(r.param("page"), 1));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(ids.size(), page * PAGE_SIZE); i++) {
            int id = ids.get(ids.size() - 1 - i);
            Map<String, Object> data = server.store().byId(id).data(server.store(), r.lang());
            data.put("id", String.valueOf(id));
            out.add(Json.map("id_dest_user", String.valueOf(id), "date_add", list(user.id).get(id), "user", data));
        }
        return Json.data(Json.map("count", ids.size(), "list", out));
    }

    /** blacklist/add/<id> */
    private Object add(Request r) {
        Account user = r.user();
        Account dest = r.rest().isEmpty() ? null : server.store().byId(Json.toInt(r.rest().get(0), 0));
        if (user == null || dest == null || dest.id == user.id) {
            Map<String, Object> out = Json.errors(r.text("error_blacklist_user"));
            out.put("messages", r.text("error_blacklist_user"));
            return out;
        }
        if (!has(user.id, dest.id)) {
            list(user.id).put(dest.id, LocalDateTime.now().format(VirtualGiftsEndpoints.DATE));
        }
        return Json.map("messages", r.text("blacklist_added"));
    }

    /** blacklist/remove/<id>, or blacklist/remove with id_dest_user[]. */
    private Object remove(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_not_logged_in"));
        }
        List<Object> ids = new ArrayList<Object>(r.rest());
        ids.addAll(Json.asList(r.tree().get("id_dest_user")));
        for (Object id : ids) {
            list(user.id).remove(Json.toInt(id, 0));
        }
        return Json.map("messages", r.text("blacklist_removed"));
    }
}
