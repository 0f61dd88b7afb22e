/* Stand-in for the dating site's API server: my_guests endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class MyGuestsEndpoints implements Module {
    private final StubServer server;

    public MyGuestsEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // my_guests: my_guests/*
    }
}
