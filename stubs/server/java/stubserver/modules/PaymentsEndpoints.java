/* Stand-in for the dating site's API server: account, services, packages and memberships endpoints (the catalogue, buying from the user's balance, own services and packages, activating them); keeps what each user owns. */
package stubserver.modules;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Account;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.StubServer;

public class PaymentsEndpoints implements Module {

    /** A service a user owns: bought alone (packageId 0) or with a package. */
    public static class UserService {
        public int id;
        public int userId;
        public String gid;
        public int packageId;
        public boolean activated;
        public String dateCreated;
        /** Set when activated: now + the service's period. */
        public String dateExpires = "";
    }

    /** A package a user owns. */
    public static class UserPackage {
        public int id;
        public int userId;
        public String gid;
        public String tillDate;
    }

    /** A membership group a user has bought. */
    public static class UserGroup {
        public String gid;
        public String periodId;
        public String tillDate;
    }

    private final StubServer server;
    /** Catalogue from payments.json, by gid. */
    private final Map<String, Map<String, Object>> services = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> packages = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    private final Map<String, Object> permissions;
    private final List<UserService> userServices = new ArrayList<>();
    private final List<UserPackage> userPackages = new ArrayList<>();
    private final Map<Integer, UserGroup> userGroups = new LinkedHashMap<>();
    private int nextId = 1;

