/* Stand-in for the dating site's API server: friendlist endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class FriendlistEndpoints implements Module {
    private final StubServer server;

    public FriendlistEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // friendlist: friendlist/*
    }
}
