/* Stand-in for the dating site's API server: countries endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class CountriesEndpoints implements Module {
    private final StubServer server;

    public CountriesEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // countries: countries/*
    }
}
