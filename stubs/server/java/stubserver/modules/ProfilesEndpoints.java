/* Stand-in for the dating site's API server: profiles endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class ProfilesEndpoints implements Module {
    private final StubServer server;

    public ProfilesEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // users profile view and edit: users/view, users/save, users/profile, users/checkAvailableUserActivation ...
    }
}
