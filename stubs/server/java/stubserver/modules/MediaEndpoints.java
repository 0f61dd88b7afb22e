/* Stand-in for the dating site's API server: media endpoints (gallery list, upload, delete, rotate, crop, likes) and the avatar editing ones. */
package stubserver.modules;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import stubserver.Account;
import stubserver.Json;
import stubserver.Module;
import stubserver.Placeholder;
import stubserver.Request;
import stubserver.Response;
import stubserver.Router;
import stubserver.Store;
import stubserver.StubServer;
import stubserver.UploadedFile;

public class MediaEndpoints implements Module {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** Thumb names and the boxes (width, height) they are fitted into. */
    private static final String[] THUMBS = {"small", "middle", "big", "great", "hgreat", "vgreat", "grand"};
    private static final int[][] BOXES = {{60, 60}, {100, 100}, {200, 200}, {305, 305}, {480, 305}, {305, 480}, {960, 960}};
    /** Seed pictures and thumbs by path, size and colour. */
    private static final Map<String, Map<String, UploadedFile>> SEED_FILES = new ConcurrentHashMap<>();

    /** One media item of a user's gallery. */
    public static class Item {
        public int id;
        public int userId;
        /** gallery_image or gallery_audio */
        public String type;
        public String fname;
        public String description = "";
        public String permissions = "4";
        public String dateAdd;
        /** The file name under uploads/<type>/<userId>/. */
        public String file;
        public final Set<Integer> likedBy = new LinkedHashSet<>();

        public String path() {
            return "uploads/" + type + "/" + userId + "/" + file;
        }
    }

    private final StubServer server;
    private final Map<Integer, Item> media = new LinkedHashMap<>();
    private int nextId = 1;

