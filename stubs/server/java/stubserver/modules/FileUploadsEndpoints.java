/* Stand-in for the dating site's API server: file_uploads endpoints (allowed formats, sending a file to a user, incoming and outgoing files; files are served under uploads/file-uploads/). */
package stubserver.modules;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Account;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.Store;
import stubserver.StubServer;
import stubserver.UploadedFile;

public class FileUploadsEndpoints implements Module {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final StubServer server;
    private final List<String> formats = new ArrayList<>();
    /** Sent files, oldest first. */
    private final List<Upload> uploads = new ArrayList<>();
    /** Files on one page of getUploads. */
    public int pageSize = 10;

    /** One file sent from sender to user, served at path. */
    public static class Upload {
        public int senderId;
        public int userId;
        public String fileName;
        public String path;
        public String dateCreated;
    }

    public FileUploadsEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("file_uploads.json");
        for (Object f : Json.asList(seed.get("file_formats"))) {
            formats.add(Json.str(f));
        }
        for (Object o : Json.asList(seed.get("uploads"))) {
            Map<String, Object> u = Json.asMap(o);
            Object content = u.get("content");
            add(Json.toInt(u.get("sender_id"), 0), Json.toInt(u.get("user_id"), 0), Json.str(u.get("file_name")),
                    content == null ? null : Json.str(content).getBytes(StandardCharsets.UTF_8), "application/octet-stream",
                    Json.str(u.get("date_created")));
        }
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("file_uploads/getConfig", this::getConfig);
        r.on("file_uploads/upload", this::upload);
        r.on("file_uploads/getUploads", this::getUploads);
    }

    public List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    private Object getConfig(Request r) {
        return Json.data(Json.map("file_formats", new ArrayList<>(formats)));
    }

    /** user_id + multipart "file": stores the file for that user; data.message tells the result. */
    private Object upload(Request r) {
        Account sender = r.user();
        Account receiver = server.store().byId(Json.toInt(r.param("user_id"), 0));
        UploadedFile file = r.file("file");
        String error = null;
        if (sender == null || receiver == null) {
            error = "error_file_user";
        } else if (file == null || file.bytes.length == 0) {
            error = "error_file_empty";
        } else if (!formats.contains(extension(file.name))) {
            error = "error_not_allowed_format";
        }
        if (error != null) {
            return Json.data(Json.map("message", r.text(error)));
        }
        add(sender.id, receiver.id, file.name, file.bytes, file.contentType, LocalDateTime.now().format(DATE));
        return Json.data(Json.map("message", r.text("text_file_uploaded")));
    }

    /** The caller's incoming files, or outgoing ones with outgoing=true; newest first, pageSize a page (page, from 1), with the other user's name and logo; count is the total. */
    private Object getUploads(Request r) {
        Account me = r.user();
        if (me == null) {
            return Json.data(new ArrayList<>());
        }
        boolean outgoing = "true".equals(r.param("outgoing"));
        Store s = server.store();
        int skip = (Math.max(Json.toInt(r.param("page"), 1), 1) - 1) * pageSize;
        List<Object> out = new ArrayList<>();
        int count = 0;
        for (int i = uploads.size() - 1; i >= 0; i--) {
            Upload u = uploads.get(i);
            if ((outgoing ? u.senderId : u.userId) != me.id) {
                continue;
            }
            Account other = s.byId(outgoing ? u.userId : u.senderId);
            if (other == null) {
                continue;
            }
            count++;
            if (skip-- > 0 || out.size() == pageSize) {
                continue;
            }
            Map<String, Object> logo = Json.asMap(Json.asMap(other.data(s, r.lang()).get("media")).get("user_logo"));
            if (logo.isEmpty()) {
                logo = Json.map("thumbs", Json.map("middle", s.url("uploads/default/middle-default-user-logo.png")));
            }
            Map<String, Object> m = Json.map("file_name", u.fileName, "file_url", s.url(u.path), "timestamp", u.dateCreated,
                    "name", other.outputName(), "user_logo", logo);
            m.put(outgoing ? "user_id" : "sender_id", String.valueOf(other.id));
            out.add(m);
        }
        Map<String, Object> reply = Json.data(out);
        reply.put("count", count);
        return reply;
    }

    /** Records an upload; bytes null leaves the path to the server's placeholder pictures. */
    private void add(int senderId, int userId, String fileName, byte[] bytes, String contentType, String date) {
        Upload u = new Upload();
        u.senderId = senderId;
        u.userId = userId;
        u.fileName = fileName;
        u.path = "uploads/file-uploads/" + (uploads.size() + 1) + "/" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        u.dateCreated = date;
        uploads.add(u);
        if (bytes != null) {
            server.store().putFile(u.path, new UploadedFile(fileName, contentType, bytes));
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
    }
}
