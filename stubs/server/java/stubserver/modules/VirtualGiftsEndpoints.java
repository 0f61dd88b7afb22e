/* Stand-in for the dating site's API server: virtual_gifts endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class VirtualGiftsEndpoints implements Module {
    private final StubServer server;

    public VirtualGiftsEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // virtual_gifts: virtual_gifts/*
    }
}
