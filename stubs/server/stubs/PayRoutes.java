// Stand-in for the app's backend: the pay endpoints, registered on the in-memory server (see Backend):
// the payment server's pay calls (for the payments it made: icon orders here, song orders for MediaRoutes),
// bank cards and withdrawal, product orders, the channel icon store and its coupons, the icon museum, and
// sticker collections. No real money moves: WeChat Pay and Alipay never report a payment here, so an order
// or recharge paid that way stays unpaid; only the wallet (the balances ChatRoutes keeps, filled by red
// envelopes) can pay, and a withdrawal takes from it.
package stubs;

import static stubs.ChatRoutes.isEmpty;
import static stubs.ChatRoutes.longParam;
import static stubs.ChatRoutes.now;
import static stubs.ChatRoutes.set;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

public final class PayRoutes {

    static class Card {
        long id;
        long uid;
        long bankId;
        String number;
        String name;
        long createdAt;
    }

    static class Product {
        long id;
        long seller;
        String title;
        int price;
        int remaining;
        int sold;
    }

    static class Order {
        long id;
        long uid;
        Product product;
        long addressId;
        String status = "unpaid";
        long createdAt;
        long paidAt;
    }

    /** An icon of the store; price in yuan as the app shows it. */
    static class Icon {
        int id;
        int category;
        String name;
        String ename;
        float price;
        String color;
        long releasedAt;
    }

    /** A payment this server made for an order: who pays, how much (fen), and what paying it does. */
    static class Payment {
        long uid;
        long amount;
        Runnable onPaid;
        boolean paid;
    }

    /** A channel's icon bought: paid from the wallet, or got with a coupon. */
    static class IconOrder {
        long id;
        long paymentId;
        long uid;
        long channelId;
        Icon icon;
        boolean paid;
        long paidAt;
    }

    static class Sticker {
        long id;
        long author;
        String photo;
        String thumb;
        String audio;
        String text;
        long createdAt;
    }

    /** Banks a card can be bound to: {id, name}. */
    private static final Object[][] BANKS = {
            {1L, "中国工商银行"}, {2L, "中国建设银行"}, {3L, "中国农业银行"}, {4L, "中国银行"}, {5L, "招商银行"}};

    /** Icon categories of the store: {id, title, etitle}. */
    private static final Object[][] CATEGORIES = {{1, "动物", "Animals"}, {2, "天气", "Weather"}};

    /** Icons of the store: {id, category, name, ename, price, color}. */
    private static final Object[][] ICONS = {
            {101, 1, "猫", "Cat", 6f, "#F5A623"}, {102, 1, "鲸", "Whale", 12f, "#4A90E2"},
            {103, 1, "狐狸", "Fox", 18f, "#D0021B"}, {201, 2, "晴", "Sunny", 6f, "#F8E71C"},
            {202, 2, "雨", "Rain", 12f, "#50E3C2"}};

    private static PayRoutes sInstance;

    private final Backend b;
    final Map<Long, Card> cards = new LinkedHashMap<Long, Card>();
    final Map<Long, Product> products = new LinkedHashMap<Long, Product>();
    final Map<Long, Order> orders = new LinkedHashMap<Long, Order>();
    final Map<Integer, Icon> icons = new LinkedHashMap<Integer, Icon>();
    final Map<Long, IconOrder> iconOrders = new LinkedHashMap<Long, IconOrder>();
    final Map<Long, Payment> payments = new HashMap<Long, Payment>();
    /** coupon code -> the icon it gets */
    final Map<String, Integer> coupons = new HashMap<String, Integer>();
    final Map<Long, Sticker> stickers = new LinkedHashMap<Long, Sticker>();
    /** user -> the stickers the user collected, oldest first */
    final Map<Long, LinkedHashSet<Long>> collections = new HashMap<Long, LinkedHashSet<Long>>();
    private long nextId = 1;
    /** kept apart from the recharge ids ChatRoutes hands out from 1, as both are paid through pay.php */
    private long nextPaymentId = 100001;

    private PayRoutes(Backend b) {
        this.b = b;
        long released = now() - 400L * 24 * 3600;
        for (Object[] row : ICONS) {
            Icon icon = new Icon();
            icon.id = (Integer) row[0];
            icon.category = (Integer) row[1];
            icon.name = (String) row[2];
            icon.ename = (String) row[3];
            icon.price = (Float) row[4];
            icon.color = (String) row[5];
            icon.releasedAt = released;
            released += 40L * 24 * 3600;
            icons.put(icon.id, icon);
        }
    }