    public PaymentsEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("payments.json");
        for (Object o : Json.asList(seed.get("services"))) {
            services.put(Json.str(Json.asMap(o).get("gid")), Json.asMap(o));
        }
        for (Object o : Json.asList(seed.get("packages"))) {
            packages.put(Json.str(Json.asMap(o).get("gid")), Json.asMap(o));
        }
        for (Object o : Json.asList(seed.get("groups"))) {
            groups.put(Json.str(Json.asMap(o).get("gid")), Json.asMap(o));
        }
        permissions = Json.asMap(seed.get("permissions"));
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("services/buy_list", this::buyList);
        r.on("services/get", this::getService);
        r.on("services/form", this::buyService);
        r.on("services/my", this::myServices);
        r.on("services/user_service_activate", this::activate);
        r.on("packages/index", this::packageList);
        r.on("packages/get", this::getPackage);
        r.on("packages/package", this::buyPackage);
        r.on("packages/my", this::myPackages);
        r.on("access_permissions/index", this::groupList);
        r.prefix("access_permissions/groupPage/", this::groupPage);
        r.on("access_permissions/payment", this::buyGroup);
    }

    /** Services the user owns, bought alone or with packages, oldest first. */
    public List<UserService> userServices(int userId) {
        List<UserService> out = new ArrayList<>();
        for (UserService s : userServices) {
            if (s.userId == userId) {
                out.add(s);
            }
        }
        return out;
    }

    /** Packages the user owns, oldest first. */
    public List<UserPackage> userPackages(int userId) {
        List<UserPackage> out = new ArrayList<>();
        for (UserPackage p : userPackages) {
            if (p.userId == userId) {
                out.add(p);
            }
        }
        return out;
    }

    /** The membership the user has bought, or null. */
    public UserGroup userGroup(int userId) {
        return userGroups.get(userId);
    }

    // --- services

    /** services/buy_list: the catalogue; is_purchased "1" for a service the user owns alone and has activated. */
    private Object buyList(Request r) {
        Account user = r.user();
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> s : services.values()) {
            list.add(service(s, r.lang(), user));
        }
        return Json.data(list);
    }

    /** services/get (gid) */
    private Object getService(Request r) {
        Map<String, Object> s = services.get(Json.str(r.param("gid")));
        if (s == null) {
            return Json.errors(r.text("error_service_not_found"));
        }
        return Json.data(service(s, r.lang(), r.user()));
    }

    /**
     * services/form (service_gid, activate_immediately, payment_type=account): charges the price to the
     * balance (refused when it is short) and gives the user the service, activated now or later.
     */
    private Object buyService(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_not_logged_in"));
        }
        Map<String, Object> s = services.get(Json.str(r.param("service_gid")));
        if (s == null) {
            return Json.errors(r.text("error_service_not_found"));
        }
        double price = price(s);
        if (user.balance < price) {
            return Json.errors(r.text("error_not_enough_money"));
        }
        user.balance -= price;
        UserService us = own(user, Json.str(s.get("gid")), 0);
        if ("true".equals(r.param("activate_immediately"))) {
            activate(user, us);
        }
        Map<String, Object> out = Json.data(Json.map("price", Json.str(price)));
        out.put("messages", new ArrayList<Object>(Collections.singletonList(r.text("service_bought"))));
        return out;
    }

    /** services/my: the services the user has bought alone, {id: user service}. */
    private Object myServices(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_not_logged_in"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (UserService us : userServices(user.id)) {
            if (us.packageId == 0) {
                data.put(String.valueOf(us.id), userService(us, r.lang()));
            }
        }
        return Json.data(data);
    }

    /** services/user_service_activate (id_user_service, get = service gid): activates a service the user owns. */
    private Object activate(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_not_logged_in"));
        }
        int id = Json.toInt(r.param("id_user_service"), 0);
        for (UserService us : userServices(user.id)) {
            if (us.id == id && us.gid.equals(r.param("get")) && !us.activated) {
                activate(user, us);
                return Json.map("messages", r.text("service_activated"));
            }
        }
        return Json.errors(r.text("error_user_service_not_found"));
    }

    // --- packages

    /** packages/index: the catalogue. */
    private Object packageList(Request r) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> p : packages.values()) {
            list.add(pack(p, r.lang(), r.user()));
        }
        return Json.data(list);
    }

    /** packages/get (gid) */
    private Object getPackage(Request r) {
        Map<String, Object> p = packages.get(Json.str(r.param("gid")));
        if (p == null) {
            return Json.errors(r.text("error_package_not_found"));
        }
        return Json.data(pack(p, r.lang(), r.user()));
    }

    /**
     * packages/package (package_gid, payment_type=account): charges the price to the balance (refused when
     * it is short) and gives the user the package with its services, to be activated later.
     */
    private Object buyPackage(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_not_logged_in"));
        }
        Map<String, Object> p = packages.get(Json.str(r.param("package_gid")));
        if (p == null) {
            return Json.errors(r.text("error_package_not_found"));
        }
        double price = price(p);
        if (user.balance < price) {
            return Json.errors(r.text("error_not_enough_money"));
        }
        user.balance -= price;
        givePackage(user, Json.str(p.get("gid")));
        Map<String, Object> out = Json.data(Json.map("price", Json.str(price)));
        out.put("messages", r.text("package_bought"));
        return out;
    }

    /** packages/my: the user's packages, {id: {id, till_date, is_active, package_info, user_services}}. */
    private Object myPackages(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_not_logged_in"));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (UserPackage up : userPackages(user.id)) {
            Map<String, Object> p = packages.get(up.gid);
            Map<String, Object> own = new LinkedHashMap<>();
            for (UserService us : userServices(user.id)) {
                if (us.packageId == up.id) {
                    own.put(String.valueOf(us.id), userService(us, r.lang()));
                }
            }
            data.put(String.valueOf(up.id), Json.map("id", String.valueOf(up.id), "till_date", up.tillDate, "is_active", "true",
                    "package_info", Json.map("gid", up.gid, "name", lang(p.get("name"), r.lang()), "price", Json.str(price(p))),
                    "user_services", own));
        }
        return Json.data(data);
    }

    // --- memberships

    /** access_permissions/index: {groups: {gid: group}}; the user's bought group is_purchased "true". */
    private Object groupList(Request r) {
        Account user = r.user();
        UserGroup own = user == null ? null : userGroups.get(user.id);
        Map<String, Object> list = new LinkedHashMap<>();
        for (Map<String, Object> g : groups.values()) {
            String gid = Json.str(g.get("gid"));
            Map<String, Object> m = Json.map("id", String.valueOf(Json.toInt(g.get("id"), 0)), "gid", gid,
                    "is_purchased", String.valueOf(own != null && own.gid.equals(gid)),
                    "is_default", Boolean.TRUE.equals(g.get("is_default")) ? "1" : "0");
            for (Map<String, Object> l : server.store().languages()) {
                String id = Json.str(l.get("id"));
                m.put("name_" + id, lang(g.get("name"), id));
                m.put("description_" + id, lang(g.get("description"), id));
            }
            list.put(gid, m);
        }
        return Json.data(Json.map("groups", list));
    }

    /** access_permissions/groupPage/<gid>: name, description, periods {id, period_str, price} and access by permission. */
    private Object groupPage(Request r) {
        Map<String, Object> g = r.rest().isEmpty() ? null : groups.get(r.rest().get(0));
        if (g == null) {
            return Json.errors(r.text("error_group_not_found"));
        }
        List<Object> periods = new ArrayList<>();
        for (Object o : Json.asList(g.get("periods"))) {
            Map<String, Object> p = Json.asMap(o);
            periods.add(Json.map("id", Json.str(p.get("id")), "period_str", lang(p.get("name"), r.lang()), "price", Json.str(price(p))));
        }
        List<Object> access = Json.asList(g.get("access"));
        Map<String, Object> modules = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : permissions.entrySet()) {
            Map<String, Object> p = Json.asMap(e.getValue());
            modules.put(e.getKey(), Json.map("is_available", access.contains(e.getKey()) ? "1" : "0",
                    "name", lang(p.get("name"), r.lang()), "description", lang(p.get("description"), r.lang())));
        }
        return Json.data(Json.map("name", lang(g.get("name"), r.lang()), "description", lang(g.get("description"), r.lang()),
                "periods", periods, "access", modules));
    }

    /**
     * access_permissions/payment (group_gid, period_id, pay_system_gid=account): charges the period's price to
     * the balance (refused when it is short) and makes the group the user's membership until the period ends.
     */
    private Object buyGroup(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_not_logged_in"));
        }
        Map<String, Object> g = groups.get(Json.str(r.param("group_gid")));
        if (g == null) {
            return Json.errors(r.text("error_group_not_found"));
        }
        Map<String, Object> period = null;
        for (Object o : Json.asList(g.get("periods"))) {
            if (Json.str(Json.asMap(o).get("id")).equals(r.param("period_id"))) {
                period = Json.asMap(o);
            }
        }
        if (period == null) {
            return Json.errors(r.text("error_period_not_found"));
        }
        double price = price(period);
        if (user.balance < price) {
            return Json.errors(r.text("error_not_enough_money"));
        }
        user.balance -= price;
        UserGroup ug = new UserGroup();
        ug.gid = Json.str(g.get("gid"));
        ug.periodId = Json.str(period.get("id"));
        ug.tillDate = LocalDateTime.now().plusDays(Json.toInt(period.get("days"), 0)).format(VirtualGiftsEndpoints.DATE);
        userGroups.put(user.id, ug);
        return Json.map("success", new ArrayList<Object>(Collections.singletonList(r.text("group_bought"))));
    }

    // --- helpers

    /** Gives the user a package with its services, not yet activated, as if it had been bought. */
    public UserPackage givePackage(Account user, String gid) {
        Map<String, Object> p = packages.get(gid);
        UserPackage up = new UserPackage();
        up.id = nextId++;
        up.userId = user.id;
        up.gid = gid;
        up.tillDate = LocalDateTime.now().plusDays(Json.toInt(p.get("available_days"), 0)).format(VirtualGiftsEndpoints.DATE);
        userPackages.add(up);
        for (Object s : Json.asList(p.get("services"))) {
            own(user, Json.str(s), up.id);
        }
        return up;
    }

    /** Gives the user a service of its own (packageId 0) or of a package, not yet activated, as if it had been bought. */
    public UserService own(Account user, String gid, int packageId) {
        UserService us = new UserService();
        us.id = nextId++;
        us.userId = user.id;
        us.gid = gid;
        us.packageId = packageId;
        us.dateCreated = LocalDateTime.now().format(VirtualGiftsEndpoints.DATE);
        userServices.add(us);
        return us;
    }

    /** Starts the service's period; activation in search makes the user active, highlight in search highlights the user. */
    private void activate(Account user, UserService us) {
        us.activated = true;
        Object days = Json.asMap(Json.asMap(services.get(us.gid).get("params")).get("period")).get("value");
        us.dateExpires = LocalDateTime.now().plusDays(Json.toInt(days, 0)).format(VirtualGiftsEndpoints.DATE);
        if ("user_activate_in_search".equals(us.gid)) {
            user.active = true;
        } else if ("highlight_in_search".equals(us.gid)) {
            user.highlightInSearch = true;
        }
    }

    /** The service map S the app reads (ids and numbers as strings; admin params with their values). */
    private Map<String, Object> service(Map<String, Object> s, String lang, Account user) {
        String gid = Json.str(s.get("gid"));
        boolean purchased = false;
        if (user != null) {
            for (UserService us : userServices(user.id)) {
                purchased = purchased || (us.gid.equals(gid) && us.packageId == 0 && us.activated);
            }
        }
        Map<String, Object> params = new LinkedHashMap<>();
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : Json.asMap(s.get("params")).entrySet()) {
            Map<String, Object> p = Json.asMap(e.getValue());
            params.put(e.getKey(), Json.map("gid", e.getKey(), "name", lang(p.get("name"), lang), "type", "int"));
            values.put(e.getKey(), Json.str(p.get("value")));
        }
        String id = String.valueOf(Json.toInt(s.get("id"), 0));
        return Json.map("id", id, "gid", gid, "name", lang(s.get("name"), lang), "description", lang(s.get("description"), lang),
                "price", Json.str(price(s)), "status", "1", "alert", "", "is_purchased", purchased ? "1" : "0",
                "type", Json.str(s.get("type")),
                "template", Json.map("id", id, "gid", gid, "name", lang(s.get("name"), lang), "alert_activate", "0",
                        "data_admin_array", params),
                "data_admin", values);
    }

    /** The package map P the app reads, with its services. */
    private Map<String, Object> pack(Map<String, Object> p, String lang, Account user) {
        List<Object> list = new ArrayList<>();
        for (Object gid : Json.asList(p.get("services"))) {
            list.add(service(services.get(Json.str(gid)), lang, user));
        }
        return Json.map("id", String.valueOf(Json.toInt(p.get("id"), 0)), "gid", Json.str(p.get("gid")),
                "name", lang(p.get("name"), lang), "price", Json.str(price(p)),
                "available_days", String.valueOf(Json.toInt(p.get("available_days"), 0)), "status", "1",
                "pay_type", String.valueOf(Json.toInt(p.get("pay_type"), 1)), "services_list", list);
    }

    /** The user service map U; is_active "true" while it waits for activation (the app then shows Activate). */
    private Map<String, Object> userService(UserService us, String lang) {
        Map<String, Object> s = services.get(us.gid);
        return Json.map("id", String.valueOf(us.id), "service_gid", us.gid, "name", lang(s.get("name"), lang),
                "description", lang(s.get("description"), lang), "date_created", us.dateCreated,
                "date_expires", us.dateExpires, "is_active", String.valueOf(!us.activated));
    }

    private static double price(Map<String, Object> m) {
        return ((Number) m.get("price")).doubleValue();
    }

    /** The text of a {langId: text} map in this language, else in English. */
    private static String lang(Object texts, String langId) {
        Map<String, Object> m = Json.asMap(texts);
        return Json.str(m.containsKey(langId) ? m.get(langId) : m.get("1"));
    }
}
