/* Stand-in for the dating site's API server: media endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class MediaEndpoints implements Module {
    private final StubServer server;

    public MediaEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // media: media/* (albums, photos, rotate, ...)
    }
}
