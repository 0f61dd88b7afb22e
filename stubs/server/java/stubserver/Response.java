/* Stand-in for the dating site's API server: a raw HTTP answer (status, content type, bytes). */
package stubserver;

import java.nio.charset.StandardCharsets;

public class Response {
    public final int status;
    public final String contentType;
    public final byte[] body;

    public Response(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Response json(int status, Object body) {
        return new Response(status, "application/json; charset=utf-8", Json.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    public static Response file(UploadedFile f) {
        return new Response(200, f.contentType, f.bytes);
    }
}
