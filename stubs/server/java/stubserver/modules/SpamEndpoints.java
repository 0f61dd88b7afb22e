/* Stand-in for the dating site's API server: spam endpoints (spam/get_reasons, spam/mark_as_spam for a user or a photo); keeps the reports. */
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

public class SpamEndpoints implements Module {

    /** One report of a user (users_object) or a photo (media_object). */
    public static class Report {
        public int userId;
        public String typeGid;
        public int objectId;
        public int reasonId;
        public String message;
    }

    private final StubServer server;
    /** Reason ids; their names are the texts "spam_reason_<id>". */
    private final List<String> reasons = new ArrayList<>();
    private final List<Report> reports = new ArrayList<>();

    public SpamEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("spam.json");
        for (Object id : Json.asList(seed.get("reasons"))) {
            reasons.add(Json.str(id));
        }
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("spam/get_reasons", this::getReasons);
        r.on("spam/mark_as_spam", this::markAsSpam);
    }

    /** The reports so far, oldest first. */
    public List<Report> reports() {
        return reports;
    }

    /** {"reasons": {"option": {id: name}}} in the caller's language. */
    private Object getReasons(Request r) {
        Map<String, Object> option = new LinkedHashMap<>();
        for (String id : reasons) {
            option.put(id, r.text("spam_reason_" + id));
        }
        return Json.map("reasons", Json.map("option", option));
    }

    /** type_gid, object_id, data[id_reason], data[message]: both a known reason and a message are needed. */
    private Object markAsSpam(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_not_logged_in"));
        }
        String type = Json.str(r.param("type_gid"));
        int objectId = Json.toInt(r.param("object_id"), 0);
        if (objectId <= 0 || !("media_object".equals(type) || "users_object".equals(type))
                || ("users_object".equals(type) && (server.store().byId(objectId) == null || objectId == user.id))) {
            return Json.errors(r.text("error_spam_object"));
        }
        Map<String, Object> data = Json.asMap(r.tree().get("data"));
        String reason = Json.str(data.get("id_reason"));
        String message = Json.str(data.get("message")).trim();
        if (!reasons.contains(reason)) {
            return Json.errors(r.text("error_spam_reason"));
        }
        if (message.isEmpty()) {
            return Json.errors(r.text("error_spam_message"));
        }
        Report report = new Report();
        report.userId = user.id;
        report.typeGid = type;
        report.objectId = objectId;
        report.reasonId = Integer.parseInt(reason);
        report.message = message;
        reports.add(report);
        Map<String, Object> out = Json.data(Json.map("id", reports.size()));
        out.put("messages", r.text("spam_marked"));
        return out;
    }
}
