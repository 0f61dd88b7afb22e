/* Stand-in for the dating site's API server: payments endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class PaymentsEndpoints implements Module {
    private final StubServer server;

    public PaymentsEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // payments: users_payments, services, packages, access_permissions, payments, mobile/productList etc.
    }
}
