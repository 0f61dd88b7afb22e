/* Stand-in for the dating site's API server: spam endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class SpamEndpoints implements Module {
    private final StubServer server;

    public SpamEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // spam: spam/*
    }
}
