/* Stand-in for the dating site's API server: an uploaded or stored file (name, content type, bytes). */
package stubserver;

public class UploadedFile {
    public final String name;
    public final String contentType;
    public final byte[] bytes;

    public UploadedFile(String name, String contentType, byte[] bytes) {
        this.name = name;
        this.contentType = contentType;
        this.bytes = bytes;
    }
}
