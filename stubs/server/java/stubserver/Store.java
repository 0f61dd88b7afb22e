/* Stand-in for the dating site's API server: in-memory accounts, tokens, texts, languages, properties, modules and files. */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {
    private final String siteUrl;
    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    /** token → account; guest tokens map to null. */
    private final Map<String, Account> tokens = new LinkedHashMap<>();
    private final Map<String, String> guestLangs = new LinkedHashMap<>();
    private final List<Map<String, Object>> languages = new ArrayList<>();
    private final Map<String, Map<String, String>> texts = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> langProperties = new LinkedHashMap<>();
    private final Map<String, Object> properties;
    private final Map<String, Object> modules;
    private final Map<String, UploadedFile> files = new LinkedHashMap<>();
    private int nextId = 1;

    Store(StubServer server) {
        this.siteUrl = server.siteUrl();
        Map<String, Object> core = server.seed("core.json");
        properties = Json.asMap(core.get("properties"));
        modules = Json.asMap(core.get("modules"));
        for (Object o : Json.asList(core.get("languages"))) {
            Map<String, Object> lang = Json.asMap(o);
            String id = Json.str(lang.get("id"));
            languages.add(Json.map("id", id, "code", Json.str(lang.get("code")), "name", Json.str(lang.get("name")),
                    "is_default", Json.str(lang.get("is_default"))));
            Map<String, Object> file = server.seed("lang_" + lang.get("code") + ".json");
            Map<String, String> l = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : Json.asMap(file.get("l")).entrySet()) {
                l.put(e.getKey(), Json.str(e.getValue()));
            }
            texts.put(id, l);
            langProperties.put(id, Json.asMap(file.get("properties")));
        }
        for (Object o : Json.asList(core.get("users"))) {
            Account a = Account.fromSeed(Json.asMap(o));
            accounts.put(a.id, a);
            nextId = Math.max(nextId, a.id + 1);
        }
    }

    public List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    public Account byId(int id) {
        return accounts.get(id);
    }

    public Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    /** New account with the next id, balance 0, not yet active, in the default language. */
    public Account register(String email, String password, String nickname, String userType, String birthDate) {
        Account a = new Account();
        a.id = nextId++;
        a.email = email;
        a.password = password;
        a.nickname = nickname;
        a.userType = userType;
        a.lookingUserType = userType;
        a.birthDate = birthDate;
        a.langId = defaultLangId();
        accounts.put(a.id, a);
        return a;
    }

    /** New token for the account, or a guest token for null. */
    public String issueToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return token;
    }

    /** Signs a known token in to the account (null: back to a guest), as the site's confirm and log-out do. */
    public void setUser(String token, Account a) {
        if (knownToken(token)) {
            tokens.put(token, a);
        }
    }

    public boolean knownToken(String token) {
        return tokens.containsKey(token);
    }

    /** The account of a token; null for a guest, unknown or missing token. */
    public Account user(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Language id of a token: the account's language, else the guest's choice, else the default. */
    public String langOf(String token) {
        Account a = user(token);
        if (a != null) {
            return a.langId;
        }
        String id = token == null ? null : guestLangs.get(token);
        return id != null ? id : defaultLangId();
    }

    public void setLang(String token, String langId) {
        Account a = user(token);
        if (a != null) {
            a.langId = langId;
        } else if (token != null) {
            guestLangs.put(token, langId);
        }
    }

    public List<Map<String, Object>> languages() {
        return languages;
    }

    /** The language {id, code, name, is_default} by id, or null. */
    public Map<String, Object> language(String id) {
        for (Map<String, Object> l : languages) {
            if (l.get("id").equals(id)) {
                return l;
            }
        }
        return null;
    }

    public String defaultLangId() {
        for (Map<String, Object> l : languages) {
            if ("1".equals(l.get("is_default"))) {
                return (String) l.get("id");
            }
        }
        return (String) languages.get(0).get("id");
    }

    /** All texts of a language (the app's "l"). */
    public Map<String, String> texts(String langId) {
        Map<String, String> l = texts.get(langId);
        return l != null ? l : texts.get(defaultLangId());
    }

    /** Adds a module's texts, given as the seed files' "l": {"<language id>": {key: text}}. */
    public void addTexts(Object l) {
        for (Map.Entry<String, Object> lang : Json.asMap(l).entrySet()) {
            for (Map.Entry<String, Object> e : Json.asMap(lang.getValue()).entrySet()) {
                texts(lang.getKey()).put(e.getKey(), Json.str(e.getValue()));
            }
        }
    }

    /** One text; falls back to the default language, then to the key itself. */
    public String text(String langId, String key) {
        String t = texts(langId).get(key);
        if (t == null) {
            t = texts(defaultLangId()).get(key);
        }
        return t != null ? t : key;
    }

    /** Site properties with the language's overrides (top-level keys of "properties" in lang_<code>.json). */
    public Map<String, Object> properties(String langId) {
        Map<String, Object> p = new LinkedHashMap<>(properties);
        Map<String, Object> own = langProperties.get(langId);
        if (own != null) {
            p.putAll(own);
        }
        return p;
    }

    /** Label of a user type code from properties.<group>.option, or "". */
    public String userTypeLabel(String langId, String group, String code) {
        Object label = Json.asMap(Json.asMap(properties(langId).get(group)).get("option")).get(code);
        return label == null ? "" : String.valueOf(label);
    }

    /** Active modules {gid: gid}. */
    public Map<String, Object> modules() {
        return modules;
    }

    /** Absolute URL of a site path such as "uploads/x/y.png". */
    public String url(String path) {
        return siteUrl + path;
    }

    /** Stores a static file served at siteUrl + path (path without a leading "/"). */
    public void putFile(String path, UploadedFile f) {
        files.put(path, f);
    }

    public UploadedFile file(String path) {
        return files.get(path);
    }
}
