/* Stand-in for the dating site's API server: tickets endpoints (each user's message thread with the site's admin). */
package stubserver.modules;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Account;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.StubServer;

public class TicketsEndpoints implements Module {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final StubServer server;
    /** All messages, oldest first: {user_id, is_admin_sender "1"/"0", message, date_created}. */
    private final List<Map<String, Object>> messages = new ArrayList<>();

    public TicketsEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("tickets.json");
        for (Object o : Json.asList(seed.get("messages"))) {
            Map<String, Object> m = Json.asMap(o);
            messages.add(message(Json.toInt(m.get("user_id"), 0), Json.str(m.get("is_admin_sender")), Json.str(m.get("message")),
                    Json.str(m.get("date_created"))));
        }
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("tickets/get_messages", this::getMessages);
        r.on("tickets/send_messages", this::sendMessages);
    }

    /** The caller's messages, newest first. */
    public List<Map<String, Object>> messages(int userId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (Json.toInt(messages.get(i).get("user_id"), 0) == userId) {
                out.add(messages.get(i));
            }
        }
        return out;
    }

    private Object getMessages(Request r) {
        Account me = r.user();
        return Json.data(me == null ? new ArrayList<>() : messages(me.id));
    }

    /** message → added to the caller's thread; problems come back as "errors": "text". */
    private Object sendMessages(Request r) {
        Account me = r.user();
        String text = r.param("message");
        if (me == null) {
            return Json.map("errors", r.text("error_ticket_login"));
        }
        if (text == null || text.trim().isEmpty()) {
            return Json.map("errors", r.text("text_enter_message"));
        }
        messages.add(message(me.id, "0", text, LocalDateTime.now().format(DATE)));
        return Json.data(Json.map());
    }

    private static Map<String, Object> message(int userId, String isAdmin, String text, String date) {
        return Json.map("user_id", String.valueOf(userId), "is_admin_sender", isAdmin, "message", text, "date_created", date);
    }
}
