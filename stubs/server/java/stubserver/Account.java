/* Stand-in for the dating site's API server: one site user and the user map the app reads (User.load, AuthUser). */
package stubserver;

import java.time.LocalDate;
import java.time.Period;
import java.util.LinkedHashMap;
import java.util.Map;

public class Account {
    public int id;
    public String email = "";
    public String password = "";
    public String nickname = "";
    public String userType = "";
    public String lookingUserType = "";
    /** yyyy-MM-dd */
    public String birthDate = "";
    public String idCountry = "";
    public int idRegion;
    public int idCity;
    /** Display string, e.g. "Warsaw, Poland". */
    public String location = "";
    public String langId = "1";
    public double balance;
    public boolean active;
    public boolean highlightInSearch;
    public boolean online;
    /** File names of the approved and the waiting logo ("" for none). */
    public String logo = "";
    public String logoModeration = "";
    public String fcmToken = "";
    /** Other profile fields (fname, sname, city, age_min, age_max, ...), sent as they are. */
    public Map<String, Object> profile = new LinkedHashMap<>();

    static Account fromSeed(Map<String, Object> m) {
        Account a = new Account();
        a.id = Json.toInt(m.get("id"), 0);
        a.email = Json.str(m.get("email"));
        a.password = Json.str(m.get("password"));
        a.nickname = Json.str(m.get("nickname"));
        a.userType = Json.str(m.get("user_type"));
        a.lookingUserType = Json.str(m.get("looking_user_type"));
        a.birthDate = Json.str(m.get("birth_date"));
        a.idCountry = Json.str(m.get("id_country"));
        a.idRegion = Json.toInt(m.get("id_region"), 0);
        a.idCity = Json.toInt(m.get("id_city"), 0);
        a.location = Json.str(m.get("location"));
        a.langId = m.containsKey("lang_id") ? Json.str(m.get("lang_id")) : "1";
        a.balance = m.get("balance") instanceof Number ? ((Number) m.get("balance")).doubleValue() : 0;
        a.active = "1".equals(Json.str(m.get("activity")));
        a.online = Boolean.TRUE.equals(m.get("online"));
        a.logo = Json.str(m.get("user_logo"));
        a.logoModeration = Json.str(m.get("user_logo_moderation"));
        a.profile.putAll(Json.asMap(m.get("profile")));
        return a;
    }

    /** Age in whole years from birthDate, or 0. */
    public int age() {
        try {
            return Period.between(LocalDate.parse(birthDate), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public String outputName() {
        Object n = profile.get("output_name");
        return n != null ? String.valueOf(n) : nickname;
    }

    /** The user map in the given language (ids and codes as the app needs them: activity "1"/"0", types as codes). */
    public Map<String, Object> data(Store store, String langId) {
        Map<String, Object> m = new LinkedHashMap<>(profile);
        m.put("id", id);
        m.put("nickname", nickname);
        m.put("email", email);
        m.put("output_name", outputName());
        m.put("user_type", userType);
        m.put("user_type_str", store.userTypeLabel(langId, "userTypes", userType));
        m.put("looking_user_type", lookingUserType);
        m.put("looking_user_type_str", store.userTypeLabel(langId, "lookingUserTypes", lookingUserType));
        m.put("birth_date", birthDate);
        m.put("age", String.valueOf(age()));
        m.put("id_country", idCountry);
        m.put("id_region", idRegion);
        m.put("id_city", idCity);
        m.put("location", location);
        m.put("activity", active ? "1" : "0");
        m.put("is_highlight_in_search", highlightInSearch ? 1 : 0);
        m.put("account", balance);
        m.put("online-status-code", online ? "online" : "offline");
        m.put("online-status-name", store.text(langId, online ? "status_online" : "status_offline"));
        m.put("user_logo", logo);
        m.put("user_logo_moderation", logoModeration);
        Map<String, Object> media = new LinkedHashMap<>();
        if (!logo.isEmpty()) {
            media.put("user_logo", logoMedia(store, logo));
        } else if (logoModeration.isEmpty()) {
            media.put("user_logo", logoMedia(store, ""));
        }
        if (!logoModeration.isEmpty()) {
            media.put("user_logo_moderation", logoMedia(store, logoModeration));
        }
        m.put("media", media);
        return m;
    }

    /** Thumb URLs of a logo file under uploads/user-logo/<id>/ (a default picture for ""). */
    private Map<String, Object> logoMedia(Store store, String file) {
        String dir = file.isEmpty() ? "uploads/default/" : "uploads/user-logo/" + id + "/";
        String name = file.isEmpty() ? "default-user-logo.png" : file;
        Map<String, Object> thumbs = new LinkedHashMap<>();
        for (String size : new String[] {"small", "middle", "big", "great", "grand"}) {
            thumbs.put(size, store.url(dir + size + "-" + name));
        }
        return Json.map("file_url", store.url(dir + name), "thumbs", thumbs);
    }
}
