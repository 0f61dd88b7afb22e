/* Stand-in for the dating site's API server: like_me endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class LikeMeEndpoints implements Module {
    private final StubServer server;

    public LikeMeEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // like_me: like_me/*
    }
}
