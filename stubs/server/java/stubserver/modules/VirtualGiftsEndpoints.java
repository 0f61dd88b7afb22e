/* Stand-in for the dating site's API server: virtual_gifts endpoints (the gift catalogue, sending a gift paid from the sender's balance, received gifts, approve or decline) and the newGifts indicator. */
package stubserver.modules;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Account;
import stubserver.Backend;
import stubserver.Json;
import stubserver.Module;
import stubserver.Request;
import stubserver.Router;
import stubserver.StubServer;

public class VirtualGiftsEndpoints implements Module, Backend {
    static final int PAGE_SIZE = 10;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A gift sent to a user; status "pending", "approved" or "declined". */
    public static class SentGift {
        public int id;
        public int giftId;
        public int senderId;
        public int receiverId;
        public String comment = "";
        public boolean isPrivate;
        public String status = "pending";
        public String date;
        /** Listed to the receiver once (then no longer counted as new). */
        public boolean seen;
    }

    private final StubServer server;
    /** Catalogue: gift id → {price (Number), currency}. */
    private final Map<Integer, Map<String, Object>> catalogue = new LinkedHashMap<>();
    private final List<SentGift> sent = new ArrayList<>();
    private int nextId = 1;

    public VirtualGiftsEndpoints(StubServer server) {
        this.server = server;
        Map<String, Object> seed = server.seed("virtual_gifts.json");
        for (Object o : Json.asList(seed.get("gifts"))) {
            Map<String, Object> g = Json.asMap(o);
            catalogue.put(Json.toInt(g.get("id"), 0), g);
        }
        server.store().addTexts(seed.get("l"));
    }

    @Override
    public void register(Router r) {
        r.prefix("virtual_gifts/getGifts/", this::getGifts);
        r.prefix("virtual_gifts/sendGiftPayment/", this::sendGiftPayment);
        r.prefix("virtual_gifts/getUserGifts/", this::getUserGifts);
        r.on("virtual_gifts/getUserGifts", this::getUserGifts);
        r.prefix("virtual_gifts/userGiftStatus/", this::userGiftStatus);
    }

    /** Gifts sent so far, oldest first. */
    public List<SentGift> sent() {
        return sent;
    }

    /** A sent gift, as if the sender had paid for it (for seeding a test). */
    public SentGift give(int senderId, int receiverId, int giftId, String comment) {
        SentGift g = new SentGift();
        g.id = nextId++;
        g.giftId = giftId;
        g.senderId = senderId;
        g.receiverId = receiverId;
        g.comment = comment;
        g.date = LocalDateTime.now().format(DATE);
        sent.add(g);
        return g;
    }

    @Override
    public void indicators(Account user, Map<String, Object> counts) {
        int n = 0;
        for (SentGift g : sent) {
            if (g.receiverId == user.id && !g.seen && "pending".equals(g.status)) {
                n++;
            }
        }
        counts.put("newGifts", n);
    }

    /** virtual_gifts/getGifts/<user>: the catalogue; no "gifts" when it is empty. */
    private Object getGifts(Request r) {
        List<Object> gifts = new ArrayList<>();
        for (Map.Entry<Integer, Map<String, Object>> e : catalogue.entrySet()) {
            gifts.add(Json.map("id", String.valueOf(e.getKey()), "price", price(e.getValue()),
                    "fk_currency_gid", Json.str(e.getValue().get("currency")),
                    "mediafile", Json.map("file_url", image(e.getKey()))));
        }
        return Json.data(gifts.isEmpty() ? Json.map() : Json.map("gifts", gifts));
    }

    /** virtual_gifts/sendGiftPayment/<user>/<gift> (comment, is_private): charges the price to the sender's balance. */
    private Object sendGiftPayment(Request r) {
        Account sender = r.user();
        if (sender == null) {
            return message(r.text("error_not_logged_in"), false);
        }
        Account receiver = r.rest().isEmpty() ? null : server.store().byId(Json.toInt(r.rest().get(0), 0));
        Map<String, Object> gift = r.rest().size() < 2 ? null : catalogue.get(Json.toInt(r.rest().get(1), 0));
        if (receiver == null || receiver.id == sender.id) {
            return message(r.text("error_gift_user"), false);
        }
        if (gift == null) {
            return message(r.text("error_gift_not_found"), false);
        }
        double price = ((Number) gift.get("price")).doubleValue();
        if (sender.balance < price) {
            return message(r.text("error_gift_not_enough_money"), false);
        }
        sender.balance -= price;
        SentGift g = give(sender.id, receiver.id, Json.toInt(gift.get("id"), 0), Json.str(r.param("comment")));
        g.isPrivate = "1".equals(r.param("is_private"));
        return message(r.text("gift_sent"), true);
    }

    /** virtual_gifts/getUserGifts/<page>: the user's received gifts (not declined), newest first. */
    private Object getUserGifts(Request r) {
        Account user = r.user();
        if (user == null) {
            return Json.errors(r.text("error_not_logged_in"));
        }
        List<SentGift> mine = new ArrayList<>();
        for (SentGift g : sent) {
            if (g.receiverId == user.id && !"declined".equals(g.status)) {
                mine.add(0, g);
            }
        }
        int page = r.rest().isEmpty() ? 1 : Math.max(1, Json.toInt(r.rest().get(0), 1));
        List<Object> list = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mine.size(), page * PAGE_SIZE); i++) {
            SentGift g = mine.get(i);
            g.seen = true;
            Account sender = server.store().byId(g.senderId);
            Map<String, Object> senderData = sender.data(server.store(), r.lang());
            Object logo = Json.asMap(Json.asMap(Json.asMap(senderData.get("media")).get("user_logo")).get("thumbs")).get("small");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", String.valueOf(g.id));
            m.put("fk_sender_id", String.valueOf(g.senderId));
            m.put("img_thumb", image(g.giftId));
            m.put("sender", Json.map("logo", logo, "name", sender.outputName()));
            m.put("receipt_date", g.date);
            m.put("comment", g.comment);
            m.put("status", g.status);
            list.add(m);
        }
        return Json.data(Json.map("count", mine.size(), "gifts", list));
    }

    /** virtual_gifts/userGiftStatus/<id>/approved|decline: the receiver's answer to a pending gift. */
    private Object userGiftStatus(Request r) {
        Account user = r.user();
        SentGift gift = null;
        for (SentGift g : sent) {
            if (user != null && g.receiverId == user.id && !r.rest().isEmpty() && String.valueOf(g.id).equals(r.rest().get(0))) {
                gift = g;
            }
        }
        String status = r.rest().size() < 2 ? "" : r.rest().get(1);
        if (gift == null || !"pending".equals(gift.status) || !("approved".equals(status) || "decline".equals(status))) {
            return message(r.text("error_gift_not_found"), false);
        }
        gift.status = "approved".equals(status) ? "approved" : "declined";
        return message(r.text("approved".equals(status) ? "gift_approved" : "gift_declined"), true);
    }

    /** {"message": text}, with "errors" as well on a refusal. */
    private static Map<String, Object> message(String text, boolean ok) {
        Map<String, Object> out = ok ? Json.map() : Json.errors(text);
        out.put("message", text);
        return out;
    }

    private static String price(Map<String, Object> gift) {
        return String.format(Locale.US, "%.2f", ((Number) gift.get("price")).doubleValue());
    }

    /** A placeholder picture the server serves for any uploads/ image. */
    private String image(int giftId) {
        return server.store().url("uploads/virtual-gifts/" + giftId + ".png");
    }
}
