/* Stand-in for the dating site's API server: im endpoints (conversations between users, their polling and unread counts). */
package stubserver.modules;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Account;
import stubserver.Backend;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.StubServer;

public class ImEndpoints implements Module, Backend {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TODAY = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter OLDER = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm", Locale.US);

    private final StubServer server;
    /** Every message of every conversation, oldest first. */
    private final List<Message> messages = new ArrayList<>();
    private int nextId = 1;

    /** One stored message; text is kept as the app sent it (Java-escaped). */
    public static class Message {
        public int id;
        public int from;
        public int to;
        public String text;
        public LocalDateTime dateAdd;
        public boolean read;
    }

    public ImEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("im.json");
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("im/get_contact_list", this::contactList);
        r.on("im/get_messages", this::getMessages);
        r.on("im/post_message", this::postMessage);
    }

    /** Stores a message from one user to another and returns it. */
    public Message send(int from, int to, String text) {
        Message m = new Message();
        m.id = nextId++;
        m.from = from;
        m.to = to;
        m.text = text;
        m.dateAdd = LocalDateTime.now().withNano(0);
        messages.add(m);
        return m;
    }

    /** Messages between two users, oldest first. */
    public List<Message> conversation(int a, int b) {
        List<Message> out = new ArrayList<>();
        for (Message m : messages) {
            if ((m.from == a && m.to == b) || (m.from == b && m.to == a)) {
                out.add(m);
            }
        }
        return out;
    }

    private Object contactList(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("im_error_login"));
        }
        // Contacts ordered by their latest message, newest first.
        Map<Integer, Message> last = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (m.from == user.id || m.to == user.id) {
                int other = m.from == user.id ? m.to : m.from;
                if (!last.containsKey(other)) {
                    last.put(other, m);
                }
            }
        }
        List<Object> list = new ArrayList<>();
        Map<String, Object> lastMessages = new LinkedHashMap<>();
        for (Map.Entry<Integer, Message> e : last.entrySet()) {
            Account contact = server.store().byId(e.getKey());
            if (contact == null) {
                continue;
            }
            Message m = e.getValue();
            list.add(Json.map(
                    "id_user", String.valueOf(user.id),
                    "id_contact", String.valueOf(contact.id),
                    "site_status", contact.online ? "1" : "0",
                    "count_new", String.valueOf(unread(user.id, contact.id)),
                    "date_update", m.dateAdd.format(DATE),
                    "contact_user", contact.data(server.store(), r.lang())));
            lastMessages.put(String.valueOf(contact.id), Json.map("text", m.text, "dir", m.from == user.id ? "o" : "i"));
        }
        return Json.data(Json.map("im_status", status(), "list", list, "im_messages", lastMessages));
    }

    /** History of a conversation, newest first; the user's incoming messages become read. */
    private Object getMessages(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("im_error_login"));
        }
        int contact = Json.toInt(r.param("id_contact"), 0);
        return Json.data(Json.map("im_status", status(), "msg", newer(user.id, contact, 0)));
    }

    private Object postMessage(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("im_error_login"));
        }
        Account contact = server.store().byId(Json.toInt(r.param("id_contact"), 0));
        String text = r.param("text");
        if (contact == null || contact.id == user.id) {
            return Json.data(Json.errors(r.text("im_error_contact")));
        }
        if (text == null || text.trim().isEmpty()) {
            return Json.data(Json.errors(r.text("im_error_text")));
        }
        send(user.id, contact.id, text);
        List<Object> msg = newer(user.id, contact.id, Json.toInt(r.param("max_id"), 0));
        return Json.data(Json.map("im_status", status(), "messages", Json.map("msg", msg)));
    }

    /** The "im" poll of an open chat: messages after from_id, newest first. */
    @Override
    public Object backend(String name, Map<String, Object> request, Account user) {
        if (!"im".equals(name) || user == null || !"getNewMessages".equals(request.get("method"))) {
            return null;
        }
        int contact = Json.toInt(request.get("contact_id"), 0);
        return Json.map("im_status", status(), "messages", newer(user.id, contact, Json.toInt(request.get("from_id"), 0)));
    }

    @Override
    public void indicators(Account user, Map<String, Object> counts) {
        int count = 0;
        for (Message m : messages) {
            if (m.to == user.id && !m.read) {
                count++;
            }
        }
        counts.put("newMessages", count);
    }

    private int unread(int user, int contact) {
        int count = 0;
        for (Message m : conversation(user, contact)) {
            if (m.to == user && !m.read) {
                count++;
            }
        }
        return count;
    }

    /** Messages of the conversation with an id above fromId, newest first, as the user sees them; incoming ones become read. */
    private List<Object> newer(int user, int contact, int fromId) {
        List<Object> out = new ArrayList<>();
        List<Message> all = conversation(user, contact);
        for (int i = all.size() - 1; i >= 0; i--) {
            Message m = all.get(i);
            if (m.id <= fromId) {
                break;
            }
            if (m.to == user) {
                m.read = true;
            }
            boolean today = m.dateAdd.toLocalDate().equals(LocalDate.now());
            out.add(Json.map(
                    "id", String.valueOf(m.id),
                    "dir", m.from == user ? "o" : "i",
                    "text", m.text,
                    "date_add", m.dateAdd.format(DATE),
                    "date_add_format", m.dateAdd.format(today ? TODAY : OLDER),
                    "is_read", m.read ? "1" : "0",
                    "is_notified", "0"));
        }
        return out;
    }

    private static Map<String, Object> status() {
        return Json.map("im_on", "1", "im_service_access", "true");
    }
}
