// Stand-in for the app's backend: the profile endpoints, registered on the in-memory server (see Backend):
// name and avatar, binding a phone or WeChat, push and privacy settings, reports on users, the push token,
// and the app's side services (analytics events, server time, the uploaded address book).
// State, per user, for the tests: ProfileRoutes.informConfig(uid), allowDownload(uid), reports,
// events, addressBook(uid), pushToken(uid); clockOffset moves the server's clock. reset() forgets it all.
package stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ProfileRoutes {

    private static Backend b;
    private static final Random random = new Random();

    private static final Map<Long, JsonObject> informConfigs = new HashMap<Long, JsonObject>();
    private static final Map<Long, Integer> allowDownloads = new HashMap<Long, Integer>();
    private static final Map<Long, String> pushTokens = new HashMap<Long, String>();
    private static final Map<Long, JsonElement> addressBooks = new HashMap<Long, JsonElement>();
    /** {reporter, user_id, mode, reason, src} each, oldest first */
    public static final List<JsonObject> reports = new ArrayList<JsonObject>();
    /** {type, name, scalar, value} each, oldest first */
    public static final List<JsonObject> events = new ArrayList<JsonObject>();
    /** How far the server's clock is ahead of this machine's, in ms. */
    public static long clockOffset = 0;

    private ProfileRoutes() {
    }

    public static synchronized void reset() {
        informConfigs.clear();
        allowDownloads.clear();
        pushTokens.clear();
        addressBooks.clear();
        reports.clear();
        events.clear();
        clockOffset = 0;
    }

    public static synchronized JsonObject informConfig(long uid) {
        return informConfigs.get(uid);
    }

    public static synchronized int allowDownload(long uid) {
        Integer v = allowDownloads.get(uid);
        return v == null ? 1 : v;
    }

    public static synchronized String pushToken(long uid) {
        return pushTokens.get(uid);
    }

    public static synchronized JsonElement addressBook(long uid) {
        return addressBooks.get(uid);
    }

    static void install(Backend backend) {
        b = backend;

        // ---- 手机 ----
        b.on("POST", "/mobile/get/voice/auth/code", (c, m) -> {
            String mobile = c.param("mobile");
            if (isEmpty(mobile)) throw new Backend.Fail(1, "请输入手机号");
            b.authCodes.put(mobile, String.format("%04d", random.nextInt(10000)));
            return new JsonObject();
        });
        b.on("POST", "/mobile/bind", (c, m) -> {
            Backend.User me = b.me(c);
            if (!isEmpty(me.mobile)) throw new Backend.Fail(1, "已经绑定了手机");
            return bindMobile(me, c);
        });
        b.on("POST", "/mobile/bind/change", (c, m) -> {
            Backend.User me = b.me(c);
            if (me.password == null || !me.password.equals(c.param("password"))) throw new Backend.Fail(1, "密码错误");
            return bindMobile(me, c);
        });
        b.on("POST", "/mobile/unbind", (c, m) -> {
            Backend.User me = b.me(c);
            String mobile = c.param("mobile");
            // the app may send the number without its zone ("13800000000" for "+86-13800000000")
            if (isEmpty(me.mobile) || isEmpty(mobile) || !(me.mobile.equals(mobile) || me.mobile.endsWith("-" + mobile))) {
                throw new Backend.Fail(1, "没有绑定这个手机");
            }
            checkCode(mobile, c.param("code"));
            me.mobile = null;
            b.authCodes.remove(mobile);
            return new JsonObject();
        });

        // ---- 微信 ----
        b.on("POST", "/wechat/bind", (c, m) -> {
            Backend.User me = b.me(c);
            String code = c.param("code");
            if (isEmpty(code)) throw new Backend.Fail(1, "微信授权失败");
            // the WeChat account the code stands for, as in /wechat/auth
            String key = Backend.wechatKey(code);
            for (Backend.User u : b.users.values()) {
                if (u != me && key.equals(u.wechatKey)) throw new Backend.Fail(1, "这个微信已经绑定了别的账号");
            }
            me.wechatKey = key;
            me.wechatNickname = "微信用户" + me.id;
            JsonObject o = new JsonObject();
            o.add("user", b.userJson(me, false));
            return o;
        });
        b.on("POST", "/wechat/unbind", (c, m) -> {
            Backend.User me = b.me(c);
            if (me.wechatKey == null) throw new Backend.Fail(1, "还没有绑定微信");
            me.wechatKey = null;
            me.wechatNickname = null;
            return new JsonObject();
        });

        // ---- 推送和隐私 ----
        b.on("POST", "/user/(\\d+)/inform", (c, m) -> {
            Backend.User me = b.me(c);
            if (me.id != Long.parseLong(m.group(1))) throw new Backend.Fail(1, "只能修改自己的设置");
            JsonElement config = parse(c.param("inform_config"));
            if (config == null || !config.isJsonObject()) throw new Backend.Fail(1, "参数错误: inform_config");
            synchronized (ProfileRoutes.class) {
                informConfigs.put(me.id, config.getAsJsonObject());
            }
            return new JsonObject();
        });
        b.on("GET", "/user/(\\d+)/download/allow", (c, m) -> {
            b.me(c);
            long uid = Long.parseLong(m.group(1));
            if (!b.users.containsKey(uid)) throw new Backend.Fail(404, "用户不存在");
            JsonObject o = new JsonObject();
            o.addProperty("is_download", allowDownload(uid));
            return o;
        });
        b.on("POST", "/user/set/download", (c, m) -> {
            Backend.User me = b.me(c);
            String value = c.param("is_download");
            if (!"0".equals(value) && !"1".equals(value)) throw new Backend.Fail(1, "参数错误: is_download");
            synchronized (ProfileRoutes.class) {
                allowDownloads.put(me.id, Integer.parseInt(value));
            }
            return new JsonObject();
        });
        b.on("POST", "/user/token/repair", (c, m) -> {
            Backend.User me = b.me(c);
            synchronized (ProfileRoutes.class) {
                pushTokens.put(me.id, c.param("push_token"));
            }
            return new JsonObject();
        });

        // ---- 举报用户 ----
        b.on("POST", "/indict/user/(\\d+)", (c, m) -> {
            Backend.User me = b.me(c);
            long uid = Long.parseLong(m.group(1));
            if (!b.users.containsKey(uid)) throw new Backend.Fail(404, "用户不存在");
            if (isEmpty(c.param("reason"))) throw new Backend.Fail(1, "请给一个理由");
            JsonObject r = new JsonObject();
            r.addProperty("reporter", me.id);
            r.addProperty("user_id", uid);
            r.addProperty("mode", c.param("mode"));
            r.addProperty("reason", c.param("reason"));
            r.addProperty("src", c.param("src"));
            synchronized (ProfileRoutes.class) {
                reports.add(r);
            }
            return new JsonObject();
        });

        // ---- 统计、服务器时间、通讯录 ----
        b.on("POST", "/event", (c, m) -> {
            if (isEmpty(c.param("type")) || isEmpty(c.param("name"))) throw new Backend.Fail(1, "参数错误");
            JsonObject e = new JsonObject();
            for (String k : new String[]{"type", "name", "scalar", "value"}) {
                e.addProperty(k, c.param(k));
            }
            synchronized (ProfileRoutes.class) {
                events.add(e);
            }
            return new JsonObject();
        });
        b.on("POST", "/serverinfo", (c, m) -> {
            JsonObject o = new JsonObject();
            o.addProperty("time", System.currentTimeMillis() + clockOffset);
            return o;
        });
        b.on("POST", "/addressbook/upload", (c, m) -> {
            Backend.User me = b.me(c);
            JsonElement contacts = parse(c.param("contacts"));
            if (contacts == null || !contacts.isJsonArray()) throw new Backend.Fail(1, "参数错误: contacts");
            synchronized (ProfileRoutes.class) {
                addressBooks.put(me.id, contacts);
            }
            return new JsonObject();
        });
    }

    private static JsonObject bindMobile(Backend.User me, Backend.Call c) {
        String mobile = c.param("mobile");
        if (isEmpty(mobile)) throw new Backend.Fail(1, "请输入手机号");
        checkCode(mobile, c.param("code"));
        for (Backend.User u : b.users.values()) {
            if (u != me && mobile.equals(u.mobile)) throw new Backend.Fail(1, "这个手机号已经绑定了别的账号");
        }
        me.mobile = mobile;
        b.authCodes.remove(mobile);
        return new JsonObject();
    }

    private static void checkCode(String mobile, String code) {
        String sent = b.authCodes.get(mobile);
        if (sent == null || !sent.equals(code == null ? null : code.trim())) throw new Backend.Fail(1, "验证码错误");
    }

    private static JsonElement parse(String json) {
        try {
            return json == null ? null : new JsonParser().parse(json);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
