/* Stand-in for the dating site's API server: adding money (the store's products, verifying a store purchase and crediting it, currencies, recording a Tpay or Stripe payment). */
package stubserver.modules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.Account;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Response;
import stubserver.Router;
import stubserver.StubServer;

public class BillingEndpoints implements Module {
    /** A recorded payment; "pending" until the payment system confirms it, "approved" once credited. */
    public static class Payment {
        public int id;
        public int userId;
        public String system;
        public String type;
        public double amount;
        public String currency;
        public String status;
    }

    private final StubServer server;
    /** Store products {sku, name, amount}. */
    private final List<Object> products;
    /** Currencies {id, gid, abbr, name, template, is_default}. */
    private final List<Object> currencies;
    private final List<Payment> payments = new ArrayList<>();
    /** Store purchase tokens already credited (each counts once). */
    private final Set<String> usedTokens = new HashSet<>();

    public BillingEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("billing.json");
        products = Json.asList(seed.get("products"));
        currencies = Json.asList(seed.get("currencies"));
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.on("mobile/productList", this::productList);
        r.on("mobile/verifyPurchase", this::verifyPurchase);
        r.on("payments/get_currencies", this::getCurrencies);
        r.on("payments/send", this::send);
    }

    public List<Payment> payments() {
        return payments;
    }

    /** mobile/productList: {"data": [{name, sku}]} */
    private Object productList(Request r) {
        List<Object> list = new ArrayList<>();
        for (Object o : products) {
            Map<String, Object> p = Json.asMap(o);
            list.add(Json.map("name", Json.str(p.get("name")), "sku", Json.str(p.get("sku"))));
        }
        return Json.data(list);
    }

    /** mobile/verifyPurchase (packageName, productId, purchaseToken): credits the product's amount once per token. */
    private Object verifyPurchase(Request r) {
        Account me = r.user();
        if (me == null) {
            return Response.json(403, Json.errors(r.text("error_payment_login")));
        }
        Map<String, Object> product = null;
        for (Object o : products) {
            if (Json.str(Json.asMap(o).get("sku")).equals(r.param("productId"))) {
                product = Json.asMap(o);
            }
        }
        String token = r.param("purchaseToken");
        if (product == null || token == null || token.isEmpty() || usedTokens.contains(token)) {
            return Response.json(400, Json.errors(r.text("error_purchase_not_verified")));
        }
        usedTokens.add(token);
        double amount = ((Number) product.get("amount")).doubleValue();
        me.balance += amount;
        record(me, "google", "account", amount, "USD", "approved");
        return Json.data(Json.map("message", r.text("text_purchase_verified")));
    }

    /** payments/get_currencies: {"currencies": [...]} */
    private Object getCurrencies(Request r) {
        return Json.map("currencies", currencies);
    }

    /**
     * payments/send (system_gid, payment_type_gid, amount, currency_gid, payment_data[...]): records the
     * payment. A Stripe payment carries a card token and is credited at once; a Tpay one waits for Tpay.
     */
    private Object send(Request r) {
        Account me = r.user();
        if (me == null) {
            return Json.errors(r.text("error_payment_login"));
        }
        String system = r.param("system_gid");
        if (!"stripe".equals(system) && !"tpay".equals(system)) {
            return Json.errors(r.text("error_payment_system"));
        }
        double amount;
        try {
            amount = Double.parseDouble(r.param("amount"));
        } catch (NumberFormatException | NullPointerException e) {
            amount = 0;
        }
        if (amount <= 0) {
            return Json.errors(r.text("error_payment_amount"));
        }
        String currency = r.param("currency_gid");
        boolean known = false;
        for (Object o : currencies) {
            known |= Json.str(Json.asMap(o).get("gid")).equals(currency);
        }
        if (!known) {
            return Json.errors(r.text("error_payment_currency"));
        }
        Payment p;
        String message;
        if ("stripe".equals(system)) {
            String token = r.param("payment_data[token]");
            if (token == null || token.isEmpty()) {
                return Json.errors(r.text("error_payment_card"));
            }
            me.balance += amount;
            p = record(me, system, r.param("payment_type_gid"), amount, currency, "approved");
            message = r.text("text_funds_added");
        } else {
            p = record(me, system, r.param("payment_type_gid"), amount, currency, "pending");
            message = r.text("text_payment_added");
        }
        Map<String, Object> out = Json.map("payment", Json.map("id", String.valueOf(p.id), "status", p.status,
                "payment_data", Json.map("id_payment", String.valueOf(p.id))));
        List<Object> success = new ArrayList<>();
        success.add(message);
        out.put("success", success);
        return out;
    }

    private Payment record(Account user, String system, String type, double amount, String currency, String status) {
        Payment p = new Payment();
        p.id = payments.size() + 1;
        p.userId = user.id;
        p.system = system;
        p.type = type;
        p.amount = amount;
        p.currency = currency;
        p.status = status;
        payments.add(p);
        return p;
    }
}
