/* Stand-in for the dating site's API server: im endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class ImEndpoints implements Module {
    private final StubServer server;

    public ImEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // im: im/* (contacts, chat messages)
    }
}
