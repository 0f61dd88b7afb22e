/* Stand-in for the dating site's API server: like_me endpoints (cards to play, likes, matches computed from the stored likes). */
package stubserver.modules;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Account;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.Store;
import stubserver.StubServer;

public class LikeMeEndpoints implements Module {
    private static final int PAGE_SIZE = 10;

    private final StubServer server;
    /** "from:to" of every like. */
    private final Set<String> likes = new LinkedHashSet<>();

    public LikeMeEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("like_me.json");
        for (Object o : Json.asList(seed.get("likes"))) {
            Map<String, Object> like = Json.asMap(o);
            like(Json.toInt(like.get("from"), 0), Json.toInt(like.get("to"), 0));
        }
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("like_me/play/global", this::play);
        r.on("like_me/like", this::likeUser);
        r.on("like_me/matches", this::matches);
    }

    /** Stores that one user likes another. */
    public void like(int from, int to) {
        likes.add(from + ":" + to);
    }

    private boolean liked(int from, int to) {
        return likes.contains(from + ":" + to);
    }

    /** The active users other than the caller that the caller has not liked yet. */
    private Object play(Request r) {
        Account me = r.user();
        if (me == null) {
            return Json.errors(r.text("error_token"));
        }
        List<Object> users = new ArrayList<>();
        for (Account a : server.store().accounts()) {
            if (a.id != me.id && a.active && !liked(me.id, a.id)) {
                users.add(card(a, r.lang()));
            }
        }
        return Json.map("users", users);
    }

    /** profile_id: the liked user; "match" is true when that user liked the caller before. */
    private Object likeUser(Request r) {
        Account me = r.user();
        Account other = server.store().byId(Json.toInt(r.param("profile_id"), 0));
        if (me == null || other == null || other.id == me.id) {
            return Json.errors(r.text("error_like_me_user"));
        }
        like(me.id, other.id);
        return Json.map("match", liked(other.id, me.id));
    }

    /** page (from 1): the users who like the caller and whom the caller likes; count is the total. */
    private Object matches(Request r) {
        Account me = r.user();
        if (me == null) {
            return Json.errors(r.text("error_token"));
        }
        List<Object> all = new ArrayList<>();
        for (Account a : server.store().accounts()) {
            if (a.id != me.id && liked(me.id, a.id) && liked(a.id, me.id)) {
                all.add(card(a, r.lang()));
            }
        }
        int from = Math.max(0, (Json.toInt(r.param("page"), 1) - 1) * PAGE_SIZE);
        List<Object> page = new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size())));
        return Json.map("count", all.size(), "users", page);
    }

    /** The user map of a card (no balance: User.load would take it for the caller's). */
    private Map<String, Object> card(Account a, String lang) {
        Store s = server.store();
        Map<String, Object> data = a.data(s, lang);
        return Json.map("id", a.id, "output_name", data.get("output_name"), "age", data.get("age"),
                "location", data.get("location"), "media", data.get("media"));
    }
}
