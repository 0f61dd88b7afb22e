/* Stand-in for the dating site's API server: core endpoints (get_token, mobile/init, mobile/change_lang, FCM token, start/backend). */
package stubserver.modules;

import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.Account;
import stubserver.Backend;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.Store;
import stubserver.StubServer;

public class CoreEndpoints implements Module {
    private static final String[] INDICATORS = {"newMessages", "newFriends", "newChats", "newKisses", "newGifts", "newGuests", "newFiles"};

    private final StubServer server;

    public CoreEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        r.on("get_token", this::getToken);
        r.on("mobile/init", this::init);
        r.prefix("mobile/init/", this::init);
        r.on("mobile/change_lang", this::changeLang);
        r.on("mobile/setFcmRegistrationToken", this::setFcmToken);
        r.on("mobile/deleteFcmRegistrationToken", this::deleteFcmToken);
        r.on("start/backend", this::backend);
    }

    /** email+password right → the user's token; missing → guest token; wrong → guest token and an error. */
    private Object getToken(Request r) {
        Store s = server.store();
        String email = r.param("email");
        String password = r.param("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return Json.data(Json.map("token", s.issueToken(null)));
        }
        Account a = s.byEmail(email);
        if (a != null && a.password.equals(password)) {
            return Json.data(Json.map("token", s.issueToken(a)));
        }
        Map<String, Object> out = Json.errors(s.text(s.defaultLangId(), "error_login_incorrect"));
        out.put("data", Json.map("token", s.issueToken(null)));
        return out;
    }

    /** mobile/init[/langId]: settings, texts, languages and the user data of the token. */
    private Object init(Request r) {
        Store s = server.store();
        if (!r.rest().isEmpty() && s.language(r.rest().get(0)) != null) {
            s.setLang(r.token(), r.rest().get(0));
        }
        return Json.data(initData(r));
    }

    private Object changeLang(Request r) {
        Store s = server.store();
        String id = String.valueOf(Json.toInt(r.param("lang_id"), 0));
        if (s.language(id) == null) {
            return Json.errors(r.text("error_lang_unknown"));
        }
        s.setLang(r.token(), id);
        return Json.data(initData(r));
    }

    private Object setFcmToken(Request r) {
        Account a = r.user();
        if (a != null) {
            a.fcmToken = Json.str(r.param("registration_id"));
        }
        return Json.data(Json.map());
    }

    private Object deleteFcmToken(Request r) {
        Account a = server.store().byId(Json.toInt(r.param("user_id"), 0));
        if (a != null) {
            a.fcmToken = "";
        }
        return Json.data(Json.map());
    }

    private Map<String, Object> initData(Request r) {
        Store s = server.store();
        String lang = r.lang();
        Account user = r.user();
        Map<String, Object> languages = new LinkedHashMap<>();
        for (Map<String, Object> l : s.languages()) {
            languages.put((String) l.get("id"), Json.map("id", l.get("id"), "code", l.get("code"), "name", l.get("name")));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("l", s.texts(lang));
        data.put("language", s.language(lang));
        data.put("languages", languages);
        data.put("properties", s.properties(lang));
        data.put("modules", s.modules());
        data.put("userData", user != null ? user.data(s, lang) : false);
        return data;
    }

    /** start/backend: data[indicators] → counts, data[user] → balance, other names → the modules' Backend hook. */
    private Object backend(Request r) {
        Account user = r.user();
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : Json.asMap(r.tree().get("data")).entrySet()) {
            String name = e.getKey();
            if ("indicators".equals(name)) {
                Map<String, Object> counts = new LinkedHashMap<>();
                for (String k : INDICATORS) {
                    counts.put(k, 0);
                }
                if (user != null) {
                    for (Module m : server.modules()) {
                        if (m instanceof Backend) {
                            ((Backend) m).indicators(user, counts);
                        }
                    }
                }
                out.put(name, counts);
            } else if ("user".equals(name)) {
                if (user != null) {
                    out.put(name, Json.map("getAccount", Json.map("account", user.balance)));
                }
            } else {
                for (Module m : server.modules()) {
                    Object answer = m instanceof Backend ? ((Backend) m).backend(name, Json.asMap(e.getValue()), user) : null;
                    if (answer != null) {
                        out.put(name, answer);
                        break;
                    }
                }
            }
        }
        return Json.data(out);
    }
}