    static void install(Backend b) {
        sInstance = new PayRoutes(b);
        sInstance.routes();
    }

    /** Forgets all pay state (for Backend.reset); the store's icons stay. */
    static void reset() {
        PayRoutes r = sInstance;
        synchronized (r.b) {
            r.cards.clear();
            r.products.clear();
            r.orders.clear();
            r.iconOrders.clear();
            r.payments.clear();
            r.coupons.clear();
            r.stickers.clear();
            r.collections.clear();
        }
    }

    // ---- what the app has no screen for: made on the sellers' and the operators' side ----

    /** A payment of amount fen by u for an order another route file made; onPaid runs once it is paid. Returns its id. */
    static long newPayment(Backend.User u, long amount, Runnable onPaid) {
        PayRoutes r = sInstance;
        Payment p = new Payment();
        p.uid = u.id;
        p.amount = amount;
        p.onPaid = onPaid;
        r.payments.put(r.nextPaymentId, p);
        return r.nextPaymentId++;
    }

    /** The user's wallet holds fen, as red envelopes would have brought it. */
    public static void setBalance(Backend.User u, int fen) {
        synchronized (sInstance.b) {
            ChatRoutes.balances().put(u.id, fen);
        }
    }

    public static int balance(Backend.User u) {
        synchronized (sInstance.b) {
            return sInstance.balance(u.id);
        }
    }

    /** A product the seller put up for sale (in a product sense); price in fen. Returns its id. */
    public static long addProduct(Backend.User seller, String title, int price, int count) {
        PayRoutes r = sInstance;
        synchronized (r.b) {
            Product p = new Product();
            p.id = r.nextId++;
            p.seller = seller.id;
            p.title = title;
            p.price = price;
            p.remaining = count;
            r.products.put(p.id, p);
            return p.id;
        }
    }

    /** The status of the user's order of that product ("unpaid", "paid"), or null when there is none. */
    public static String orderStatus(Backend.User u, long productId) {
        synchronized (sInstance.b) {
            for (Order o : sInstance.orders.values()) {
                if (o.uid == u.id && o.product.id == productId) {
                    return o.status;
                }
            }
            return null;
        }
    }

    /** A coupon code handed out for an icon of the store. */
    public static void addCoupon(String code, int iconId) {
        synchronized (sInstance.b) {
            sInstance.coupons.put(code, iconId);
        }
    }

    /** The icon a channel wears from the store, or 0. */
    public static int channelIcon(long channelId) {
        synchronized (sInstance.b) {
            IconOrder worn = sInstance.worn(channelId);
            return worn == null ? 0 : worn.icon.id;
        }
    }

    /** A sticker the author made (in a chat or from a sense). Returns its id. */
    public static long addSticker(Backend.User author, String photo) {
        synchronized (sInstance.b) {
            return sInstance.createSticker(author.id, photo, photo, null, null).id;
        }
    }

    /** User u collects a sticker, as POST /sticker/collect does. */
    public static void collect(Backend.User u, long stickerId) {
        synchronized (sInstance.b) {
            set(sInstance.collections, u.id).add(stickerId);
        }
    }

    /** The ids of the stickers the user collected. */
    public static List<Long> collected(Backend.User u) {
        synchronized (sInstance.b) {
            return new ArrayList<Long>(set(sInstance.collections, u.id));
        }
    }

