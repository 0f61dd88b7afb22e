/* Stand-in for the dating site's API server: one API call (form-urlencoded or multipart fields, files, token). */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Request {
    private final StubServer server;
    private final String path;
    private final Map<String, List<String>> params = new LinkedHashMap<>();
    private final Map<String, UploadedFile> files = new LinkedHashMap<>();
    private List<String> rest = Collections.emptyList();

    public Request(StubServer server, String path) {
        this.server = server;
        this.path = path;
    }

    static Request read(StubServer server, String path, HttpExchange ex) throws IOException {
        Request r = new Request(server, path);
        r.addQuery(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            r.addMultipart(body, boundary(type));
        } else {
            r.addQuery(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    /** The API path without "/api/", e.g. "mobile/init/2". */
    public String path() {
        return path;
    }

    /** Path segments after the matched prefix (empty for an exact route). */
    public List<String> rest() {
        return rest;
    }

    void setRest(List<String> rest) {
        this.rest = rest;
    }

    /** First value of a field by its flat name, e.g. "data[indicators][module]"; null when absent. */
    public String param(String flatName) {
        List<String> v = params.get(flatName);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private void add(String flatName, String value) {
        List<String> v = params.get(flatName);
        if (v == null) {
            v = new ArrayList<>();
            params.put(flatName, v);
        }
        v.add(value);
    }

    public UploadedFile file(String name) {
        return files.get(name);
    }

    public String token() {
        return param("token");
    }

    /** The logged-in account of the token; null for a guest token or no token. */
    public Account user() {
        return server.store().user(token());
    }

    /** Language id of the token. */
    public String lang() {
        return server.store().langOf(token());
    }

    /** Text of the caller's language. */
    public String text(String key) {
        return server.store().text(lang(), key);
    }

    /** Fields nested by their k[a][b] names; levels whose keys are all numbers (or "k[]") become lists. */
    public Map<String, Object> tree() {
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            List<String> keys = split(e.getKey());
            for (String value : e.getValue()) {
                put(root, keys, value);
            }
        }
        return Json.asMap(lists(root));
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, List<String> keys, String value) {
        Map<String, Object> m = root;
        for (int i = 0; i < keys.size(); i++) {
            String k = keys.get(i).isEmpty() ? String.valueOf(m.size()) : keys.get(i);
            if (i == keys.size() - 1) {
                m.put(k, value);
            } else {
                Object next = m.get(k);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    m.put(k, next);
                }
                m = (Map<String, Object>) next;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object lists(Object o) {
        if (!(o instanceof Map)) {
            return o;
        }
        Map<String, Object> m = (Map<String, Object>) o;
        boolean numeric = !m.isEmpty();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            e.setValue(lists(e.getValue()));
            numeric = numeric && e.getKey().matches("\\d+");
        }
        if (!numeric) {
            return m;
        }
        TreeMap<Integer, Object> sorted = new TreeMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            sorted.put(Integer.valueOf(e.getKey()), e.getValue());
        }
        return new ArrayList<>(sorted.values());
    }

    private static List<String> split(String name) {
        List<String> keys = new ArrayList<>();
        int b = name.indexOf('[');
        if (b < 0 || !name.endsWith("]")) {
            keys.add(name);
            return keys;
        }
        keys.add(name.substring(0, b));
        keys.addAll(Arrays.asList(name.substring(b + 1, name.length() - 1).split("\\]\\[", -1)));
        return keys;
    }

    private void addQuery(String query) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String boundary(String type) {
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) {
                return part.substring(9).replace("\"", "");
            }
        }
        return "";
    }

    private void addMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = headerValue(head, "name");
            String fileName = headerValue(head, "filename");
            String contentType = "application/octet-stream";
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    contentType = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    files.put(name, new UploadedFile(fileName, contentType, content));
                } else {
                    add(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerValue(String head, String key) {
        String marker = " " + key + "=\"";
        int i = head.indexOf(marker);
        if (i < 0) {
            marker = ";" + key + "=\"";
            i = head.indexOf(marker);
        }
        if (i < 0) {
            return null;
        }
        int s = i + marker.length();
        int e = head.indexOf('"', s);
        return e < 0 ? null : head.substring(s, e);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
