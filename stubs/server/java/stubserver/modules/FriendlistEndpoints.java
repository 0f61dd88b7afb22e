/* Stand-in for the dating site's API server: friendlist endpoints (friend requests and friendships between users, the newFriends indicator). */
package stubserver.modules;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Account;
import stubserver.Backend;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.StubServer;

public class FriendlistEndpoints implements Module, Backend {
    /** Entries per page of friendlist/get_friendlist and friendlist/get_requests. */
    public static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A friend request from one user to another; once accepted, their friendship. */
    public static class Link {
        public final int id;
        public final int from;
        public final int to;
        public final String comment;
        public final String dateAdd;
        public String dateUpdate;
        public boolean accepted;

        Link(int id, int from, int to, String comment) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.comment = comment;
            this.dateAdd = LocalDateTime.now().format(DATE);
            this.dateUpdate = dateAdd;
        }

        boolean joins(int a, int b) {
            return (from == a && to == b) || (from == b && to == a);
        }

        int other(int userId) {
            return from == userId ? to : from;
        }
    }

    private final StubServer server;
    /** Requests and friendships, oldest first. */
    private final List<Link> links = new ArrayList<>();
    private int nextId = 1;

    public FriendlistEndpoints(StubServer server) {
        this.server = server;
        server.store().addTexts(server.seed("friendlist.json").get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("friendlist/get_statuses", this::getStatuses);
        r.on("friendlist/request", this::request);
        r.on("friendlist/accept", this::accept);
        r.on("friendlist/decline", this::decline);
        r.on("friendlist/remove", this::remove);
        r.on("friendlist/remove_list", this::removeList);
        r.on("friendlist/get_friendlist_count", req -> count(req, true));
        r.on("friendlist/get_requests_count", req -> count(req, false));
        r.on("friendlist/get_friendlist", req -> page(req, true));
        r.on("friendlist/get_requests", req -> page(req, false));
    }

    /** The newest pending request or friendship between the two users, or null. */
    public Link link(int a, int b) {
        for (int i = links.size() - 1; i >= 0; i--) {
            if (links.get(i).joins(a, b)) {
                return links.get(i);
            }
        }
        return null;
    }

    /** Stores a pending request from one user to another. */
    public Link request(int from, int to, String comment) {
        Link link = new Link(nextId++, from, to, comment);
        links.add(link);
        return link;
    }

    /** Makes a pending request a friendship. */
    public void accept(Link link) {
        link.accepted = true;
        link.dateUpdate = LocalDateTime.now().format(DATE);
    }

    /** Pending requests are new friends until they are accepted or declined. */
    @Override
    public void indicators(Account user, Map<String, Object> counts) {
        counts.put("newFriends", select(user.id, false).size());
    }

    /** Friendships of the user (friends) or the requests sent to the user, newest first. */
    private List<Link> select(int userId, boolean friends) {
        List<Link> out = new ArrayList<>();
        for (int i = links.size() - 1; i >= 0; i--) {
            Link link = links.get(i);
            if (friends ? link.accepted && (link.from == userId || link.to == userId) : !link.accepted && link.to == userId) {
                out.add(link);
            }
        }
        return out;
    }

    /** id_user → what the signed-in user may do towards that user. */
    private Object getStatuses(Request r) {
        Account me = r.user();
        Account other = server.store().byId(Json.toInt(r.param("id_user"), 0));
        if (me == null || other == null || other.id == me.id) {
            return Json.errors(r.text(me == null ? "friendlist_error_login" : "friendlist_error_user"));
        }
        Link link = link(me.id, other.id);
        boolean incoming = link != null && !link.accepted && link.to == me.id;
        return Json.data(Json.map("request", link == null, "accept", incoming, "decline", incoming,
                "remove_friendlist", link != null && link.accepted, "remove_request", link != null && !link.accepted && link.from == me.id));
    }

    /** id_user, comment → a pending request, unless there is one or a friendship already. */
    private Object request(Request r) {
        Account me = r.user();
        Account other = server.store().byId(Json.toInt(r.param("id_user"), 0));
        if (me == null || other == null || other.id == me.id) {
            return Json.errors(r.text(me == null ? "friendlist_error_login" : "friendlist_error_user"));
        }
        if (link(me.id, other.id) != null) {
            return Json.errors(r.text("friendlist_error_exists"));
        }
        request(me.id, other.id, Json.str(r.param("comment")));
        return Json.data(Json.map());
    }

    /** id_user → the request from that user becomes a friendship. */
    private Object accept(Request r) {
        Link link = incoming(r);
        if (link == null) {
            return Json.errors(r.text("friendlist_error_no_request"));
        }
        accept(link);
        return Json.data(Json.map());
    }

    /** id_user → the request from that user is dropped. */
    private Object decline(Request r) {
        Link link = incoming(r);
        if (link == null) {
            return Json.errors(r.text("friendlist_error_no_request"));
        }
        links.remove(link);
        return Json.data(Json.map());
    }

    /** id_user → the friendship with that user, or the own request to that user, is dropped. */
    private Object remove(Request r) {
        Account me = r.user();
        Link link = me == null ? null : link(me.id, Json.toInt(r.param("id_user"), 0));
        if (link == null || (!link.accepted && link.from != me.id)) {
            return Json.errors(r.text("friendlist_error_not_friend"));
        }
        links.remove(link);
        return Json.data(Json.map());
    }

    /** id_users[] → those friendships are dropped; nothing is when one of them is no friend. */
    private Object removeList(Request r) {
        Account me = r.user();
        List<Link> drop = new ArrayList<>();
        for (Object id : Json.asList(r.tree().get("id_users"))) {
            Link link = me == null ? null : link(me.id, Json.toInt(id, 0));
            if (link == null || !link.accepted) {
                return Json.errors(r.text("friendlist_error_not_friend"));
            }
            drop.add(link);
        }
        links.removeAll(drop);
        return Json.data(Json.map());
    }

    private Object count(Request r, boolean friends) {
        Account me = r.user();
        if (me == null) {
            return Json.errors(r.text("friendlist_error_login"));
        }
        return Json.data(Json.map("count", select(me.id, friends).size()));
    }

    /** page (from 1) → the entries of that page: the other user, the request's comment and dates. */
    private Object page(Request r, boolean friends) {
        Account me = r.user();
        if (me == null) {
            return Json.errors(r.text("friendlist_error_login"));
        }
        List<Link> all = select(me.id, friends);
        int from = Math.max(0, (Json.toInt(r.param("page"), 1) - 1) * PAGE_SIZE);
        List<Object> list = new ArrayList<>();
        for (Link link : all.subList(Math.min(from, all.size()), Math.min(from + PAGE_SIZE, all.size()))) {
            list.add(Json.map("id", String.valueOf(link.id), "user", server.store().byId(link.other(me.id)).data(server.store(), r.lang()),
                    "comment", link.comment, "status", link.accepted ? "1" : "0", "notified", link.accepted ? "1" : "0",
                    "date_add", link.dateAdd, "date_update", link.dateUpdate));
        }
        return Json.data(Json.map("list", list));
    }

    /** The pending request from id_user to the signed-in user, or null. */
    private Link incoming(Request r) {
        Account me = r.user();
        Link link = me == null ? null : link(me.id, Json.toInt(r.param("id_user"), 0));
        return link != null && !link.accepted && link.to == me.id ? link : null;
    }
}
