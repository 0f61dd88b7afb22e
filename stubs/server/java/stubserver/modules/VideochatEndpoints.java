/* Stand-in for the dating site's API server: video chat endpoints (opening a chat with a user, the incoming chats, joining, ending, the history with durations, the newChats count). */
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

public class VideochatEndpoints implements Module, Backend {
    private final StubServer server;
    /** Chats between users, oldest first. */
    public final List<Chat> chats = new ArrayList<>();

    public static class Chat {
        public int id;
        /** The inviter and the invited user. */
        public int from;
        public int to;
        public String date;
        /** When the chat was opened (ms); its duration runs from here to the end. */
        public long started;
        public boolean joined;
        public boolean ended;
        public long seconds;
    }

    public VideochatEndpoints(StubServer server) {
        this.server = server;
        server.store().addTexts(server.seed("videochat.json").get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("chats/getChatsList", this::getChatsList);
        r.on("chats/getHistory", this::getHistory);
        r.prefix("chats/getChat/", this::getChat);
        r.on("chats/createChat", this::createChat);
        r.prefix("chats/endChat/", this::endChat);
    }

    @Override
    public void indicators(Account user, Map<String, Object> counts) {
        int count = 0;
        for (Chat c : chats) {
            if (c.to == user.id && !c.joined && !c.ended) {
                count++;
            }
        }
        counts.put("newChats", count);
    }

    /** A new chat of the inviter with the invited user. */
    public Chat open(int from, int to) {
        Chat c = new Chat();
        c.id = chats.size() + 1;
        c.from = from;
        c.to = to;
        c.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        c.started = System.currentTimeMillis();
        chats.add(c);
        return c;
    }

    /** The user's ended chats, newest first. */
    public List<Chat> history(int userId) {
        List<Chat> out = new ArrayList<>();
        for (int i = chats.size() - 1; i >= 0; i--) {
            Chat c = chats.get(i);
            if (c.ended && (c.from == userId || c.to == userId)) {
                out.add(c);
            }
        }
        return out;
    }

    /** Open chats that invite the caller, newest first. */
    private Object getChatsList(Request r) {
        Account me = r.user();
        if (me == null) {
            return Json.map("info", Arrays.asList(r.text("error_videochat_login")));
        }
        List<Chat> open = new ArrayList<>();
        for (int i = chats.size() - 1; i >= 0; i--) {
            Chat c = chats.get(i);
            if (c.to == me.id && !c.ended) {
                open.add(c);
            }
        }
        return list(r, me, open);
    }

    private Object getHistory(Request r) {
        Account me = r.user();
        if (me == null) {
            return Json.map("info", Arrays.asList(r.text("error_videochat_login")));
        }
        return list(r, me, history(me.id));
    }

    /** chats/getChat/<id>: the chat of the caller; the invited user joins it. */
    private Object getChat(Request r) {
        Chat c = chat(r);
        if (c == null) {
            return Json.errors(r.text("error_videochat_not_found"));
        }
        if (c.to == r.user().id) {
            c.joined = true;
        }
        return Json.data(Json.map("chat", map(r, r.user(), c)));
    }

    /** user_id: the user to call; the caller is the inviter. */
    private Object createChat(Request r) {
        Account me = r.user();
        Account to = server.store().byId(Json.toInt(r.param("user_id"), 0));
        if (me == null || to == null || to.id == me.id) {
            return Json.errors(r.text("error_videochat_user"));
        }
        return Json.data(Json.map("chat", map(r, me, open(me.id, to.id))));
    }

    /** chats/endChat/<id>: closes the chat; it goes to both users' history with its duration. */
    private Object endChat(Request r) {
        Chat c = chat(r);
        if (c == null) {
            return Json.errors(r.text("error_videochat_not_found"));
        }
        if (!c.ended) {
            c.ended = true;
            c.seconds = (System.currentTimeMillis() - c.started) / 1000;
        }
        return Json.data(Json.map("chat", map(r, r.user(), c)));
    }

    /** The chat of the path's id when the caller takes part in it, else null. */
    private Chat chat(Request r) {
        Account me = r.user();
        int id = r.rest().isEmpty() ? 0 : Json.toInt(r.rest().get(0), 0);
        if (me == null || id < 1 || id > chats.size()) {
            return null;
        }
        Chat c = chats.get(id - 1);
        return c.from == me.id || c.to == me.id ? c : null;
    }

    private Object list(Request r, Account me, List<Chat> list) {
        List<Object> out = new ArrayList<>();
        for (Chat c : list) {
            out.add(map(r, me, c));
        }
        return Json.data(Json.map("chats", out));
    }

    /** A chat as the app reads it (ids as strings, the users with nickname and logo thumbs). */
    private Map<String, Object> map(Request r, Account me, Chat c) {
        return Json.map("id", String.valueOf(c.id), "is_inviter", c.from == me.id,
                "invite_user_id", String.valueOf(c.from), "invited_user_id", String.valueOf(c.to),
                "invite", user(r, c.from), "invited", user(r, c.to), "date_created", c.date,
                "duration_lang", c.ended ? String.format("%d:%02d", c.seconds / 60, c.seconds % 60) : "");
    }

    private Map<String, Object> user(Request r, int id) {
        Store s = server.store();
        Account a = s.byId(id);
        return Json.map("nickname", a.nickname, "media", a.data(s, r.lang()).get("media"));
    }
}
