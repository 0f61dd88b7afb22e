/* Stand-in for the dating site's API server: tickets endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class TicketsEndpoints implements Module {
    private final StubServer server;

    public TicketsEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // tickets: tickets/*
    }
}
