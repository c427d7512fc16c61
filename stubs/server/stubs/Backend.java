// Stand-in for the app's backend servers (API, chat API, payment, radio, search, analytics hosts):
// a small in-memory HTTP server on 127.0.0.1 for the start example and the tests. Every answer is
// computed from the requests it got, in the app's envelope {code, detail, data}. Every file URL it names
// serves a file: an uploaded one, or (avatars, channel icons, …) a small plain picture made here.
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Backend {

    /** One request as the server saw it. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String token;
        /** The address the request came from. */
        public String remote;

        Call(String method, String path, Map<String, String> params, String token) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.token = token;
        }

        public String param(String name) {
            return params.get(name);
        }

        /** The request body as sent (a JSON body is not parsed into params). */
        public String body = "";
        /** The request body's bytes. */
        public byte[] raw = new byte[0];
        public String contentType;
    }

    /** An answer sent as it is, without the envelope (the chat server's and the search host's legacy replies). */
    public static class Whole {
        final JsonElement json;

        public Whole(JsonElement json) {
            this.json = json;
        }
    }

    /** An error answer: code != 0 with a detail text. */
    public static class Fail extends RuntimeException {
        final int code;
        final int status;

        public Fail(int code, String detail) {
            this(200, code, detail);
        }

        public Fail(int status, int code, String detail) {
            super(detail);
            this.status = status;
            this.code = code;
        }
    }

    public interface Handler {
        /** Returns the "data" of the envelope. */
        Object handle(Call call, Matcher path);
    }

    public static class User {
        public long id;
        public String username;
        public String mobile;
        public String email;
        public String password;
        public String avatar;
        public String token;
        public String timezone;
        /** The WeChat account the user signed in with (null: none). */
        public String wechatKey;
        public String wechatNickname;
    }

    private static Backend sInstance;

    private final HttpServer server;
    private final List<Object[]> routes = new ArrayList<Object[]>();
    private final Gson gson = new Gson();
    private final Random random = new Random();

    /** Every request, oldest first. */
    public final List<Call> calls = new CopyOnWriteArrayList<Call>();

    // ---- state ----
    public int supportVersion = 0;
    public int latestVersion = 0;
    public final List<Integer> enabledLocalActions = new ArrayList<Integer>();
    public final Map<Long, User> users = new LinkedHashMap<Long, User>();
    public final Map<String, String> authCodes = new HashMap<String, String>();
    /** Uploaded files by key. */
    public final Map<String, byte[]> files = new HashMap<String, byte[]>();
    /** Keys of the pictures this server named (picture(key)): the placeholder answers there until a file is uploaded. */
    private final Set<String> pictures = ConcurrentHashMap.newKeySet();
    private static final byte[] PLACEHOLDER = placeholder();
    /** Remote actions ("actions" of the envelope) waiting for the app: the next POST answer carries the first. */
    public final List<JsonObject> actions = new ArrayList<JsonObject>();
    private long nextUserId = 1000;

    /** The one server of this JVM; the app's "nortarix.backend" setting points at it. */
    public static synchronized Backend get() {
        if (sInstance == null) {
            try {
                sInstance = new Backend();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("nortarix.backend", sInstance.url());
        }
        return sInstance;
    }

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        routes();
        ChatRoutes.install(this);
        ChannelRoutes.install(this);
        ProfileRoutes.install(this);
        SenseRoutes.install(this);
        PayRoutes.install(this);
        MediaRoutes.install(this);
        ShareRoutes.install(this);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The URL of the picture key (an avatar, a channel icon, …): a plain placeholder until a file is stored under key. */
    public String picture(String key) {
        pictures.add(key);
        return url() + "/files/" + key;
    }

    /** A small light grey PNG. */
    private static byte[] placeholder() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, 0xDDDDDD);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Forgets all state, for a fresh install in the next test. */
    public synchronized void reset() {
        supportVersion = 0;
        latestVersion = 0;
        enabledLocalActions.clear();
        users.clear();
        authCodes.clear();
        files.clear();
        pictures.clear();
        actions.clear();
        calls.clear();
        ChatRoutes.reset();
        ChannelRoutes.reset();
        SenseRoutes.reset();
        ProfileRoutes.reset();
        PayRoutes.reset();
        MediaRoutes.reset();
        ShareRoutes.reset();
    }

    public void on(String method, String pathRegex, Handler handler) {
        routes.add(new Object[]{method, Pattern.compile(pathRegex), handler});
    }

    /** The user whose token the request carries, or a 403 as the app expects for a lost session. */
    public User me(Call call) {
        for (User u : users.values()) {
            if (u.token != null && u.token.equals(call.token)) {
                return u;
            }
        }
        throw new Fail(403, 403, "请重新登录");
    }

    public synchronized User addUser(String username, String mobile, String email, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.username = username;
        u.mobile = mobile;
        u.email = email;
        u.password = password;
        u.avatar = picture("avatar-" + u.id);
        u.token = UUID.randomUUID().toString().replace("-", "");
        users.put(u.id, u);
        return u;
    }

    public JsonObject userJson(User u, boolean withToken) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("avatar", u.avatar);
        o.addProperty("mobile", u.mobile);
        o.addProperty("email", u.email);
        o.addProperty("is_staff", 0);
        JsonObject meta = new JsonObject();
        meta.addProperty("password_set", u.password != null);
        o.add("meta", meta);
        if (u.wechatKey != null) {
            JsonObject wechat = new JsonObject();
            wechat.addProperty("key", u.wechatKey);
            wechat.addProperty("avatar", u.avatar);
            wechat.addProperty("nickname", u.wechatNickname);
            JsonObject third = new JsonObject();
            third.add("wechat", wechat);
            o.add("third_party_accounts", third);
        }
        if (withToken) {
            o.addProperty("token", u.token);
        }
        return o;
    }

    private JsonObject userResult(User u) {
        JsonObject o = new JsonObject();
        o.add("user", userJson(u, true));
        return o;
    }

    private void routes() {
        on("GET", "/config", (c, m) -> {
            JsonObject o = new JsonObject();
            o.addProperty("version", 1);
            JsonArray reg = new JsonArray();
            reg.add("mobile");
            reg.add("email");
            o.add("reg_order", reg);
            JsonObject android = new JsonObject();
            android.addProperty("support_version", supportVersion);
            android.addProperty("latest_version", Math.max(latestVersion, supportVersion));
            android.addProperty("latest_message", "新版本 " + Math.max(latestVersion, supportVersion));
            android.addProperty("latest_url", url() + "/download/latest.apk");
            o.add("android_2", android);
            return o;
        });
        on("POST", "/activity/local-action-status", (c, m) -> {
            JsonArray enabled = new JsonArray();
            JsonArray disabled = new JsonArray();
            String ids = c.param("ids");
            if (ids != null) {
                for (String id : ids.split(",")) {
                    if (id.trim().isEmpty()) continue;
                    int i = Integer.parseInt(id.trim());
                    (enabledLocalActions.contains(i) ? enabled : disabled).add(i);
                }
            }
            JsonObject o = new JsonObject();
            o.add("enabled_ids", enabled);
            o.add("disabled_ids", disabled);
            return o;
        });
        on("GET", "/ip.php", (c, m) -> {
            JsonObject o = new JsonObject();
            o.addProperty("ip", c.remote);
            return o;
        });
        on("POST", "/mobile/get/auth/code", (c, m) -> {
            String mobile = c.param("mobile");
            if (mobile == null || mobile.isEmpty()) throw new Fail(1, "请输入手机号");
            if ("findpassword".equals(c.param("action")) && userByMobile(mobile) == null) throw new Fail(1, "该手机号还没有注册");
            String code = String.format("%04d", random.nextInt(10000));
            authCodes.put(mobile, code);
            JsonObject o = new JsonObject();
            o.addProperty("hint", "验证码已发送");
            return o;
        });
        on("POST", "/user/create", (c, m) -> {
            String mobile = c.param("mobile");
            String email = c.param("email");
            if (mobile != null) {
                String code = authCodes.get(mobile);
                if (code == null || !code.equals(c.param("code"))) throw new Fail(1, "验证码错误");
            }
            for (User u : users.values()) {
                if ((mobile != null && mobile.equals(u.mobile)) || (email != null && email.equals(u.email))) {
                    throw new Fail(1, "该账号已注册");
                }
            }
            User u = addUser(c.param("username"), mobile, email, c.param("password"));
            if (c.param("src") != null && files.containsKey(c.param("src"))) {
                u.avatar = url() + "/files/" + c.param("src");
            }
            return userResult(u);
        });
        on("POST", "/user/login", (c, m) -> {
            for (User u : users.values()) {
                boolean same = (c.param("mobile") != null && c.param("mobile").equals(u.mobile))
                        || (c.param("email") != null && c.param("email").equals(u.email));
                if (same && u.password != null && u.password.equals(c.param("password"))) {
                    return userResult(u);
                }
            }
            throw new Fail(1, "账号或密码错误");
        });
        on("POST", "/user/logout", (c, m) -> {
            // the session ends: its token no longer opens anything
            me(c).token = UUID.randomUUID().toString().replace("-", "");
            return new JsonObject();
        });
        on("POST", "/wechat/auth", (c, m) -> {
            // the WeChat account the code stands for; its first sign-in makes a new user
            String key = wechatKey(c.param("code"));
            User u = null;
            for (User each : users.values()) {
                if (key.equals(each.wechatKey)) u = each;
            }
            boolean isNew = u == null;
            if (isNew) {
                u = addUser(null, null, null, null);
                u.wechatKey = key;
                u.wechatNickname = "微信用户" + u.id;
                u.username = u.wechatNickname;
            }
            JsonObject user = userJson(u, false);
            user.addProperty("avatar_url", u.avatar);
            user.addProperty("auth_token", u.token);
            user.addProperty("new_user", isNew);
            JsonObject o = new JsonObject();
            o.add("user", user);
            return o;
        });
        on("POST", "/user/set_username", (c, m) -> {
            String name = c.param("username");
            if (name == null || name.trim().isEmpty()) throw new Fail(1, "名字不能为空");
            me(c).username = name.trim();
            return new JsonObject();
        });
        on("POST", "/user/set_avatar", (c, m) -> {
            String src = c.param("src");
            if (src == null || !files.containsKey(src)) throw new Fail(1, "头像不存在");
            me(c).avatar = url() + "/files/" + src;
            return new JsonObject();
        });
        on("POST", "/user/set_password", (c, m) -> {
            User u = me(c);
            if (u.password != null && !u.password.equals(c.param("old_password"))) throw new Fail(1, "原密码错误");
            u.password = c.param("password");
            return new JsonObject();
        });
        on("POST", "/find/password/by/mobile", (c, m) -> {
            String mobile = c.param("mobile");
            String code = authCodes.get(mobile);
            if (code == null || !code.equals(c.param("code"))) throw new Fail(1, "验证码错误");
            User u = userByMobile(mobile);
            if (u == null) throw new Fail(1, "该手机号还没有注册");
            u.password = c.param("password");
            authCodes.remove(mobile);
            return new JsonObject();
        });
        on("POST", "/find/password", (c, m) -> {
            String email = c.param("email");
            for (User u : users.values()) {
                if (email != null && email.equals(u.email)) {
                    // the reset mail goes to the address; the password changes when its link is followed
                    return new JsonObject();
                }
            }
            throw new Fail(1, "该邮箱还没有注册");
        });
        on("GET", "/user/(\\d+)/profile", (c, m) -> {
            User u = users.get(Long.parseLong(m.group(1)));
            if (u == null) throw new Fail(404, "用户不存在");
            JsonObject o = new JsonObject();
            o.add("user", userJson(u, false));
            ChannelRoutes.addCounts(o.getAsJsonObject("user"), u.id);
            JsonObject config = ProfileRoutes.informConfig(u.id);
            if (config != null) {
                o.get("user").getAsJsonObject().add("config", config);
            }
            o.addProperty("status", "");
            return o;
        });
        on("POST", "/v2/", (c, m) -> {
            // multipart upload of one "photo", "audio" or "video" part: kept in memory under a new key
            String key = UUID.randomUUID().toString().replace("-", "");
            files.put(key, filePart(c));
            JsonObject o = new JsonObject();
            o.addProperty("key", key);
            o.addProperty("url", url() + "/files/" + key);
            // the drafts read key and url at the top, the HTTP API under data
            JsonObject whole = o.deepCopy();
            whole.addProperty("code", 0);
            whole.add("data", o);
            return new Whole(whole);
        });
        on("POST", "/user/set_timezone", (c, m) -> {
            me(c).timezone = c.param("timezone");
            return new JsonObject();
        });
    }

    /** The WeChat account an authorization code stands for: WeChat's code carries its openid ("<openid>.<nonce>"). */
    static String wechatKey(String code) {
        if (code == null || code.indexOf('.') <= 0) throw new Fail(1, "微信授权失败");
        return "wx-" + code.substring(0, code.indexOf('.'));
    }

    private User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile != null && mobile.equals(u.mobile)) return u;
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (method.equals("GET") && path.startsWith("/files/")) {
            byte[] file = files.get(path.substring(7));
            if (file == null && pictures.contains(path.substring(7))) file = PLACEHOLDER;
            ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? 0 : file.length);
            if (file != null) {
                ex.getResponseBody().write(file);
            }
            ex.close();
            return;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Token ") ? auth.substring(6) : null;
        Call call = new Call(method, path, params, token);
        call.body = new String(body, StandardCharsets.UTF_8);
        call.raw = body;
        call.contentType = type;
        call.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        calls.add(call);

        int status = 200;
        JsonObject env = new JsonObject();
        JsonElement whole = null;
        Handler handler = null;
        Matcher matcher = null;
        for (Object[] r : routes) {
            Matcher mm = ((Pattern) r[1]).matcher(path);
            if (r[0].equals(method) && mm.matches()) {
                handler = (Handler) r[2];
                matcher = mm;
                break;
            }
        }
        if (handler == null) {
            status = 404;
            env.addProperty("code", 404);
            env.addProperty("detail", "没有这个接口: " + method + " " + path);
        } else {
            try {
                Object data;
                synchronized (this) {
                    data = handler.handle(call, matcher);
                }
                if (data instanceof Whole) {
                    whole = ((Whole) data).json;
                } else {
                    env.addProperty("code", 0);
                    env.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
                    synchronized (this) {
                        if (method.equals("POST") && !actions.isEmpty()) {
                            env.add("actions", actions.remove(0));
                        }
                    }
                }
            } catch (Fail f) {
                status = f.status;
                env.addProperty("code", f.code);
                env.addProperty("detail", f.getMessage());
            }
        }
        byte[] out = (whole != null ? whole : env).toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** The content of the multipart body's "photo", "audio" or "video" part (the file; a photo may come with "crop_info"). */
    static byte[] filePart(Call c) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(c.contentType == null ? "" : c.contentType);
        if (!bm.find()) throw new Fail(400, 400, "没有文件");
        String raw = new String(c.raw, StandardCharsets.ISO_8859_1);
        String delim = "--" + bm.group(1);
        for (int start = raw.indexOf(delim); start >= 0; start = raw.indexOf("\r\n" + delim, start + delim.length())) {
            int head = raw.indexOf("\r\n\r\n", start);
            int end = head < 0 ? -1 : raw.indexOf("\r\n" + delim, head + 4);
            if (end < 0) break;
            Matcher name = Pattern.compile("\\bname=\"(photo|audio|video)\"").matcher(raw.substring(start, head));
            if (name.find()) return raw.substring(head + 4, end).getBytes(StandardCharsets.ISO_8859_1);
        }
        throw new Fail(400, 400, "没有文件");
    }

    private static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
            into.put(k, v);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        return bo.toByteArray();
    }
}