    public MediaEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("media.json");
        server.store().addTexts(seed.get("l"));
        for (Object o : Json.asList(seed.get("media"))) {
            Map<String, Object> m = Json.asMap(o);
            Item item = new Item();
            item.id = Json.toInt(m.get("id"), 0);
            item.userId = Json.toInt(m.get("user_id"), 0);
            item.type = Json.str(m.get("upload_gid"));
            item.fname = Json.str(m.get("fname"));
            item.dateAdd = Json.str(m.get("date_add"));
            item.file = m.containsKey("file") ? Json.str(m.get("file")) : item.id + ".png";
            for (Object u : Json.asList(m.get("liked_by"))) {
                item.likedBy.add(Json.toInt(u, 0));
            }
            if ("gallery_image".equals(item.type)) {
                storeSeedImage(item.path(), Json.toInt(m.get("width"), 200), Json.toInt(m.get("height"), 200),
                        Integer.parseInt(Json.str(m.get("color")), 16));
            }
            media.put(item.id, item);
            nextId = Math.max(nextId, item.id + 1);
        }
    }

    @Override
    public void register(Router r) {
        r.on("media/get_list", this::getList);
        r.on("media/save_image", this::saveImage);
        r.on("media/delete_media", this::deleteMedia);
        r.on("media/getPhoto", this::getPhoto);
        r.prefix("media/rotate/", this::rotate);
        r.on("media/recrop", this::recrop);
        r.on("likes/like", this::like);
        r.on("users/load_avatar", this::loadAvatar);
        r.prefix("users/photoRotate/", this::rotateAvatar);
        r.on("users/recropAvatar", this::recropAvatar);
    }

    public Item item(int id) {
        return media.get(id);
    }

    /** A user's items, newest first. */
    public List<Item> items(int userId) {
        List<Item> list = new ArrayList<>();
        for (Item m : media.values()) {
            if (m.userId == userId) {
                list.add(m);
            }
        }
        list.sort((a, b) -> b.dateAdd.compareTo(a.dateAdd));
        return list;
    }

    /** The stored picture at a site path: an uploaded or edited file, else the placeholder that the server serves there. */
    public BufferedImage image(String path) throws IOException {
        UploadedFile f = server.store().file(path);
        return decode(f != null ? f.bytes : Placeholder.png(200, 200, path.hashCode() & 0xffffff));
    }

    /** media/get_list: the user's whole gallery on page 1 (media_count as a JSON number). */
    private Object getList(Request r) {
        Account viewer = r.user();
        List<Object> list = new ArrayList<>();
        List<Item> items = items(Json.toInt(r.param("user_id"), 0));
        if (Json.toInt(r.param("page"), 1) <= 1) {
            for (Item m : items) {
                list.add(itemData(m, viewer));
            }
        }
        return Json.data(Json.map("media_count", items.size(), "media", list));
    }

    /** media/save_image: a new photo of the user from the multipart file multiUpload. */
    private Object saveImage(Request r) throws IOException {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_media_login"));
        }
        UploadedFile upload = r.file("multiUpload");
        BufferedImage img = upload == null ? null : decode(upload.bytes);
        if (img == null) {
            return Json.errors(r.text("error_media_not_image"));
        }
        Item item = new Item();
        item.id = nextId++;
        item.userId = user.id;
        item.type = "gallery_image";
        item.fname = upload.name;
        item.file = item.id + ".png";
        item.description = Json.str(r.param("description"));
        item.permissions = String.valueOf(Json.toInt(r.param("permissions"), 4));
        item.dateAdd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        storeImage(item.path(), img);
        media.put(item.id, item);
        Map<String, Object> out = Json.data(Json.map("id", String.valueOf(item.id)));
        out.put("success", list(r.text("success_upload_photo")));
        return out;
    }

    /** media/delete_media: removes the caller's own item. */
    private Object deleteMedia(Request r) {
        Item m = own(r, Json.toInt(r.param("id"), 0));
        if (m == null) {
            return Json.errors(r.text(r.user() == null ? "error_media_login" : "error_media_not_found"));
        }
        media.remove(m.id);
        Map<String, Object> out = Json.data(Json.map("status", 1));
        out.put("success", list(r.text("success_delete_photo")));
        return out;
    }

    /** media/getPhoto: the caller's own item, as in the list; errors as a list of strings. */
    private Object getPhoto(Request r) {
        Item m = own(r, Json.toInt(r.param("id"), 0));
        if (m == null) {
            return Json.errors(r.text(r.user() == null ? "error_media_login" : "error_media_not_found"));
        }
        return Json.data(itemData(m, r.user()));
    }

    /** media/rotate/<id>/<degrees>: turns the stored photo (a positive angle turns it counter-clockwise). */
    private Object rotate(Request r) throws IOException {
        Item m = r.rest().size() == 2 ? own(r, Json.toInt(r.rest().get(0), 0)) : null;
        if (m == null || !"gallery_image".equals(m.type)) {
            return Response.json(400, Json.errors(r.text("error_media_not_found")));
        }
        int degrees = Json.toInt(r.rest().get(1), 1);
        if (degrees % 90 != 0) {
            return Response.json(400, Json.errors(r.text("error_media_angle")));
        }
        storeImage(m.path(), rotate(image(m.path()), degrees));
        return Json.data(Json.map("status", 1));
    }

    /** media/recrop: crops the stored photo to data[x1], data[y1], data[width], data[height] (moved inside the photo). */
    private Object recrop(Request r) throws IOException {
        Item m = own(r, Json.toInt(r.param("upload_id"), 0));
        if (m == null || !"gallery_image".equals(m.type)) {
            return Response.json(400, Json.errors(r.text("error_media_not_found")));
        }
        BufferedImage cropped = crop(image(m.path()), Json.toInt(r.param("data[x1]"), 0), Json.toInt(r.param("data[y1]"), 0),
                Json.toInt(r.param("data[width]"), 0), Json.toInt(r.param("data[height]"), 0));
        if (cropped == null) {
            return Response.json(400, Json.errors(r.text("error_media_crop")));
        }
        storeImage(m.path(), cropped);
        return Json.data(Json.map("status", 1));
    }

    /** likes/like: like_id "media<id>", action like or unlike. */
    private Object like(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_media_login"));
        }
        String likeId = Json.str(r.param("like_id"));
        Item m = likeId.startsWith("media") ? media.get(Json.toInt(likeId.substring(5), 0)) : null;
        if (m == null) {
            return Json.errors(r.text("error_media_not_found"));
        }
        if ("unlike".equals(r.param("action"))) {
            if (!m.likedBy.remove(user.id)) {
                return Json.errors(r.text("error_not_liked"));
            }
        } else if (!m.likedBy.add(user.id)) {
            return Json.errors(r.text("error_already_liked"));
        }
        return Json.data(Json.map("count", String.valueOf(m.likedBy.size())));
    }

    /** users/load_avatar: the URL of the caller's photo; errors as a list of strings. */
    private Object loadAvatar(Request r) {
        String path = avatarPath(r.user());
        if (path == null) {
            return Json.errors(r.text(r.user() == null ? "error_media_login" : "error_no_avatar"));
        }
        return Json.data(Json.map("image_url", server.store().url(path)));
    }

    /** users/photoRotate/<degrees>: turns the caller's photo (a positive angle turns it counter-clockwise). */
    private Object rotateAvatar(Request r) throws IOException {
        String path = avatarPath(r.user());
        if (path == null || r.rest().size() != 1) {
            return Response.json(400, Json.errors(r.text("error_no_avatar")));
        }
        int degrees = Json.toInt(r.rest().get(0), 1);
        if (degrees % 90 != 0) {
            return Response.json(400, Json.errors(r.text("error_media_angle")));
        }
        storeImage(path, rotate(image(path), degrees));
        return Json.data(Json.map("status", 1));
    }

    /** users/recropAvatar: crops the caller's photo to x1, y1, width, height (moved inside the photo). */
    private Object recropAvatar(Request r) throws IOException {
        String path = avatarPath(r.user());
        if (path == null) {
            return Response.json(400, Json.errors(r.text("error_no_avatar")));
        }
        BufferedImage cropped = crop(image(path), Json.toInt(r.param("x1"), 0), Json.toInt(r.param("y1"), 0),
                Json.toInt(r.param("width"), 0), Json.toInt(r.param("height"), 0));
        if (cropped == null) {
            return Response.json(400, Json.errors(r.text("error_media_crop")));
        }
        storeImage(path, cropped);
        return Json.data(Json.map("status", 1));
    }

    /** The item when it exists and belongs to the caller, else null. */
    private Item own(Request r, int id) {
        Item m = media.get(id);
        Account user = r.user();
        return m != null && user != null && m.userId == user.id ? m : null;
    }

    /** Site path of the user's photo (the approved one, else the one waiting), or null. */
    private static String avatarPath(Account user) {
        if (user == null) {
            return null;
        }
        String file = !user.logo.isEmpty() ? user.logo : user.logoModeration;
        return file.isEmpty() ? null : "uploads/user-logo/" + user.id + "/" + file;
    }

    private Map<String, Object> itemData(Item m, Account viewer) {
        Store s = server.store();
        String dir = m.path().substring(0, m.path().lastIndexOf('/') + 1);
        // Pictures have thumbs of their own name; other media get picture thumbs (served as placeholders).
        String thumbName = "gallery_image".equals(m.type) ? m.file : m.file.replaceAll("\\.[^.]*$", "") + ".png";
        Map<String, Object> thumbs = new LinkedHashMap<>();
        for (String size : THUMBS) {
            thumbs.put(size, s.url(dir + size + "-" + thumbName));
        }
        Map<String, Object> likes = Json.map("id", "media" + m.id, "count", String.valueOf(m.likedBy.size()),
                "has_mine", viewer != null && m.likedBy.contains(viewer.id));
        return Json.map("id", String.valueOf(m.id), "upload_gid", m.type, "fname", m.fname, "description", m.description,
                "permissions", m.permissions, "date_add", m.dateAdd, "is_adult", "0", "likes", likes,
                "media", Json.map("mediafile", Json.map("file_url", s.url(m.path()), "thumbs", thumbs)));
    }

    /** Stores a seed picture with its thumbs; the files are made once and then reused by every reset. */
    private void storeSeedImage(String path, int width, int height, int rgb) {
        String key = path + "@" + width + "x" + height + "#" + rgb;
        Map<String, UploadedFile> files = SEED_FILES.get(key);
        if (files == null) {
            files = imageFiles(path, decode(Placeholder.png(width, height, rgb)));
            SEED_FILES.put(key, files);
        }
        for (Map.Entry<String, UploadedFile> f : files.entrySet()) {
            server.store().putFile(f.getKey(), f.getValue());
        }
    }

    /** Stores the picture at the path and its thumbs at <dir>/<size>-<name>. */
    private void storeImage(String path, BufferedImage img) {
        for (Map.Entry<String, UploadedFile> f : imageFiles(path, img).entrySet()) {
            server.store().putFile(f.getKey(), f.getValue());
        }
    }

    private static Map<String, UploadedFile> imageFiles(String path, BufferedImage img) {
        Map<String, UploadedFile> files = new LinkedHashMap<>();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String dir = path.substring(0, path.length() - name.length());
        files.put(path, new UploadedFile(name, "image/png", encode(img)));
        for (int i = 0; i < THUMBS.length; i++) {
            files.put(dir + THUMBS[i] + "-" + name, new UploadedFile(name, "image/png", encode(fit(img, BOXES[i][0], BOXES[i][1]))));
        }
        return files;
    }

    /** Quarter turns; a positive angle turns counter-clockwise. */
    static BufferedImage rotate(BufferedImage img, int degrees) {
        int turns = ((-degrees / 90) % 4 + 4) % 4;
        for (int t = 0; t < turns; t++) {
            int w = img.getWidth();
            int h = img.getHeight();
            BufferedImage out = new BufferedImage(h, w, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    out.setRGB(h - 1 - y, x, img.getRGB(x, y));
                }
            }
            img = out;
        }
        return img;
    }

    /** The window of the given size, moved inside the picture and cut to it; null when empty. */
    static BufferedImage crop(BufferedImage img, int x, int y, int width, int height) {
        int w = Math.min(width, img.getWidth());
        int h = Math.min(height, img.getHeight());
        if (w <= 0 || h <= 0) {
            return null;
        }
        x = Math.max(0, Math.min(x, img.getWidth() - w));
        y = Math.max(0, Math.min(y, img.getHeight() - h));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.getGraphics().drawImage(img.getSubimage(x, y, w, h), 0, 0, null);
        return out;
    }

    /** Scaled down (never up) to fit the box, keeping the aspect ratio. */
    private static BufferedImage fit(BufferedImage img, int boxW, int boxH) {
        double scale = Math.min(1.0, Math.min((double) boxW / img.getWidth(), (double) boxH / img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        if (w == img.getWidth() && h == img.getHeight()) {
            return img;
        }
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** The decoded picture, or null when the bytes are not one. */
    public static BufferedImage decode(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] encode(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static List<Object> list(Object... values) {
        List<Object> l = new ArrayList<>();
        for (Object v : values) {
            l.add(v);
        }
        return l;
    }
}
