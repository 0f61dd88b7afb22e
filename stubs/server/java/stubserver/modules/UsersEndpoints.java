/* Stand-in for the dating site's API server: users endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class UsersEndpoints implements Module {
    private final StubServer server;

    public UsersEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // users: users/* (registration, view, search, save, settings, logout, ...)
    }
}
