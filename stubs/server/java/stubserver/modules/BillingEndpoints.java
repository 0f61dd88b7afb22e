/* Stand-in for the dating site's API server: billing endpoints (to be filled). */
package stubserver.modules;

import stubserver.Module;
import stubserver.Router;
import stubserver.StubServer;

public class BillingEndpoints implements Module {
    private final StubServer server;

    public BillingEndpoints(StubServer server) {
        this.server = server;
    }

    @Override
    public void register(Router r) {
        // adding money: mobile/productList, mobile/verifyPurchase, payments/get_currencies, payments/send
    }
}
