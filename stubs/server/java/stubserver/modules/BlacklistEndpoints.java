/* Stand-in for the dating site's API server: blacklist endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class BlacklistEndpoints implements Module {
    private final StubServer server;

    public BlacklistEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // blacklist: blacklist/*
    }
}
