// Stand-in for the app's backend: the share endpoints, registered on the in-memory server (see Backend):
// share links (each link to share gets a short link of its own, per target), the share reports the
// app sends after a share, and the stickers a user collected for chat (created from a post or a chat
// sticker, collected by id, removed).
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class ShareRoutes {

    /** Short link code -> the link it stands for. */
    private static final Map<String, String> links = new LinkedHashMap<String, String>();
    /** Share reports (POST /share/data) as sent, oldest first. */
    private static final List<Map<String, String>> shares = new ArrayList<Map<String, String>>();
    /** Every sticker known by id. */
    private static final Map<String, JsonObject> stickers = new LinkedHashMap<String, JsonObject>();
    /** Each user's collected sticker ids, in collecting order. */
    private static final Map<Long, List<String>> collected = new LinkedHashMap<Long, List<String>>();
    private static long nextSticker = 1;

    private ShareRoutes() {
    }

    /** Forgets all share state (for Backend.reset). */
    public static synchronized void reset() {
        links.clear();
        shares.clear();
        stickers.clear();
        collected.clear();
    }

    /** The share reports a user sent, oldest first. */
    public static synchronized List<Map<String, String>> sharesOf(long uid) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> s : shares) {
            if (String.valueOf(uid).equals(s.get("uid"))) {
                out.add(s);
            }
        }
        return out;
    }

    /** A sticker made by user author (as a post's picture would make it); its id. */
    public static synchronized String addSticker(long author, String photo, String thumb) {
        JsonObject s = new JsonObject();
        String id = String.valueOf(nextSticker++);
        s.addProperty("id", id);
        s.addProperty("group_id", "0");
        s.addProperty("photo", photo);
        s.addProperty("thumb", thumb);
        s.addProperty("author_id", String.valueOf(author));
        s.addProperty("bubble_size", "120_120");
        stickers.put(id, s);
        return id;
    }

    /** The sticker ids user uid has collected. */
    public static synchronized List<String> collectedBy(long uid) {
        List<String> ids = collected.get(uid);
        return ids == null ? new ArrayList<String>() : new ArrayList<String>(ids);
    }

    public static synchronized void collect(long uid, String stickerId) {
        if (!stickers.containsKey(stickerId)) {
            throw new Backend.Fail(1, "表情不存在");
        }
        List<String> ids = collected.get(uid);
        if (ids == null) {
            ids = new ArrayList<String>();
            collected.put(uid, ids);
        }
        if (!ids.contains(stickerId)) {
            ids.add(stickerId);
        }
    }

    static void install(Backend b) {
        b.on("POST", "/activity/share-link", (c, m) -> {
            String link = c.param("link");
            if (link == null || link.isEmpty()) {
                throw new Backend.Fail(1, "没有链接");
            }
            String code;
            synchronized (ShareRoutes.class) {
                code = Integer.toString(links.size() + 1, 36) + (c.param("type") == null ? "" : "-" + c.param("type"));
                links.put(code, link);
            }
            JsonObject o = new JsonObject();
            o.addProperty("link", b.url() + "/s/" + code);
            return o;
        });
        b.on("POST", "/share/data", (c, m) -> {
            Map<String, String> report = new LinkedHashMap<String, String>(c.params);
            if (report.get("uid") == null) {
                throw new Backend.Fail(1, "缺少 uid");
            }
            synchronized (ShareRoutes.class) {
                shares.add(report);
            }
            return new JsonObject();
        });

        b.on("GET", "/user/(\\d+)/stickers", (c, m) -> {
            JsonArray results = new JsonArray();
            synchronized (ShareRoutes.class) {
                for (String id : collectedBy(Long.parseLong(m.group(1)))) {
                    results.add(stickers.get(id));
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("group_id", "0");
            o.add("results", results);
            return o;
        });
        b.on("POST", "/sticker/create", (c, m) -> {
            Backend.User me = b.me(c);
            if (c.param("photo") == null || c.param("photo").isEmpty()) {
                throw new Backend.Fail(1, "没有图片");
            }
            String thumb = c.param("thumb") == null || c.param("thumb").isEmpty() ? c.param("photo") : c.param("thumb");
            String id = addSticker(me.id, c.param("photo"), thumb);
            collect(me.id, id);
            return new JsonObject();
        });
        b.on("POST", "/sticker/collect", (c, m) -> {
            collect(b.me(c).id, c.param("sticker_id"));
            return new JsonObject();
        });
        b.on("POST", "/sticker/destroy", (c, m) -> {
            Backend.User me = b.me(c);
            synchronized (ShareRoutes.class) {
                List<String> ids = collected.get(me.id);
                if (ids == null || !ids.remove(c.param("sticker_id"))) {
                    throw new Backend.Fail(1, "没有收藏这个表情");
                }
            }
            return new JsonObject();
        });
    }
}
