/* Stand-in for the dating site's API server: users endpoints (registration with optional e-mail confirmation, confirm, logout, e-mail and password settings, search). */
package stubserver.modules;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import stubserver.Account;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.Store;
import stubserver.StubServer;

public class UsersEndpoints implements Module {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final int PASSWORD_MIN_LENGTH = 5;
    private static final int ITEMS_ON_PAGE = 12;

    private final StubServer server;
    /** Whether a new account waits for the code sent by e-mail (users.json "confirm_registration"). */
    public boolean confirmRegistration;
    /** Registrations waiting for their code: code → the registration's fields. */
    private final Map<String, Map<String, String>> pending = new LinkedHashMap<>();

    public UsersEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("users.json");
        confirmRegistration = Boolean.TRUE.equals(seed.get("confirm_registration"));
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("users/registration", this::registration);
        r.on("users/confirm", this::confirm);
        r.on("users/logout", this::logout);
        r.on("users/settings", this::settings);
        r.on("users/search", this::search);
    }

    /** The confirmation code that the site has e-mailed to this address, or null. */
    public String codeFor(String email) {
        for (Map.Entry<String, Map<String, String>> e : pending.entrySet()) {
            if (e.getValue().get("email").equalsIgnoreCase(email)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** New account: code "" when it can sign in now, "confirm" when it waits for the e-mailed code. */
    private Object registration(Request r) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String k : new String[] {"user_type", "looking_user_type", "nickname", "email", "password", "repassword",
                "birth_date", "id_country", "id_region", "id_city", "age_min", "age_max"}) {
            fields.put(k, Json.str(r.param(k)).trim());
        }
        List<String> errors = new ArrayList<>();
        if (fields.get("nickname").isEmpty()) {
            errors.add(r.text("error_nickname_required"));
        }
        String email = fields.get("email");
        if (!EMAIL.matcher(email).matches()) {
            errors.add(r.text("error_email_invalid"));
        } else if (server.store().byEmail(email) != null || codeFor(email) != null) {
            errors.add(r.text("error_email_taken"));
        }
        errors.addAll(passwordErrors(r, fields.get("password"), fields.get("repassword")));
        try {
            LocalDate.parse(fields.get("birth_date"));
        } catch (RuntimeException e) {
            errors.add(r.text("error_birth_date"));
        }
        if (!errors.isEmpty()) {
            return Json.errors(errors.toArray(new String[0]));
        }
        if (confirmRegistration) {
            String code = String.format("%06d", new Random().nextInt(1000000));
            pending.put(code, fields);
            return Json.map("code", "confirm", "messages", list(r.text("success_registration_confirm")));
        }
        create(fields);
        return Json.map("code", "", "messages", list(r.text("success_registration")));
    }

    /** The e-mailed code creates the waiting account and signs the caller in to it. */
    private Object confirm(Request r) {
        Map<String, String> fields = pending.remove(Json.str(r.param("code")).trim());
        if (fields == null) {
            return Json.errors(r.text("error_confirm_code"));
        }
        server.store().setUser(r.token(), create(fields));
        return Json.map("messages", list(r.text("success_confirm")));
    }

    /** The token stays known, as a guest's (the app still sends it to drop its push token). */
    private Object logout(Request r) {
        server.store().setUser(r.token(), null);
        return Json.map();
    }

    /** contact_save: e-mail; password_save: password and repassword. */
    private Object settings(Request r) {
        Account a = r.user();
        if (a == null) {
            return Json.errors(r.text("error_login_required"));
        }
        if ("true".equals(r.param("contact_save"))) {
            String email = Json.str(r.param("email")).trim();
            Account other = server.store().byEmail(email);
            if (!EMAIL.matcher(email).matches()) {
                return Json.errors(r.text("error_email_invalid"));
            } else if ((other != null && other != a) || codeFor(email) != null) {
                return Json.errors(r.text("error_email_taken"));
            }
            a.email = email;
            return Json.map("messages", list(r.text("success_email_saved")));
        }
        if ("true".equals(r.param("password_save"))) {
            List<String> errors = passwordErrors(r, Json.str(r.param("password")), Json.str(r.param("repassword")));
            if (!errors.isEmpty()) {
                return Json.errors(errors.toArray(new String[0]));
            }
            a.password = r.param("password");
            return Json.map("messages", list(r.text("success_password_saved")));
        }
        return Json.map("messages", new ArrayList<>());
    }

    /** Active users but the caller, by id, filtered (user_type, age_min, age_max, id_country, id_region, id_city, online_status, with_photo) and paged. */
    private Object search(Request r) {
        Store s = server.store();
        Account me = r.user();
        List<Account> found = new ArrayList<>();
        for (Account a : s.accounts()) {
            if (a.active && a != me && matches(r, a)) {
                found.add(a);
            }
        }
        int page = Math.max(1, Json.toInt(r.param("page"), 1));
        int onPage = Math.max(1, Json.toInt(r.param("items_on_page"), ITEMS_ON_PAGE));
        List<Object> users = new ArrayList<>();
        for (int i = (page - 1) * onPage; i < found.size() && i < page * onPage; i++) {
            users.add(found.get(i).data(s, r.lang()));
        }
        return Json.data(Json.map("page_data", Json.map("total_rows", found.size(), "page", page), "users", users));
    }

    private static boolean matches(Request r, Account a) {
        String type = Json.str(r.param("user_type"));
        String country = Json.str(r.param("id_country"));
        int region = Json.toInt(r.param("id_region"), 0);
        int city = Json.toInt(r.param("id_city"), 0);
        return (type.isEmpty() || type.equals(a.userType))
                && a.age() >= Json.toInt(r.param("age_min"), 0)
                && a.age() <= Json.toInt(r.param("age_max"), Integer.MAX_VALUE)
                && (country.isEmpty() || country.equals(a.idCountry))
                && (region == 0 || region == a.idRegion)
                && (city == 0 || city == a.idCity)
                && (!"1".equals(r.param("online_status")) || a.online)
                && (!"true".equals(r.param("with_photo")) || !a.logo.isEmpty());
    }

    private static List<String> passwordErrors(Request r, String password, String repassword) {
        List<String> errors = new ArrayList<>();
        if (password.length() < PASSWORD_MIN_LENGTH) {
            errors.add(r.text("error_password_short"));
        } else if (!password.equals(repassword)) {
            errors.add(r.text("error_passwords_differ"));
        }
        return errors;
    }

    private Account create(Map<String, String> f) {
        Account a = server.store().register(f.get("email"), f.get("password"), f.get("nickname"), f.get("user_type"), f.get("birth_date"));
        if (!f.get("looking_user_type").isEmpty()) {
            a.lookingUserType = f.get("looking_user_type");
        }
        CountriesEndpoints countries = server.module(CountriesEndpoints.class);
        a.idCountry = f.get("id_country");
        a.idRegion = Json.toInt(f.get("id_region"), 0);
        a.idCity = Json.toInt(f.get("id_city"), 0);
        a.location = countries.location(a.idCountry, a.idRegion, a.idCity);
        a.profile.put("city", countries.cityName(a.idCity));
        a.profile.put("age_min", Json.toInt(f.get("age_min"), 0));
        a.profile.put("age_max", Json.toInt(f.get("age_max"), 0));
        return a;
    }

    private static List<String> list(String... texts) {
        List<String> l = new ArrayList<>();
        for (String t : texts) {
            l.add(t);
        }
        return l;
    }
}
