/* Stand-in for the dating site's API server: videochat endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class VideochatEndpoints implements Module {
    private final StubServer server;

    public VideochatEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // videochat: videochat/*
    }
}
