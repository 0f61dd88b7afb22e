/* Stand-in for the dating site's API server: users_connections endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class UsersConnectionsEndpoints implements Module {
    private final StubServer server;

    public UsersConnectionsEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // users_connections: users_connections/* (social login)
    }
}