    private void routes() {
        // ---- 支付 ----
        b.on("POST", "/app/pay\\.php", (c, m) -> {
            Backend.User me = b.me(c);
            long paymentId = longParam(c, "payment_id");
            String method = c.param("method");
            Payment payment = payments.get(paymentId);
            if (payment == null) {
                // a payment this server has no price for (a recharge ChatRoutes made):
                // WeChat Pay and Alipay are asked for it, the wallet is not
                if ("same".equals(method)) {
                    throw new Backend.Fail(1, "这笔支付不能用零钱");
                }
                return payParams(method, paymentId, -1);
            }
            if (payment.uid != me.id) {
                throw new Backend.Fail(404, "没有这笔支付");
            }
            if (payment.paid) {
                throw new Backend.Fail(1, "已经支付过了");
            }
            if ("same".equals(method)) {
                pay(me, payment.amount);
                payment.paid = true;
                payment.onPaid.run();
                return new JsonObject();
            }
            return payParams(method, paymentId, payment.amount);
        });
        b.on("POST", "/order_pay", (c, m) -> {
            Backend.User me = b.me(c);
            Order order = orders.get(longParam(c, "id"));
            if (order == null || order.uid != me.id) {
                throw new Backend.Fail(404, "订单不存在");
            }
            if (!"unpaid".equals(order.status)) {
                throw new Backend.Fail(1, "订单已支付");
            }
            String method = c.param("method");
            if ("same".equals(method)) {
                if (order.product.remaining <= 0) {
                    throw new Backend.Fail(1, "已经卖完了");
                }
                pay(me, order.product.price);
                order.product.remaining--;
                order.product.sold++;
                order.status = "paid";
                order.paidAt = now();
                return new JsonObject();
            }
            return payParams(method, order.id, order.product.price);
        });

        // ---- 银行卡、提现 ----
        b.on("GET", "/app/bank\\.php", (c, m) -> {
            JsonArray banks = new JsonArray();
            for (Object[] row : BANKS) {
                banks.add(bankJson((Long) row[0]));
            }
            JsonObject o = new JsonObject();
            o.add("banks", banks);
            return o;
        });
        b.on("GET", "/app/card\\.php", (c, m) -> {
            Backend.User me = b.me(c);
            if (!"mycard".equals(c.param("action"))) {
                throw new Backend.Fail(1, "不支持的操作");
            }
            JsonArray list = new JsonArray();
            for (Card card : cards.values()) {
                if (card.uid == me.id) {
                    list.add(cardJson(card));
                }
            }
            JsonObject o = new JsonObject();
            o.add("cards", list);
            return o;
        });
        b.on("POST", "/app/card\\.php", (c, m) -> {
            Backend.User me = b.me(c);
            if ("bind".equals(c.param("action"))) {
                String name = c.param("id_name");
                String idNumber = String.valueOf(c.param("id_number"));
                String number = String.valueOf(c.param("bankcard_number")).replace(" ", "");
                if (isEmpty(name)) {
                    throw new Backend.Fail(1, "请填写持卡人姓名");
                }
                if (!idNumber.matches("\\d{15}|\\d{17}[\\dXx]")) {
                    throw new Backend.Fail(1, "身份证号不正确");
                }
                if (!number.matches("\\d{12,19}")) {
                    throw new Backend.Fail(1, "银行卡号不正确");
                }
                long bankId = longParam(c, "bank_id");
                if (bankJson(bankId) == null) {
                    throw new Backend.Fail(1, "不支持这家银行");
                }
                for (Card card : cards.values()) {
                    if (card.uid == me.id && card.number.equals(number)) {
                        throw new Backend.Fail(1, "这张卡已经绑定过了");
                    }
                }
                Card card = new Card();
                card.id = nextId++;
                card.uid = me.id;
                card.bankId = bankId;
                card.number = number;
                card.name = name;
                card.createdAt = now();
                cards.put(card.id, card);
                return cardJson(card);
            } else if ("delete".equals(c.param("action"))) {
                Card card = cards.get(longParam(c, "id"));
                if (card == null || card.uid != me.id) {
                    throw new Backend.Fail(404, "没有这张银行卡");
                }
                cards.remove(card.id);
                return new JsonObject();
            }
            throw new Backend.Fail(1, "不支持的操作");
        });
        b.on("POST", "/app/draw_cash\\.php", (c, m) -> {
            Backend.User me = b.me(c);
            Card card = cards.get(longParam(c, "card_id"));
            if (card == null || card.uid != me.id) {
                throw new Backend.Fail(1, "请先绑定银行卡");
            }
            long amount = longParam(c, "amount");
            if (amount <= 0) {
                throw new Backend.Fail(1, "提现金额必须大于0元");
            }
            // the money leaves the wallet for the card
            pay(me, amount);
            return new JsonObject();
        });

        // ---- 商品订单 ----
        b.on("GET", "/address_get_default", (c, m) -> {
            b.me(c);
            // addresses are made on the payment site's address page, which this server does not serve
            return JsonNull.INSTANCE;
        });
        b.on("GET", "/channels/(\\d+)/payment/methods", (c, m) -> {
            JsonArray methods = new JsonArray();
            methods.add("weixin");
            methods.add("alipay");
            methods.add("same");
            JsonObject payment = new JsonObject();
            payment.add("methods", methods);
            JsonObject channel = new JsonObject();
            channel.add("payment", payment);
            JsonObject o = new JsonObject();
            o.add("channel", channel);
            return o;
        });
        b.on("POST", "/order_create", (c, m) -> {
            Backend.User me = b.me(c);
            Product p = products.get(longParam(c, "product_id"));
            if (p == null) {
                throw new Backend.Fail(404, "商品不存在");
            }
            if (p.remaining <= 0) {
                throw new Backend.Fail(1, "已经卖完了");
            }
            Order o = new Order();
            o.id = nextId++;
            o.uid = me.id;
            o.product = p;
            o.addressId = c.param("address_id") == null ? 0 : longParam(c, "address_id");
            o.createdAt = now();
            orders.put(o.id, o);
            return orderJson(o);
        });
        b.on("GET", "/product_buyer_list", (c, m) -> {
            Product p = products.get(longParam(c, "id"));
            if (p == null) {
                throw new Backend.Fail(404, "商品不存在");
            }
            JsonArray users = new JsonArray();
            for (Order o : orders.values()) {
                if (o.product == p && "paid".equals(o.status) && b.users.get(o.uid) != null) {
                    users.add(b.userJson(b.users.get(o.uid), false));
                }
            }
            JsonObject o = new JsonObject();
            o.add("results", users);
            return o;
        });

        // ---- 频道图标 ----
        b.on("GET", "/store/icons/list", (c, m) -> {
            JsonArray categories = new JsonArray();
            for (Object[] row : CATEGORIES) {
                JsonArray list = new JsonArray();
                for (Icon icon : icons.values()) {
                    if (icon.category == (Integer) row[0]) {
                        list.add(iconJson(icon));
                    }
                }
                JsonObject o = new JsonObject();
                o.addProperty("category_id", (Integer) row[0]);
                o.addProperty("title", (String) row[1]);
                o.addProperty("etitle", (String) row[2]);
                o.add("list", list);
                categories.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("categories", categories);
            return o;
        });
        b.on("POST", "/channel/(\\d+)/product/(\\d+)/buy", (c, m) -> {
            Backend.User me = b.me(c);
            IconOrder order = iconOrder(me, m);
            order.paymentId = newPayment(me, Math.round(order.icon.price * 100), () -> {
                order.paid = true;
                order.paidAt = now();
            });
            iconOrders.put(order.id, order);
            JsonObject o = new JsonObject();
            o.addProperty("id", order.id);
            o.addProperty("order_id", order.id);
            o.addProperty("payment_id", order.paymentId);
            return o;
        });
        b.on("POST", "/channel/(\\d+)/product/(\\d+)/convert", (c, m) -> {
            Backend.User me = b.me(c);
            IconOrder order = iconOrder(me, m);
            Integer iconId = coupons.get(String.valueOf(c.param("code")).trim());
            if (iconId == null || iconId != order.icon.id) {
                throw new Backend.Fail(1, "兑换码无效");
            }
            coupons.remove(c.param("code").trim());
            order.paid = true;
            order.paidAt = now();
            iconOrders.put(order.id, order);
            return new JsonObject();
        });
        b.on("GET", "/channel/arts", (c, m) -> {
            // the museum: every icon of the store, newest first, with the channels that wear it
            List<Icon> list = new ArrayList<Icon>(icons.values());
            JsonArray results = new JsonArray();
            for (int i = list.size() - 1; i >= 0; i--) {
                Icon icon = list.get(i);
                JsonArray channels = new JsonArray();
                for (long channelId : wearers(icon)) {
                    JsonObject ch = new JsonObject();
                    ch.addProperty("id", channelId);
                    ch.addProperty("icon", iconUrl(icon));
                    channels.add(ch);
                }
                JsonObject o = new JsonObject();
                o.addProperty("title", icon.name);
                o.addProperty("en_title", icon.ename);
                o.addProperty("icon", iconUrl(icon));
                o.addProperty("color", icon.color);
                o.addProperty("start_dt", icon.releasedAt);
                o.add("channels", channels);
                results.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            return o;
        });

        // ---- 表情收藏 ----
        b.on("POST", "/sticker/create", (c, m) -> {
            Backend.User me = b.me(c);
            if (isEmpty(c.param("photo")) && isEmpty(c.param("thumb"))) {
                throw new Backend.Fail(1, "没有表情图片");
            }
            long author = isEmpty(c.param("author_id")) ? me.id : longParam(c, "author_id");
            Sticker s = createSticker(author, c.param("photo"), c.param("thumb"), c.param("audio"), c.param("text"));
            set(collections, me.id).add(s.id);
            return stickerJson(s);
        });
        b.on("POST", "/sticker/collect", (c, m) -> {
            Backend.User me = b.me(c);
            Sticker s = stickers.get(longParam(c, "sticker_id"));
            if (s == null) {
                throw new Backend.Fail(404, "表情不存在");
            }
            set(collections, me.id).add(s.id);
            return stickerJson(s);
        });
        b.on("POST", "/sticker/destroy", (c, m) -> {
            Backend.User me = b.me(c);
            set(collections, me.id).remove(longParam(c, "sticker_id"));
            return new JsonObject();
        });
        b.on("GET", "/user/(\\d+)/stickers", (c, m) -> {
            JsonArray results = new JsonArray();
            for (long id : set(collections, Long.parseLong(m.group(1)))) {
                results.add(stickerJson(stickers.get(id)));
            }
            JsonObject o = new JsonObject();
            o.addProperty("group_id", "0");
            o.add("results", results);
            return o;
        });
        b.on("GET", "/sticker/(\\d+)/collectors", (c, m) -> {
            long id = Long.parseLong(m.group(1));
            if (!stickers.containsKey(id)) {
                throw new Backend.Fail(404, "表情不存在");
            }
            JsonArray results = new JsonArray();
            for (Map.Entry<Long, LinkedHashSet<Long>> e : collections.entrySet()) {
                Backend.User u = b.users.get(e.getKey());
                if (u != null && e.getValue().contains(id)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("user_id", String.valueOf(u.id));
                    o.addProperty("avatar", u.avatar);
                    results.add(o);
                }
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            return o;
        });
    }

    // ---- 支付 ----

    private int balance(long uid) {
        Integer v = ChatRoutes.balances().get(uid);
        return v == null ? 0 : v;
    }

    /** Takes amount fen from the user's wallet, or refuses when it holds less. */
    private void pay(Backend.User u, long amount) {
        int balance = balance(u.id);
        if (balance < amount) {
            throw new Backend.Fail(1, "零钱余额不足");
        }
        ChatRoutes.balances().put(u.id, (int) (balance - amount));
    }

    /** What the app hands to WeChat Pay or Alipay for this payment; they never report it paid here. */
    private static JsonObject payParams(String method, long tradeNo, long amount) {
        JsonObject o = new JsonObject();
        String fee = amount < 0 ? "" : String.format("&total_fee=\"%d.%02d\"", amount / 100, amount % 100);
        if ("alipay".equals(method)) {
            // A real Alipay order string from a payment backend is signed and names the partner
            // and seller; this stub's string holds only the trade number, a fixed subject and,
            // when the price is known, total_fee, with no signature.
            o.addProperty("alipay", "out_trade_no=\"" + tradeNo + "\"&subject=\"NortaRix\"" + fee);
        } else if ("weixin".equals(method)) {
            // Unlike a real WeChat Pay app request, which carries the app id, the merchant id and
            // a signature, and whose prepay id WeChat issues, this stub sends only prepayid,
            // noncestr, timestamp and package, and makes the prepay id from "wx" plus the trade
            // number.
            JsonObject wx = new JsonObject();
            wx.addProperty("prepayid", "wx" + tradeNo);
            wx.addProperty("noncestr", Long.toHexString(tradeNo * 31 + now()));
            wx.addProperty("timestamp", String.valueOf(now()));
            wx.addProperty("package", "Sign=WXPay");
            o.add("weixin", wx);
        } else {
            throw new Backend.Fail(1, "不支持的支付方式");
        }
        return o;
    }

    // ---- 银行卡 ----

    private JsonObject bankJson(long id) {
        for (Object[] row : BANKS) {
            if ((Long) row[0] == id) {
                JsonObject o = new JsonObject();
                o.addProperty("bank_id", id);
                o.addProperty("name", (String) row[1]);
                o.addProperty("icon", b.picture("bank-" + id));
                return o;
            }
        }
        return null;
    }

    private JsonObject cardJson(Card card) {
        boolean first = true;
        for (Card other : cards.values()) {
            if (other.uid == card.uid) {
                first = other == card;
                break;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", card.id);
        o.addProperty("user_id", card.uid);
        o.addProperty("card_number", "**** **** **** " + card.number.substring(card.number.length() - 4));
        o.addProperty("bank_id", card.bankId);
        o.add("bank", bankJson(card.bankId));
        o.addProperty("card_name", card.name);
        o.addProperty("is_default", first ? 1 : 0);
        o.addProperty("verfied", 0);
        o.addProperty("created_at", card.createdAt);
        o.addProperty("update_at", card.createdAt);
        return o;
    }

    // ---- 商品订单 ----

    private static JsonObject orderJson(Order order) {
        JsonObject o = new JsonObject();
        o.addProperty("id", order.id);
        o.addProperty("user_id", order.uid);
        o.addProperty("product_id", order.product.id);
        o.addProperty("product_price", order.product.price);
        o.addProperty("product_title", order.product.title);
        o.addProperty("status", order.status);
        o.addProperty("client_paid", 0);
        o.addProperty("created_at", order.createdAt);
        o.addProperty("updated_at", Math.max(order.createdAt, order.paidAt));
        return o;
    }

    // ---- 频道图标 ----

    private String iconUrl(Icon icon) {
        return b.picture("icon-" + icon.id);
    }

    private JsonObject iconJson(Icon icon) {
        JsonObject o = new JsonObject();
        o.addProperty("id", icon.id);
        o.addProperty("name", icon.name);
        o.addProperty("ename", icon.ename);
        o.addProperty("category_id", icon.category);
        o.addProperty("is_count", 0);
        o.addProperty("price", icon.price);
        o.addProperty("icon_url", iconUrl(icon));
        o.addProperty("pnum", String.format("No.%03d", icon.id));
        return o;
    }

    /** A new order of the icon in the path for the channel in the path. */
    private IconOrder iconOrder(Backend.User me, Matcher m) {
        Icon icon = icons.get(Integer.parseInt(m.group(2)));
        if (icon == null) {
            throw new Backend.Fail(404, "图标不存在");
        }
        IconOrder order = new IconOrder();
        order.id = nextId++;
        order.uid = me.id;
        order.channelId = Long.parseLong(m.group(1));
        order.icon = icon;
        return order;
    }

    /** The channel's last icon got, or null. */
    private IconOrder worn(long channelId) {
        IconOrder worn = null;
        for (IconOrder o : iconOrders.values()) {
            if (o.paid && o.channelId == channelId && (worn == null || o.paidAt >= worn.paidAt)) {
                worn = o;
            }
        }
        return worn;
    }

    private List<Long> wearers(Icon icon) {
        LinkedHashSet<Long> channels = new LinkedHashSet<Long>();
        for (IconOrder o : iconOrders.values()) {
            IconOrder worn = worn(o.channelId);
            if (worn != null && worn.icon == icon) {
                channels.add(o.channelId);
            }
        }
        return new ArrayList<Long>(channels);
    }

    // ---- 表情 ----

    private Sticker createSticker(long author, String photo, String thumb, String audio, String text) {
        Sticker s = new Sticker();
        s.id = nextId++;
        s.author = author;
        s.photo = isEmpty(photo) ? thumb : photo;
        s.thumb = isEmpty(thumb) ? photo : thumb;
        s.audio = audio;
        s.text = text;
        s.createdAt = now();
        stickers.put(s.id, s);
        return s;
    }

    private static JsonObject stickerJson(Sticker s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(s.id));
        o.addProperty("group_id", "0");
        o.addProperty("thumb", s.thumb);
        o.addProperty("photo", s.photo);
        o.addProperty("author_id", s.author);
        o.addProperty("text", s.text);
        o.addProperty("audio", s.audio);
        return o;
    }
}
