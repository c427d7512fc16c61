// Stand-in for the app's backend: the channel endpoints, registered on the in-memory server (see Backend):
// channels and their senses (the store both this file and SenseRoutes use), subscriptions, discovery,
// themes, search, the latest-updated list, per-user channel settings (alarm), punches and the morning card.
//
// The store, for SenseRoutes and the tests (all answers are computed from it):
//   ChannelRoutes.channel(id)            the stored channel JSON (as GET /channel/{id}/detail shows it, without
//                                        the caller's "permissions"), mutable; null if none
//   ChannelRoutes.channels()             every channel, oldest first
//   ChannelRoutes.senses(channelId)      the channel's senses, newest first (mutable list); null if no channel
//   ChannelRoutes.sense(senseId)         a sense of any channel, or null
//   ChannelRoutes.addChannel(owner, name, cate, description)   a new channel (owner subscribes to it)
//   ChannelRoutes.addSense(channelId, user, txt, photo)         a new sense at the top of the channel
//   ChannelRoutes.brief(channel)         {id,name,icon,cate,config,is_private,description,author,user_id}
//   ChannelRoutes.isBooked(uid, cid), book(uid, cid), cancel(uid, cid)
//   ChannelRoutes.reset()                forgets everything (for Backend.reset)
// A sense is a JSON object: {id (String), txt, photo, created_at (String, seconds), user, channel: brief,
// replies, views, likes, is_liked, destroyed, recent_replies:[], media:{}}; SenseRoutes adds what it needs.
package stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class ChannelRoutes {

    private static Backend sBackend;
    private static final Map<Long, JsonObject> sChannels = new LinkedHashMap<Long, JsonObject>();
    private static final Map<Long, List<JsonObject>> sSenses = new HashMap<Long, List<JsonObject>>();
    /** user id -> the channels he subscribed, in order */
    private static final Map<Long, LinkedHashSet<Long>> sBooked = new HashMap<Long, LinkedHashSet<Long>>();
    private static long sNextChannelId = 100;
    private static long sNextSenseId = 5000;

    private ChannelRoutes() {
    }

    public static synchronized void reset() {
        sChannels.clear();
        sSenses.clear();
        sBooked.clear();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- the store ----

    public static synchronized JsonObject channel(long id) {
        return sChannels.get(id);
    }

    public static synchronized Collection<JsonObject> channels() {
        return new ArrayList<JsonObject>(sChannels.values());
    }

    public static synchronized List<JsonObject> senses(long channelId) {
        return sSenses.get(channelId);
    }

    public static synchronized JsonObject sense(long senseId) {
        String id = String.valueOf(senseId);
        for (List<JsonObject> list : sSenses.values()) {
            for (JsonObject s : list) {
                if (id.equals(s.get("id").getAsString())) {
                    return s;
                }
            }
        }
        return null;
    }

    /** A new channel of owner, who subscribes to it; returns the stored channel. */
    public static synchronized JsonObject addChannel(Backend.User owner, String name, int cate, String description) {
        long id = sNextChannelId++;
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("name", name);
        c.addProperty("icon", sBackend.url() + "/files/channel-" + id);
        c.addProperty("description", description == null ? "" : description);
        c.addProperty("author", owner.username);
        c.addProperty("cate", cate);
        c.addProperty("is_active", 1);
        c.addProperty("is_private", 0);
        c.addProperty("times", 0);
        c.addProperty("book_times", 0);
        c.addProperty("created_at", now());
        c.addProperty("updated_at", now());
        c.addProperty("link", "");
        c.add("user", sBackend.userJson(owner, false));
        c.add("refs", new JsonArray());
        c.add("extinfo", new JsonObject());
        c.add("config", new JsonObject());
        sChannels.put(id, c);
        sSenses.put(id, new ArrayList<JsonObject>());
        book(owner.id, id);
        return c;
    }

    /** A new sense of user at the top of the channel; returns the stored sense. */
    public static synchronized JsonObject addSense(long channelId, Backend.User user, String txt, String photo) {
        JsonObject c = sChannels.get(channelId);
        if (c == null) throw new Backend.Fail(404, "频道不存在");
        JsonObject s = new JsonObject();
        s.addProperty("id", String.valueOf(sNextSenseId++));
        s.addProperty("txt", txt == null ? "" : txt);
        s.addProperty("photo", photo == null ? "" : photo);
        s.addProperty("created_at", String.valueOf(now()));
        s.add("user", sBackend.userJson(user, false));
        s.add("channel", brief(c));
        s.addProperty("replies", 0);
        s.addProperty("views", 0);
        s.addProperty("likes", 0);
        s.addProperty("is_liked", 0);
        s.addProperty("destroyed", 0);
        s.add("recent_replies", new JsonArray());
        s.add("media", new JsonObject());
        sSenses.get(channelId).add(0, s);
        c.addProperty("times", c.get("times").getAsLong() + 1);
        c.addProperty("updated_at", now());
        return s;
    }

    /** The channel as senses, subscriptions and search rows carry it. */
    static JsonObject brief(JsonObject c) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "icon", "cate", "config", "is_private", "description", "author"}) {
            o.add(k, c.get(k));
        }
        o.add("user_id", c.getAsJsonObject("user").get("id"));
        return o;
    }

    public static synchronized boolean isBooked(long uid, long cid) {
        return sBooked.containsKey(uid) && sBooked.get(uid).contains(cid);
    }

    static synchronized void book(long uid, long cid) {
        LinkedHashSet<Long> set = sBooked.get(uid);
        if (set == null) {
            set = new LinkedHashSet<Long>();
            sBooked.put(uid, set);
        }
        if (set.add(cid)) {
            JsonObject c = sChannels.get(cid);
            c.addProperty("book_times", c.get("book_times").getAsLong() + 1);
        }
    }

    static synchronized void cancel(long uid, long cid) {
        if (sBooked.containsKey(uid) && sBooked.get(uid).remove(cid)) {
            JsonObject c = sChannels.get(cid);
            c.addProperty("book_times", c.get("book_times").getAsLong() - 1);
        }
    }

    static void install(Backend b) {
        sBackend = b;
    }
}
