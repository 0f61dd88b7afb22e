/* Stand-in for the dating site's API server: in-memory HTTP server on 127.0.0.1 (API under /api/, files under /). */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubserver.modules.BillingEndpoints;
import stubserver.modules.BlacklistEndpoints;
import stubserver.modules.CoreEndpoints;
import stubserver.modules.CountriesEndpoints;
import stubserver.modules.FileUploadsEndpoints;
import stubserver.modules.FriendlistEndpoints;
import stubserver.modules.ImEndpoints;
import stubserver.modules.KissesEndpoints;
import stubserver.modules.LikeMeEndpoints;
import stubserver.modules.MediaEndpoints;
import stubserver.modules.MyGuestsEndpoints;
import stubserver.modules.NearestUsersEndpoints;
import stubserver.modules.PaymentsEndpoints;
import stubserver.modules.ProfilesEndpoints;
import stubserver.modules.SpamEndpoints;
import stubserver.modules.TicketsEndpoints;
import stubserver.modules.UsersConnectionsEndpoints;
import stubserver.modules.UsersEndpoints;
import stubserver.modules.VideochatEndpoints;
import stubserver.modules.VirtualGiftsEndpoints;

public class StubServer {
    private static StubServer instance;

    private final int port;
    private final HttpServer http;
    private final ExecutorService threads;
    private Store store;
    private Router router;
    private List<Module> modules;

    private StubServer(int port) throws IOException {
        this.port = port;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        threads = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(threads);
        reset();
        http.start();
    }

    /** Starts the server once (port from -Dstub.port, default 8089); later calls return the same one. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer(Integer.getInteger("stub.port", 8089));
            } catch (IOException e) {
                throw new IllegalStateException("stub server: " + e, e);
            }
        }
        return instance;
    }

    /** The running server (started if needed). */
    public static StubServer get() {
        return start();
    }

    /** Re-reads the seed data and re-creates every module: all state is cleared. */
    public synchronized void reset() {
        store = new Store(this);
        modules = new ArrayList<>(Arrays.<Module>asList(
                new CoreEndpoints(this),
                new UsersEndpoints(this),
                new ProfilesEndpoints(this),
                new CountriesEndpoints(this),
                new MediaEndpoints(this),
                new BlacklistEndpoints(this),
                new FriendlistEndpoints(this),
                new ImEndpoints(this),
                new LikeMeEndpoints(this),
                new KissesEndpoints(this),
                new VirtualGiftsEndpoints(this),
                new MyGuestsEndpoints(this),
                new SpamEndpoints(this),
                new NearestUsersEndpoints(this),
                new FileUploadsEndpoints(this),
                new TicketsEndpoints(this),
                new VideochatEndpoints(this),
                new UsersConnectionsEndpoints(this),
                new PaymentsEndpoints(this),
                new BillingEndpoints(this)));
        router = new Router();
        for (Module m : modules) {
            m.register(router);
        }
    }

    public synchronized Store store() {
        return store;
    }

    public synchronized List<Module> modules() {
        return modules;
    }

    /** The module object of a class, e.g. module(BlacklistEndpoints.class). */
    public synchronized <T> T module(Class<T> type) {
        for (Module m : modules) {
            if (type.isInstance(m)) {
                return type.cast(m);
            }
        }
        return null;
    }

    public void stop() {
        http.stop(0);
        threads.shutdown();
        synchronized (StubServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public String siteUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public String apiUrl() {
        return siteUrl() + "api/";
    }

    /** Seed file from the class path (/stubserver/<name>) parsed to a map; empty when absent. */
    public Map<String, Object> seed(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name)) {
            if (in == null) {
                return Json.asMap(null);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return Json.asMap(Json.parse(new String(out.toByteArray(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("seed " + name + ": " + e, e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Response resp;
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/")) {
                Request r = Request.read(this, trim(path.substring(5)), ex);
                synchronized (this) {
                    resp = api(r);
                }
            } else {
                synchronized (this) {
                    resp = file(trim(path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resp = Response.json(500, Json.errors(String.valueOf(e)));
        }
        if (Boolean.getBoolean("stub.log")) {
            System.err.println("stub-server " + resp.status + " " + path);
        }
        ex.getResponseHeaders().set("Content-Type", resp.contentType);
        // Each answer ends its connection, so the app's client never reuses a pooled one.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    private Response api(Request r) throws Exception {
        String token = r.token();
        if (!"get_token".equals(r.path()) && token != null && !token.isEmpty() && !store.knownToken(token)) {
            // An unknown token (e.g. after reset()) makes the app fetch a new one and resend.
            return Response.json(401, Json.errors(store.text(store.defaultLangId(), "error_token")));
        }
        Object out = router.dispatch(r);
        if (out == null) {
            return Response.json(404, Json.errors("Unknown API method: " + r.path()));
        }
        return out instanceof Response ? (Response) out : Response.json(200, out);
    }

    private Response file(String path) {
        UploadedFile f = store.file(path);
        if (f != null) {
            return Response.file(f);
        }
        if (path.startsWith("uploads/") && path.matches("(?i).*\\.(png|jpe?g|gif)")) {
            return new Response(200, "image/png", Placeholder.png(200, 200, path.hashCode() & 0xffffff));
        }
        return Response.json(404, Json.errors("Not found: " + path));
    }

    private static String trim(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
