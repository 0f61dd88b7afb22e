/* Stand-in for the dating site's API server: media endpoints (a user's gallery list). */
package stubserver.modules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.StubServer;

public class MediaEndpoints implements Module {
    private final StubServer server;
    /** Gallery items from the seed: {id, user_id, upload_gid, file, description, date_add}. */
    public final List<Map<String, Object>> media = new ArrayList<>();

    public MediaEndpoints(StubServer server) {
        this.server = server;
        for (Object o : Json.asList(server.seed("media.json").get("media"))) {
            media.add(Json.asMap(o));
        }
    }

    @Override
    public void register(Router r) {
        r.on("media/get_list", this::getList);
    }

    /** media/get_list (user_id): every item of the user's gallery, newest first; media_count as a string. */
    private Object getList(Request r) {
        int userId = Json.toInt(r.param("user_id"), 0);
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> m : media) {
            if (Json.toInt(m.get("user_id"), 0) == userId) {
                items.add(0, item(m));
            }
        }
        return Json.data(Json.map("media_count", String.valueOf(items.size()), "media", items));
    }

    /** An item as Media.load reads it: ids as strings, thumbs under media.mediafile. */
    private Map<String, Object> item(Map<String, Object> m) {
        String dir = "uploads/gallery/" + Json.str(m.get("user_id")) + "/";
        String file = Json.str(m.get("file"));
        Map<String, Object> thumbs = new LinkedHashMap<>();
        for (String size : new String[] {"small", "middle", "big", "great", "hgreat", "vgreat", "grand"}) {
            thumbs.put(size, server.store().url(dir + size + "-" + file));
        }
        return Json.map("id", Json.str(m.get("id")), "upload_gid", Json.str(m.get("upload_gid")), "fname", file,
                "description", Json.str(m.get("description")), "permissions", "4", "date_add", Json.str(m.get("date_add")),
                "is_adult", "0", "likes", Json.map("id", "media" + Json.str(m.get("id")), "count", 0, "has_mine", false),
                "media", Json.map("mediafile", Json.map("file_url", server.store().url(dir + file), "thumbs", thumbs)));
    }
}
