/* Stand-in for the dating site's API server: nearest_users endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class NearestUsersEndpoints implements Module {
    private final StubServer server;

    public NearestUsersEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // nearest_users: nearest_users/*
    }
}
