/* Stand-in for the dating site's API server: kisses endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class KissesEndpoints implements Module {
    private final StubServer server;

    public KissesEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // kisses: kisses/*
    }
}
