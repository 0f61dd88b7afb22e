/* Stand-in for the dating site's API server: kisses endpoints (the kisses to pick, sending one, inbox and outbox, the newKisses count). */
package stubserver.modules;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import stubserver.Account;
import stubserver.Backend;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.Store;
import stubserver.StubServer;

public class KissesEndpoints implements Module, Backend {
    private static final int PAGE_SIZE = 10;

    private final StubServer server;
    /** The kisses to pick: {id, image}; the images are served under uploads/kisses-file/kisses-<image>. */
    private final List<Object> catalogue;
    /** Sent kisses, oldest first. */
    private final List<Sent> sent = new ArrayList<>();

    private static class Sent {
        int id;
        int from;
        int to;
        String image;
        String message;
        String date;
        boolean viewed;
    }

    public KissesEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("kisses.json");
        catalogue = Json.asList(seed.get("kisses"));
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.prefix("kisses/index/", this::index);
        r.prefix("kisses/getKisses/", this::getKisses);
        r.on("kisses/setKisses", this::setKisses);
    }

    @Override
    public void indicators(Account user, Map<String, Object> counts) {
        int count = 0;
        for (Sent k : sent) {
            if (k.to == user.id && !k.viewed) {
                count++;
            }
        }
        counts.put("newKisses", count);
    }

    /** kisses/index/<inbox|outbox>/<page>: newest first; the inbox page is marked viewed once sent ("mark" "0" = new). */
    private Object index(Request r) {
        Account me = r.user();
        if (me == null) {
            return Json.map("info", Arrays.asList(r.text("error_kisses_login")));
        }
        boolean inbox = r.rest().isEmpty() || !"outbox".equals(r.rest().get(0));
        int page = r.rest().size() > 1 ? Math.max(1, Json.toInt(r.rest().get(1), 1)) : 1;
        List<Sent> all = new ArrayList<>();
        for (int i = sent.size() - 1; i >= 0; i--) {
            Sent k = sent.get(i);
            if (inbox ? k.to == me.id : k.from == me.id) {
                all.add(k);
            }
        }
        Store s = server.store();
        List<Object> list = new ArrayList<>();
        for (Sent k : all.subList(Math.min((page - 1) * PAGE_SIZE, all.size()), Math.min(page * PAGE_SIZE, all.size()))) {
            Account other = s.byId(inbox ? k.from : k.to);
            Map<String, Object> media = Json.asMap(other.data(s, r.lang()).get("media"));
            Object small = Json.asMap(Json.asMap(media.get("user_logo")).get("thumbs")).get("small");
            list.add(Json.map("id", String.valueOf(k.id), "image", k.image,
                    "images", Json.map("file_url", s.url("uploads/kisses-file/kisses-" + k.image)),
                    "user_logo", Json.map("small", small), "date_created", k.date, "message", k.message,
                    "mark", k.viewed ? "1" : "0", "name", other.nickname,
                    "user_from", String.valueOf(k.from), "user_to", String.valueOf(k.to)));
            if (inbox) {
                k.viewed = true;
            }
        }
        return Json.data(Json.map("count", String.valueOf(all.size()), "list", list));
    }

    /** kisses/getKisses/<user>: the kisses the caller can send. */
    private Object getKisses(Request r) {
        if (r.user() == null) {
            return Json.map("info", Arrays.asList(r.text("error_kisses_login")));
        }
        return Json.data(Json.map("kisses", catalogue));
    }

    /** kiss (id), object_id (receiver), message (kept as the app sent it). */
    private Object setKisses(Request r) {
        Account me = r.user();
        Account to = server.store().byId(Json.toInt(r.param("object_id"), 0));
        String image = null;
        for (Object o : catalogue) {
            Map<String, Object> kiss = Json.asMap(o);
            if (Json.str(kiss.get("id")).equals(r.param("kiss"))) {
                image = Json.str(kiss.get("image"));
            }
        }
        if (me == null || to == null || to.id == me.id || image == null) {
            return Json.map("message", r.text("error_kiss_not_sent"));
        }
        Sent k = new Sent();
        k.id = sent.size() + 1;
        k.from = me.id;
        k.to = to.id;
        k.image = image;
        k.message = r.param("message") == null ? "" : r.param("message");
        k.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        sent.add(k);
        return Json.map("message", r.text("success_kiss_sent"));
    }
}
