/* Stand-in for the dating site's API server: profiles endpoints (view, save, sections' fields, activation in search). */
package stubserver.modules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import stubserver.UploadedFile;

public class ProfilesEndpoints implements Module {
    /** The paid service that makes a profile visible in search. */
    public static final String ACTIVATE_IN_SEARCH = "user_activate_in_search";

    private final StubServer server;
    /** Profile sections from the seed: {id, gid, sorter, name: {langId: text}, fields: [{gid, field_name, field_type, name, options, max_length}]}. */
    private final List<Map<String, Object>> sections = new ArrayList<>();
    /** user id → field_name → value (text: String, select: Integer code, multiselect: List of String codes, checkbox: Boolean). */
    public final Map<Integer, Map<String, Object>> values = new LinkedHashMap<>();
    /** Ids of the users who have bought the activation in search (only a test adds to it: buying the service through services/form makes the user active at once). */
    public final Set<Integer> activationPaid = new HashSet<>();
    private int nextLogo = 1;

    public ProfilesEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("profiles.json");
        for (Object o : Json.asList(seed.get("sections"))) {
            sections.add(Json.asMap(o));
        }
        for (Map.Entry<String, Object> e : Json.asMap(seed.get("values")).entrySet()) {
            Map<String, Object> v = new LinkedHashMap<>();
            for (Map.Entry<String, Object> f : Json.asMap(e.getValue()).entrySet()) {
                Object value = f.getValue();
                if (value instanceof List) {
                    List<String> codes = new ArrayList<>();
                    for (Object c : (List<?>) value) {
                        codes.add(Json.str(c));
                    }
                    value = codes;
                } else if (value instanceof Number) {
                    value = ((Number) value).intValue();
                }
                v.put(f.getKey(), value);
            }
            values.put(Integer.valueOf(e.getKey()), v);
        }
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("users/view", this::view);
        r.on("users/save", this::save);
        r.on("users/profile", this::profile);
        r.on("users/checkAvailableUserActivation", this::checkAvailableUserActivation);
        r.on("users/available_user_activate_in_search", this::availableActivateInSearch);
        r.on("users/isActiveService", this::isActiveService);
    }

    /** The value of a user's field (null when not set). */
    public Object value(int userId, String fieldName) {
        Map<String, Object> v = values.get(userId);
        return v == null ? null : v.get(fieldName);
    }

    /** users/view (id): the user map with the blacklist flags, and the sections with the filled fields; records a guest visit. */
    private Object view(Request r) {
        Store s = server.store();
        Account a = s.byId(Json.toInt(r.param("id"), 0));
        if (a == null) {
            return Json.errors(r.text("error_user_not_found"));
        }
        Account viewer = r.user();
        BlacklistEndpoints blacklist = server.module(BlacklistEndpoints.class);
        Map<String, Object> user = a.data(s, r.lang());
        user.put("is_blocked", viewer != null && blacklist.has(viewer.id, a.id) ? 1 : 0);
        user.put("you_in_blacklist", viewer != null && blacklist.has(a.id, viewer.id) ? 1 : 0);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map<String, Object> section : sections) {
            out.put(Json.str(section.get("gid")), section(section, a.id, r.lang(), false));
        }
        if (viewer != null && viewer.id != a.id) {
            server.module(MyGuestsEndpoints.class).visit(viewer.id, a.id);
        }
        return Json.data(Json.map("user", user, "sections", out));
    }

    /** users/profile (id, section, lang_id): every field of one section of the caller's profile. */
    private Object profile(Request r) {
        Account a = r.user();
        Map<String, Object> section = section(r.param("section"));
        if (a == null || section == null) {
            return Json.errors(r.text("error_user_not_found"));
        }
        String lang = server.store().language(Json.str(r.param("lang_id"))) != null ? Json.str(r.param("lang_id")) : r.lang();
        return Json.data(Json.map("fields_data", section(section, a.id, lang, true).get("fields")));
    }

    /** users/save: section=personal (personal data and user_icon) or the fields of one section. */
    private Object save(Request r) {
        Account a = r.user();
        if (a == null) {
            return Json.errors(r.text("error_user_not_found"));
        }
        String gid = Json.str(r.param("section"));
        if ("personal".equals(gid)) {
            return savePersonal(r, a);
        }
        Map<String, Object> section = section(gid);
        if (section == null) {
            return Json.errors(r.text("error_user_not_found"));
        }
        Map<String, Object> tree = r.tree();
        Map<String, Object> changed = new LinkedHashMap<>();
        List<String> errors = new ArrayList<>();
        for (Object o : Json.asList(section.get("fields"))) {
            Map<String, Object> field = Json.asMap(o);
            String name = Json.str(field.get("field_name"));
            String type = Json.str(field.get("field_type"));
            Object sent = tree.get(name);
            if ("multiselect".equals(type)) {
                List<String> codes = new ArrayList<>();
                for (Object c : Json.asList(sent)) {
                    if (Json.asMap(field.get("options")).containsKey(Json.str(c))) {
                        codes.add(Json.str(c));
                    }
                }
                changed.put(name, codes);
            } else if (sent == null) {
                continue;
            } else if ("select".equals(type)) {
                String code = Json.str(sent);
                changed.put(name, Json.asMap(field.get("options")).containsKey(code) ? Integer.valueOf(code) : null);
            } else if ("checkbox".equals(type)) {
                changed.put(name, "true".equals(sent) || "1".equals(sent));
            } else {
                String text = Json.str(sent);
                int max = Json.toInt(field.get("max_length"), 0);
                if (max > 0 && text.length() > max) {
                    errors.add(String.format(r.text("error_field_too_long"), label(field.get("name"), r.lang()), max));
                }
                changed.put(name, text);
            }
        }
        if (!errors.isEmpty()) {
            return Json.errors(errors.toArray(new String[0]));
        }
        values.computeIfAbsent(a.id, k -> new LinkedHashMap<>()).putAll(changed);
        return Json.data(Json.map("id", a.id));
    }

    private Object savePersonal(Request r, Account a) {
        if (r.param("nickname") != null) {
            a.nickname = r.param("nickname");
        }
        if (r.param("looking_user_type") != null) {
            a.lookingUserType = r.param("looking_user_type");
        }
        for (String key : new String[] {"fname", "sname"}) {
            if (r.param(key) != null) {
                a.profile.put(key, r.param(key));
            }
        }
        for (String key : new String[] {"age_min", "age_max"}) {
            if (r.param(key) != null) {
                a.profile.put(key, Json.toInt(r.param(key), 0));
            }
        }
        if (r.param("id_country") != null) {
            CountriesEndpoints countries = server.module(CountriesEndpoints.class);
            a.idCountry = r.param("id_country");
            a.idRegion = Json.toInt(r.param("id_region"), 0);
            a.idCity = Json.toInt(r.param("id_city"), 0);
            a.location = countries.location(a.idCountry, a.idRegion, a.idCity);
            a.profile.put("city", countries.cityName(a.idCity));
        }
        if ("1".equals(r.param("user_icon_delete"))) {
            a.logo = "";
        }
        UploadedFile icon = r.file("user_icon");
        if (icon != null) {
            String name = "logo-" + nextLogo++ + ".png";
            String dir = "uploads/user-logo/" + a.id + "/";
            server.store().putFile(dir + name, icon);
            for (String size : new String[] {"small", "middle", "big", "great", "grand"}) {
                server.store().putFile(dir + size + "-" + name, icon);
            }
            a.logo = name;
        }
        return Json.data(Json.map("id", a.id));
    }

    /** The fields still blocking the activation: the logo while it waits for approval. */
    private Object checkAvailableUserActivation(Request r) {
        Account a = r.user();
        Map<String, Object> fields = new LinkedHashMap<>();
        if (a != null && a.logo.isEmpty() && !a.logoModeration.isEmpty()) {
            fields.put("user_logo", r.text("text_logo_on_moderation"));
        }
        return Json.data(Json.map("fields", fields));
    }

    /** Activation in search is a paid service: available once the user has bought it. */
    private Object availableActivateInSearch(Request r) {
        Account a = r.user();
        return Json.data(Json.map("available", a != null && activationPaid.contains(a.id) ? 1 : 0, "content_buy_block", false));
    }

    /** isActiveService (gid): puts the bought service into effect. */
    private Object isActiveService(Request r) {
        Account a = r.user();
        if (a == null || !ACTIVATE_IN_SEARCH.equals(r.param("gid")) || !activationPaid.contains(a.id)) {
            return Json.errors(r.text("error_activation_not_paid"));
        }
        a.active = true;
        return Json.data(Json.map("gid", ACTIVATE_IN_SEARCH, "status", 1));
    }

    private Map<String, Object> section(String gid) {
        for (Map<String, Object> section : sections) {
            if (Json.str(section.get("gid")).equals(gid)) {
                return section;
            }
        }
        return null;
    }

    /** A section map as the app reads it; all fields, or only the filled ones. */
    private Map<String, Object> section(Map<String, Object> section, int userId, String lang, boolean all) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Object o : Json.asList(section.get("fields"))) {
            Map<String, Object> field = Json.asMap(o);
            Object value = value(userId, Json.str(field.get("field_name")));
            boolean empty = value == null || "".equals(value) || Boolean.FALSE.equals(value)
                    || (value instanceof List && ((List<?>) value).isEmpty());
            if (all || !empty) {
                fields.put(Json.str(field.get("gid")), field(field, value, lang));
            }
        }
        return Json.map("id", section.get("id"), "gid", section.get("gid"), "name", label(section.get("name"), lang),
                "sorter", section.get("sorter"), "fields", fields);
    }

    /** A field map as FieldFabric reads it. */
    private Map<String, Object> field(Map<String, Object> field, Object value, String lang) {
        String type = Json.str(field.get("field_type"));
        Map<String, Object> options = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : Json.asMap(field.get("options")).entrySet()) {
            options.put(e.getKey(), label(e.getValue(), lang));
        }
        Map<String, Object> out = Json.map("gid", field.get("gid"), "field_name", field.get("field_name"),
                "field_type", type, "name", label(field.get("name"), lang));
        if ("select".equals(type)) {
            int code = value instanceof Integer ? (Integer) value : 0;
            Object label = options.get(String.valueOf(code));
            out.put("value", label != null ? label : "");
            out.put("value_int", code);
            out.put("options", Json.map("option", options));
        } else if ("multiselect".equals(type)) {
            Map<String, Object> labels = new LinkedHashMap<>();
            List<Integer> codes = new ArrayList<>();
            for (Object c : Json.asList(value)) {
                labels.put(Json.str(c), options.get(Json.str(c)));
                codes.add(Integer.valueOf(Json.str(c)));
            }
            out.put("value", labels);
            out.put("value_array", codes);
            out.put("options", Json.map("option", options));
        } else if ("checkbox".equals(type)) {
            out.put("value", Boolean.TRUE.equals(value) ? 1 : 0);
        } else {
            out.put("value", value != null ? Json.str(value) : "");
        }
        return out;
    }

    /** Text of a {langId: text} map in the language (English when missing), or the value itself. */
    private static String label(Object texts, String lang) {
        if (!(texts instanceof Map)) {
            return Json.str(texts);
        }
        Map<String, Object> m = Json.asMap(texts);
        return Json.str(m.containsKey(lang) ? m.get(lang) : m.get("1"));
    }
}
