/* Stand-in for the dating site's API server: users_connections endpoints (oauth_login, oauth_register); links of social accounts (service gid + its user id) to site accounts. */
package stubserver.modules;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import stubserver.Account;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.Store;
import stubserver.StubServer;

public class UsersConnectionsEndpoints implements Module {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final StubServer server;
    /** "gid:service user id" → site account id. */
    private final Map<String, Integer> links = new LinkedHashMap<>();

    public UsersConnectionsEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("users_connections.json");
        for (Object o : Json.asList(seed.get("connections"))) {
            Map<String, Object> c = Json.asMap(o);
            links.put(key(Json.str(c.get("service_gid")), Json.str(c.get("service_user_id"))), Json.toInt(c.get("user_id"), 0));
        }
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("users_connections/oauth_login", this::login);
        r.on("users_connections/oauth_register", this::register);
    }

    /** The site account linked to this social account, or null. */
    public Account linked(String serviceGid, String serviceUserId) {
        Integer id = links.get(key(serviceGid, serviceUserId));
        return id == null ? null : server.store().byId(id);
    }

    private static String key(String serviceGid, String serviceUserId) {
        return serviceGid + ":" + serviceUserId;
    }

    /** A linked account gets its token; anything else "connection_not_found" (the app then offers sign-up). */
    private Object login(Request r) {
        Account a = linked(Json.str(r.param("service_gid")), Json.str(r.param("service_user_id")));
        if (a == null) {
            return Json.errors("connection_not_found");
        }
        return Json.data(Json.map("token", server.store().issueToken(a)));
    }

    /** Creates the account from the sign-up form, links the social account to it and gives its token. */
    private Object register(Request r) {
        Store s = server.store();
        String gid = Json.str(r.param("service_gid"));
        String serviceUserId = Json.str(r.param("service_user_id"));
        String email = Json.str(r.param("service_user_email")).trim();
        String nickname = Json.str(r.param("nickname")).trim();
        String userType = Json.str(r.param("user_type"));
        String birthDate = Json.str(r.param("birth_date"));
        if (!Arrays.asList("facebook", "google").contains(gid) || serviceUserId.isEmpty()) {
            return Json.errors(r.text("error_service_unknown"));
        }
        if (linked(gid, serviceUserId) != null) {
            return Json.errors(r.text("error_connection_exists"));
        }
        if (nickname.isEmpty()) {
            return Json.errors(r.text("error_field_required"));
        }
        if (!EMAIL.matcher(email).matches()) {
            return Json.errors(r.text("error_invalid_email"));
        }
        if (s.byEmail(email) != null) {
            return Json.errors(r.text("error_email_used"));
        }
        if (s.userTypeLabel(r.lang(), "userTypes", userType).isEmpty()) {
            return Json.errors(r.text("error_user_type"));
        }
        try {
            LocalDate.parse(birthDate);
        } catch (DateTimeParseException e) {
            return Json.errors(r.text("error_birth_date"));
        }
        Account a = s.register(email, "", nickname, userType, birthDate);
        a.langId = r.lang();
        a.idCountry = Json.str(r.param("country_code"));
        a.idRegion = Json.toInt(r.param("region_id"), 0);
        a.idCity = Json.toInt(r.param("city_id"), 0);
        if (r.param("service_user_fname") != null) {
            a.profile.put("fname", r.param("service_user_fname"));
        }
        if (r.param("service_user_sname") != null) {
            a.profile.put("sname", r.param("service_user_sname"));
        }
        links.put(key(gid, serviceUserId), a.id);
        Map<String, Object> out = Json.data(Json.map("token", s.issueToken(a)));
        out.put("messages", Arrays.asList(r.text("social_account_created")));
        return out;
    }
}
