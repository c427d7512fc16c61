// Stand-in for the app's backend: the channel endpoints, registered on the in-memory server (see Backend):
// channels and their senses (the store both this file and SenseRoutes use), subscriptions, discovery,
// themes, search, the latest-updated list, per-user channel settings (alarm), punches and the morning card,
// and a user's page (his senses, those in channels of one category and their count, the channels he wrote in,
// the senses he liked; the counts of his profile).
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
//   ChannelRoutes.userConfig(uid, cid)   the user's own settings of a channel (alarm window, alarm_enable)
//   ChannelRoutes.punches(uid, cid)      the user's punches in a card channel, newest first
//   ChannelRoutes.addMorningSong(...)    the morning card's (channel 1702) song of the day
//   ChannelRoutes.addTheme(title, channelIds...)                a theme (专题) of the discovery banner
//   ChannelRoutes.visible(json)          a copy without the server-only fields (names starting with "_")
//   ChannelRoutes.reset()                forgets everything (for Backend.reset)
// A sense is a JSON object: {id (String), txt, photo, created_at (String, seconds), user, channel: brief,
// replies, views, likes, is_liked, destroyed, recent_replies:[], media:{}}; SenseRoutes adds what it needs.
// Fields whose names start with "_" stay on the server; the sense lists here show each sense as SenseRoutes.view
// does for the viewer. A channel's "_announcements" array is its announcement list.
// The store always holds channel 1150388, the buyers' product orders (private).
// Discovery: each open channel of cate 5 (channel recommendations) is a section listing the channels its
// senses recommend (media.channel.id); the banner lists the themes.
package stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public final class ChannelRoutes {

    private static Backend sBackend;
    private static final Map<Long, JsonObject> sChannels = new LinkedHashMap<Long, JsonObject>();
    private static final Map<Long, List<JsonObject>> sSenses = new HashMap<Long, List<JsonObject>>();
    /** user id -> the channels he subscribed, in order, with the time (s) of each */
    private static final Map<Long, LinkedHashMap<Long, Long>> sBooked = new HashMap<Long, LinkedHashMap<Long, Long>>();
    /** "uid/cid" -> the user's own settings of a channel (alarm window, alarm_enable) */
    private static final Map<String, JsonObject> sUserConfigs = new HashMap<String, JsonObject>();
    /** 打卡记录: {id, user_id, channel_id, sense_id, created_at, content{value1,value2}, song} */
    private static final List<JsonObject> sPunches = new ArrayList<JsonObject>();
    /** "uid/cid" -> the user's card sense in a punch channel: every punch of his there shows on it */
    private static final Map<String, JsonObject> sCards = new HashMap<String, JsonObject>();
    /** 早安打卡的每日歌曲: {id, title, author, src, cover, album_name, txt, photo, created_at} */
    private static final List<JsonObject> sMorningSongs = new ArrayList<JsonObject>();
    private static long sNextPunchId = 1;
    /** 专题: {id, title, src, channels:[id]} */
    private static final List<JsonObject> sThemes = new ArrayList<JsonObject>();
    private static long sSeq = 0;
    private static long sNextChannelId = 100;
    private static long sNextSenseId = 5000;

    private ChannelRoutes() {
    }

    public static synchronized void reset() {
        sChannels.clear();
        sSenses.clear();
        sBooked.clear();
        sThemes.clear();
        sUserConfigs.clear();
        sPunches.clear();
        sCards.clear();
        sMorningSongs.clear();
        addProductOrders();
    }

    /** 我的订单 (the app's MY_PRODUCT_ORDERS_CHANNEL_ID), which the app books for a buyer: a private channel of the operators. */
    private static void addProductOrders() {
        Backend.User operators = new Backend.User();
        operators.id = 1;
        operators.username = "NortaRix";
        addChannel(1150388, operators, "我的订单", 10, "商品订单").addProperty("is_private", 1);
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
        while (sChannels.containsKey(sNextChannelId)) sNextChannelId++;
        return addChannel(sNextChannelId++, owner, name, cate, description);
    }

    /** The same with a given id (1702 is the morning card channel). */
    public static synchronized JsonObject addChannel(long id, Backend.User owner, String name, int cate, String description) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id);
        c.addProperty("name", name);
        c.addProperty("icon", sBackend.picture("channel-" + id));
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
        c.addProperty("_seq", ++sSeq);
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
        c.addProperty("_seq", ++sSeq);
        return s;
    }

    /** The counts a user's profile shows: his senses ("senses") and the channels he wrote in ("channels"). */
    static synchronized void addCounts(JsonObject user, long uid) {
        List<JsonObject> his = senses(s -> isBy(s, uid));
        LinkedHashSet<Long> channels = new LinkedHashSet<Long>();
        for (JsonObject s : his) channels.add(s.getAsJsonObject("channel").get("id").getAsLong());
        user.addProperty("senses", his.size());
        user.addProperty("channels", channels.size());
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

    /** The morning card's song of the day (the latest added), with the day's words. */
    public static synchronized JsonObject addMorningSong(String title, String author, String src, String cover, String txt) {
        JsonObject song = new JsonObject();
        song.addProperty("id", sMorningSongs.size() + 1);
        song.addProperty("title", title);
        song.addProperty("author", author);
        song.addProperty("src", src);
        song.addProperty("cover", cover);
        song.addProperty("album_name", "");
        song.addProperty("txt", txt);
        song.addProperty("photo", "");
        song.addProperty("created_at", now());
        sMorningSongs.add(song);
        return song;
    }

    /** The user's punches in a channel, newest first. */
    public static synchronized List<JsonObject> punches(long uid, long cid) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (int i = sPunches.size() - 1; i >= 0; i--) {
            JsonObject p = sPunches.get(i);
            if (p.get("user_id").getAsLong() == uid && p.get("channel_id").getAsLong() == cid) out.add(p);
        }
        return out;
    }

    /** A theme (专题) of channels, shown in the discovery banner. */
    public static synchronized JsonObject addTheme(String title, long... channelIds) {
        JsonObject t = new JsonObject();
        t.addProperty("id", sThemes.size() + 1);
        t.addProperty("title", title);
        t.addProperty("src", sBackend.picture("theme-" + (sThemes.size() + 1)));
        JsonArray ids = new JsonArray();
        for (long id : channelIds) ids.add(id);
        t.add("channels", ids);
        sThemes.add(t);
        return t;
    }

    public static synchronized boolean isBooked(long uid, long cid) {
        return sBooked.containsKey(uid) && sBooked.get(uid).containsKey(cid);
    }

    /** The user's own settings of a channel (mutable). */
    public static synchronized JsonObject userConfig(long uid, long cid) {
        JsonObject config = sUserConfigs.get(uid + "/" + cid);
        if (config == null) {
            config = new JsonObject();
            sUserConfigs.put(uid + "/" + cid, config);
        }
        return config;
    }

    public static synchronized void book(long uid, long cid) {
        LinkedHashMap<Long, Long> booked = sBooked.get(uid);
        if (booked == null) {
            booked = new LinkedHashMap<Long, Long>();
            sBooked.put(uid, booked);
        }
        if (booked.put(cid, now()) == null) {
            JsonObject c = sChannels.get(cid);
            c.addProperty("book_times", c.get("book_times").getAsLong() + 1);
        }
    }

    static synchronized void cancel(long uid, long cid) {
        if (sBooked.containsKey(uid) && sBooked.get(uid).remove(cid) != null) {
            JsonObject c = sChannels.get(cid);
            c.addProperty("book_times", c.get("book_times").getAsLong() - 1);
        }
    }

    static void install(Backend b) {
        sBackend = b;
        addProductOrders();

        // ---- subscriptions (the logged-in home's channel list) ----
        b.on("GET", "/user/(\\d+)/channels", (c, m) -> {
            Backend.User u = b.me(c);
            JsonArray list = new JsonArray();
            synchronized (ChannelRoutes.class) {
                if (sBooked.containsKey(u.id)) {
                    for (long cid : sBooked.get(u.id).keySet()) {
                        list.add(bookedItem(u.id, cid));
                    }
                }
            }
            JsonObject o = new JsonObject();
            o.add("subscribe_channels", list);
            return o;
        });
        b.on("POST", "/channel/(\\d+)/book", (c, m) -> {
            Backend.User u = b.me(c);
            long cid = Long.parseLong(m.group(1));
            JsonObject ch = existing(cid);
            if (ch.get("is_active").getAsInt() == 0) throw new Backend.Fail(1, "该频道已关闭");
            book(u.id, cid);
            JsonObject o = new JsonObject();
            o.add("booked_channel", bookedItem(u.id, cid));
            return o;
        });
        b.on("POST", "/channel/(\\d+)/cancel", (c, m) -> {
            Backend.User u = b.me(c);
            long cid = Long.parseLong(m.group(1));
            existing(cid);
            cancel(u.id, cid);
            return new JsonObject();
        });
        b.on("GET", "/channel/(\\d+)/booked/state\\.json", (c, m) -> {
            long cid = Long.parseLong(m.group(1));
            JsonObject ch = existing(cid);
            long dayStart = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
            long owner = ch.getAsJsonObject("user").get("id").getAsLong();
            int today = 0;
            synchronized (ChannelRoutes.class) {
                // 今天新来的订阅者，不算频道主自己
                for (Map.Entry<Long, LinkedHashMap<Long, Long>> booked : sBooked.entrySet()) {
                    Long at = booked.getValue().get(cid);
                    if (at != null && at >= dayStart && booked.getKey() != owner) today++;
                }
            }
            JsonObject state = new JsonObject();
            state.add("total_book_times", ch.get("book_times"));
            state.addProperty("today_book_times", today);
            JsonObject o = new JsonObject();
            o.add("channel", state);
            return o;
        });

        // 用户自己对频道的设置（打卡提醒）：{"window":"HH:mm:ss","alarm_enable":"1"}，须先订阅
        b.on("POST", "/user/(\\d+)/channel/(\\d+)/update", (c, m) -> {
            Backend.User u = b.me(c);
            long cid = Long.parseLong(m.group(2));
            existing(cid);
            if (u.id != Long.parseLong(m.group(1))) throw new Backend.Fail(403, 403, "没有权限");
            if (!isBooked(u.id, cid)) throw new Backend.Fail(1, "请先订阅该频道");
            JsonObject config = new JsonParser().parse(c.param("config")).getAsJsonObject();
            synchronized (ChannelRoutes.class) {
                JsonObject mine = userConfig(u.id, cid);
                for (Map.Entry<String, JsonElement> e : config.entrySet()) mine.add(e.getKey(), e.getValue());
            }
            return new JsonObject();
        });

        // ---- a channel and its senses ----
        b.on("GET", "/channel/(\\d+)/detail", (c, m) -> detail(existing(Long.parseLong(m.group(1))), caller(c)));
        b.on("GET", "/channel/(\\d+)/senses", (c, m) -> {
            long cid = Long.parseLong(m.group(1));
            existing(cid);
            return page(sensesFor(senses(cid), caller(c)), c, c.path);
        });
        b.on("GET", "/user/(\\d+)/channel/(\\d+)/senses", (c, m) -> {
            long uid = Long.parseLong(m.group(1));
            long cid = Long.parseLong(m.group(2));
            existing(cid);
            List<JsonObject> own = new ArrayList<JsonObject>();
            for (JsonObject s : senses(cid)) {
                if (isBy(s, uid)) own.add(s);
            }
            return page(sensesFor(own, caller(c)), c, c.path);
        });
        // ---- a user's page: his senses in every channel, the channels he wrote in, the senses he liked ----
        b.on("GET", "/user/(\\d+)/senses", (c, m) -> page(sensesFor(senses(s ->
                isBy(s, Long.parseLong(m.group(1)))), caller(c)), c, c.path));
        b.on("GET", "/user/(\\d+)/senses/cate/(\\d+)", (c, m) -> page(sensesFor(senses(s ->
                isBy(s, Long.parseLong(m.group(1))) && isIn(s, m.group(2))), caller(c)), c, c.path));
        b.on("GET", "/user/(\\d+)/senses/count/cate/(\\d+)", (c, m) -> {
            JsonObject o = new JsonObject();
            o.addProperty("total", senses(s -> isBy(s, Long.parseLong(m.group(1))) && isIn(s, m.group(2))).size());
            return o;
        });
        b.on("GET", "/user/(\\d+)/loves", (c, m) -> page(sensesFor(senses(s ->
                s.has("_likers") && s.getAsJsonArray("_likers").contains(new JsonPrimitive(Long.parseLong(m.group(1))))), caller(c)), c, c.path));
        b.on("GET", "/user/(\\d+)/channels/write", (c, m) -> {
            long uid = Long.parseLong(m.group(1));
            JsonArray list = new JsonArray();
            synchronized (ChannelRoutes.class) {
                for (JsonObject ch : sChannels.values()) {
                    for (JsonObject s : sSenses.get(ch.get("id").getAsLong())) {
                        if (isBy(s, uid)) {
                            JsonObject o = new JsonObject();
                            o.addProperty("id", ch.get("id").getAsString());
                            o.add("channel", brief(ch));
                            list.add(o);
                            break;
                        }
                    }
                }
            }
            JsonObject o = new JsonObject();
            o.add("writed_channels", list);
            return o;
        });
        b.on("GET", "/channel/(\\d+)/announcement", (c, m) -> {
            JsonObject ch = existing(Long.parseLong(m.group(1)));
            JsonObject o = new JsonObject();
            o.add("results", ch.has("_announcements") ? ch.get("_announcements") : new JsonArray());
            return o;
        });

        // ---- discovery ----
        b.on("GET", "/idiscovery", (c, m) -> {
            JsonArray out = new JsonArray();
            synchronized (ChannelRoutes.class) {
                if (!sThemes.isEmpty()) {
                    // 轮播图：各个专题
                    JsonArray kv = new JsonArray();
                    for (JsonObject t : sThemes) {
                        JsonObject k = new JsonObject();
                        k.add("id", t.get("id"));
                        k.addProperty("channel_id", 0);
                        k.add("title", t.get("title"));
                        k.add("src", t.get("src"));
                        kv.add(k);
                    }
                    JsonObject section = new JsonObject();
                    section.addProperty("category", "kv");
                    section.add("themes", kv);
                    out.add(section);
                }
                // 其余每一栏是一个推荐频道的频道（cate 5），列出它的内容推荐的频道
                for (JsonObject ch : sChannels.values()) {
                    if (ch.get("cate").getAsInt() != 5 || !listed(ch)) continue;
                    JsonArray rows = new JsonArray();
                    LinkedHashSet<Long> seen = new LinkedHashSet<Long>();
                    for (JsonObject s : sSenses.get(ch.get("id").getAsLong())) {
                        JsonObject media = s.getAsJsonObject("media");
                        if (media == null || !media.has("channel") || s.get("destroyed").getAsInt() != 0) continue;
                        JsonObject rc = sChannels.get(media.getAsJsonObject("channel").get("id").getAsLong());
                        if (rc != null && listed(rc) && seen.add(rc.get("id").getAsLong()) && seen.size() <= 10) {
                            rows.add(sectionRow(rc));
                        }
                    }
                    if (rows.size() == 0) continue;
                    JsonObject section = new JsonObject();
                    section.add("title", ch.get("name"));
                    section.addProperty("category", "channel");
                    section.addProperty("cate", "5");
                    section.add("channel_id", ch.get("id"));
                    section.add("channels", rows);
                    out.add(section);
                }
            }
            return out;
        });
        b.on("GET", "/latest/channels", (c, m) -> {
            List<JsonObject> latest = new ArrayList<JsonObject>();
            synchronized (ChannelRoutes.class) {
                for (JsonObject ch : sChannels.values()) {
                    if (listed(ch) && ch.get("times").getAsLong() > 0) latest.add(ch);
                }
            }
            latest.sort((x, y) -> Long.compare(y.get("_seq").getAsLong(), x.get("_seq").getAsLong()));
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject ch : latest) rows.add(sectionRow(ch));
            return page(rows, c, c.path);
        });
        b.on("GET", "/theme/(\\d+)", (c, m) -> {
            JsonObject theme = null;
            synchronized (ChannelRoutes.class) {
                for (JsonObject t : sThemes) {
                    if (t.get("id").getAsLong() == Long.parseLong(m.group(1))) theme = t;
                }
            }
            if (theme == null) throw new Backend.Fail(404, "专题不存在");
            JsonArray out = new JsonArray();
            for (JsonElement id : theme.getAsJsonArray("channels")) {
                JsonObject ch = channel(id.getAsLong());
                if (ch != null && listed(ch)) out.add(sectionRow(ch));
            }
            return out;
        });
        b.on("GET", "/channels/cate/(\\d+)", (c, m) -> {
            List<JsonObject> rows = new ArrayList<JsonObject>();
            for (JsonObject ch : byTimes()) {
                if (listed(ch) && ch.get("cate").getAsString().equals(m.group(1))) rows.add(sectionRow(ch));
            }
            return page(rows, c, c.path);
        });
        // 搜索频道：名字或简介里有关键字，内容多的在前；搜索服务的老接口，不套信封
        Backend.Handler search = (c, m) -> {
            String keyword = c.param("keyword") == null ? "" : c.param("keyword").trim().toLowerCase();
            String cate = c.param("cate");
            int limit = c.param("limit") == null ? 50 : Integer.parseInt(c.param("limit"));
            JsonArray out = new JsonArray();
            for (JsonObject ch : byTimes()) {
                if (keyword.isEmpty() || !listed(ch) || out.size() >= limit) continue;
                if (cate != null && !ch.get("cate").getAsString().equals(cate)) continue;
                if (ch.get("name").getAsString().toLowerCase().contains(keyword)
                        || ch.get("description").getAsString().toLowerCase().contains(keyword)) {
                    JsonObject r = new JsonObject();
                    r.add("channel_id", ch.get("id"));
                    r.add("name", ch.get("name"));
                    r.add("icon", ch.get("icon"));
                    r.addProperty("cate", ch.get("cate").getAsString());
                    r.addProperty("times", ch.get("times").getAsString());
                    r.add("description", ch.get("description"));
                    out.add(r);
                }
            }
            return new Backend.Whole(out);
        };
        // 创建频道时按名字查重用 POST
        b.on("GET", "/s\\.php", search);
        b.on("POST", "/s\\.php", search);

        // ---- 打卡 ----
        b.on("POST", "/channel/(\\d+)/punch", (c, m) -> {
            Backend.User u = b.me(c);
            long cid = Long.parseLong(m.group(1));
            JsonObject ch = existing(cid);
            if (ch.get("cate").getAsInt() != 7) throw new Backend.Fail(1, "这个频道不能打卡");
            JsonObject state = punchState(u.id, ch);
            if (!inWindow(state.get("window").getAsString())) {
                throw new Backend.Fail(1, "打卡时间是 " + state.get("window").getAsString());
            }
            int limit = state.get("limit_times").getAsInt();
            if (limit > 0 && state.get("today_total").getAsInt() >= limit) throw new Backend.Fail(1, "今天的打卡次数已经用完了");
            JsonObject content = c.param("data") == null || c.param("data").isEmpty() ? new JsonObject()
                    : new JsonParser().parse(c.param("data")).getAsJsonObject();
            synchronized (ChannelRoutes.class) {
                // 每人在打卡频道里有一条打卡 sense，每次打卡把它顶到最前
                JsonObject card = sCards.get(u.id + "/" + cid);
                if (card == null) {
                    card = addSense(cid, u, "", null);
                    sCards.put(u.id + "/" + cid, card);
                } else {
                    sSenses.get(cid).remove(card);
                    sSenses.get(cid).add(0, card);
                    card.addProperty("created_at", String.valueOf(now()));
                    ch.addProperty("updated_at", now());
                    ch.addProperty("_seq", ++sSeq);
                }
                JsonObject punch = new JsonObject();
                punch.addProperty("id", sNextPunchId++);
                punch.addProperty("user_id", u.id);
                punch.addProperty("channel_id", cid);
                punch.add("sense_id", card.get("id"));
                punch.addProperty("created_at", now());
                punch.add("content", content);
                if (cid == 1702 && !sMorningSongs.isEmpty()) {
                    // 早安打卡：打卡的人得到当天的歌和当天的话
                    JsonObject song = sMorningSongs.get(sMorningSongs.size() - 1);
                    punch.add("song", song);
                    card.add("txt", song.get("txt"));
                    JsonObject music = new JsonObject();
                    for (String k : new String[]{"id", "title", "author", "cover", "src", "album_name"}) music.add(k, song.get(k));
                    music.addProperty("id", song.get("id").getAsString());
                    card.getAsJsonObject("media").add("music", music);
                }
                sPunches.add(punch);
                JsonObject sense = new JsonObject();
                sense.add("id", card.get("id"));
                sense.add("created_at", card.get("created_at"));
                sense.add("punch_id", punch.get("id"));
                JsonObject o = new JsonObject();
                o.add("sense", sense);
                return o;
            }
        });
        b.on("GET", "/user/(\\d+)/channel/(\\d+)/punch/state", (c, m) ->
                punchState(Long.parseLong(m.group(1)), existing(Long.parseLong(m.group(2)))));
        b.on("GET", "/punch/(\\d+)", (c, m) -> {
            JsonObject card = sense(Long.parseLong(m.group(1)));
            if (card == null) throw new Backend.Fail(404, "内容不存在");
            JsonArray results = new JsonArray();
            for (JsonObject p : punches(card.getAsJsonObject("user").get("id").getAsLong(), card.getAsJsonObject("channel").get("id").getAsLong())) {
                results.add(punchRow(p));
            }
            JsonObject o = new JsonObject();
            o.addProperty("total", results.size());
            o.add("results", results);
            return o;
        });
        // 某段时间里的打卡记录（打卡日历）
        b.on("GET", "/user/(\\d+)/channel/(\\d+)/punch", (c, m) -> {
            long cid = Long.parseLong(m.group(2));
            JsonObject ch = existing(cid);
            long start = c.param("start_dt") == null ? 0 : Long.parseLong(c.param("start_dt"));
            long end = c.param("end_dt") == null ? Long.MAX_VALUE : Long.parseLong(c.param("end_dt"));
            JsonArray results = new JsonArray();
            for (JsonObject p : punches(Long.parseLong(m.group(1)), cid)) {
                long at = p.get("created_at").getAsLong();
                if (at >= start && at <= end) results.add(punchRow(p));
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            o.add("channel_config", ch.get("config"));
            return o;
        });
        b.on("POST", "/punch/record/(\\d+)/destroy", (c, m) -> {
            Backend.User u = b.me(c);
            synchronized (ChannelRoutes.class) {
                for (JsonObject p : sPunches) {
                    if (p.get("id").getAsLong() == Long.parseLong(m.group(1))) {
                        if (p.get("user_id").getAsLong() != u.id) throw new Backend.Fail(1, "只能删除自己的打卡");
                        sPunches.remove(p);
                        return new JsonObject();
                    }
                }
            }
            throw new Backend.Fail(404, "打卡记录不存在");
        });

        // ---- 早安打卡（频道 1702）----
        b.on("GET", "/last/morning/song", (c, m) -> {
            JsonObject song;
            synchronized (ChannelRoutes.class) {
                if (sMorningSongs.isEmpty()) throw new Backend.Fail(404, "还没有今天的歌");
                song = sMorningSongs.get(sMorningSongs.size() - 1);
            }
            JsonObject o = new JsonObject();
            o.add("id", song.get("id"));
            o.add("created_at", song.get("created_at"));
            o.add("song", song);
            o.add("txt", song.get("txt"));
            o.add("photo", song.get("photo"));
            return o;
        });
        b.on("GET", "/checkin", (c, m) -> {
            Backend.User u = b.me(c);
            List<JsonObject> mine = punches(u.id, 1702);
            if (mine.isEmpty()) throw new Backend.Fail(1, "还没有打卡");
            JsonObject card = sense(mine.get(0).get("sense_id").getAsLong());
            JsonObject o = new JsonObject();
            o.add("id", card.get("id"));
            o.add("txt", card.get("txt"));
            o.add("created_at", card.get("created_at"));
            o.add("media", card.get("media"));
            return o;
        });
        b.on("GET", "/checkin/songs", (c, m) -> {
            Backend.User u = b.me(c);
            JsonArray results = new JsonArray();
            for (JsonObject p : punches(u.id, 1702)) {
                if (!p.has("song")) continue;
                JsonObject song = p.getAsJsonObject("song");
                JsonObject r = new JsonObject();
                r.addProperty("id", song.get("id").getAsString());
                r.addProperty("sense_id", p.get("sense_id").getAsString());
                r.add("punch_id", p.get("id"));
                for (String k : new String[]{"title", "author", "cover", "src", "album_name"}) r.add(k, song.get(k));
                r.addProperty("created_at", p.get("created_at").getAsString());
                results.add(r);
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            return o;
        });
    }

    // ---- helpers ----

    /** {window, limit_times, today_total} of the user in a punch channel (defaults: all day, once). */
    private static JsonObject punchState(long uid, JsonObject ch) {
        JsonObject config = ch.getAsJsonObject("config");
        long dayStart = java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toEpochSecond();
        int today = 0;
        for (JsonObject p : punches(uid, ch.get("id").getAsLong())) {
            if (p.get("created_at").getAsLong() >= dayStart) today++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("window", config.has("window") ? config.get("window").getAsString() : "00:00:00-23:59:59");
        o.addProperty("limit_times", config.has("limit_times") ? config.get("limit_times").getAsInt() : 1);
        o.addProperty("today_total", today);
        return o;
    }

    /** Whether now is inside "HH:mm:ss-HH:mm:ss" (ends included; a window may pass midnight). */
    private static boolean inWindow(String window) {
        String[] ends = window.split("-");
        int start = java.time.LocalTime.parse(ends[0]).toSecondOfDay();
        int end = java.time.LocalTime.parse(ends[1]).toSecondOfDay();
        int now = java.time.LocalTime.now().toSecondOfDay();
        return start <= end ? now >= start && now <= end : now >= start || now <= end;
    }

    private static JsonObject punchRow(JsonObject p) {
        JsonObject r = new JsonObject();
        r.add("id", p.get("id"));
        r.add("created_at", p.get("created_at"));
        r.add("content", p.get("content"));
        return r;
    }

    private static JsonObject existing(long cid) {
        JsonObject ch = channel(cid);
        if (ch == null) throw new Backend.Fail(404, "频道不存在");
        return ch;
    }

    /** The caller by token, or null for a visitor who is not logged in. */
    private static Backend.User caller(Backend.Call c) {
        for (Backend.User u : sBackend.users.values()) {
            if (u.token != null && u.token.equals(c.token)) return u;
        }
        return null;
    }

    /** Open to everyone: shown in discovery, latest, themes and search. */
    private static boolean listed(JsonObject ch) {
        return ch.get("is_active").getAsInt() == 1 && ch.get("is_private").getAsInt() == 0;
    }

    private static List<JsonObject> byTimes() {
        List<JsonObject> all = new ArrayList<JsonObject>(channels());
        all.sort((x, y) -> Long.compare(y.get("times").getAsLong(), x.get("times").getAsLong()));
        return all;
    }

    /** The stored channel without its server-only fields, with what the viewer may do. */
    private static JsonObject detail(JsonObject ch, Backend.User viewer) {
        JsonObject o = visible(ch);
        boolean owner = viewer != null && viewer.id == ch.getAsJsonObject("user").get("id").getAsLong();
        boolean open = ch.get("is_active").getAsInt() == 1;
        JsonObject channel = new JsonObject();
        channel.addProperty("post", viewer != null && open);
        channel.addProperty("subscribe", open);
        channel.addProperty("manage", owner);
        channel.addProperty("share", open && ch.get("is_private").getAsInt() == 0);
        JsonObject sense = new JsonObject();
        sense.addProperty("ignore", owner);
        sense.addProperty("indict", viewer != null);
        sense.addProperty("delete", owner);
        sense.addProperty("fold", owner);
        sense.addProperty("mark_as_spam", owner);
        JsonObject perms = new JsonObject();
        perms.add("channel", channel);
        perms.add("sense", sense);
        o.add("permissions", perms);
        return o;
    }

    /** A copy without the fields whose names start with "_" (server-only). */
    static JsonObject visible(JsonObject o) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getKey().startsWith("_")) copy.add(e.getKey(), e.getValue().deepCopy());
        }
        return copy;
    }

    /** Whether the sense is by the user uid. */
    private static boolean isBy(JsonObject s, long uid) {
        return s.getAsJsonObject("user").get("id").getAsLong() == uid;
    }

    /** Whether the sense is in a channel of category cate. */
    private static boolean isIn(JsonObject s, String cate) {
        return s.getAsJsonObject("channel").get("cate").getAsString().equals(cate);
    }

    /** The senses of every channel that which accepts, newest first. */
    private static synchronized List<JsonObject> senses(Predicate<JsonObject> which) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (List<JsonObject> list : sSenses.values()) {
            for (JsonObject s : list) {
                if (which.test(s)) out.add(s);
            }
        }
        out.sort((x, y) -> Long.compare(y.get("id").getAsLong(), x.get("id").getAsLong()));
        return out;
    }

    /** Senses as the viewer sees them (SenseRoutes.view: whether he liked each, what he voted). */
    private static List<JsonObject> sensesFor(List<JsonObject> list, Backend.User viewer) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        synchronized (ChannelRoutes.class) {
            for (JsonObject s : list) {
                out.add(SenseRoutes.view(s, viewer));
            }
        }
        return out;
    }

    /** A channel row of discovery, latest, theme and category lists. */
    private static JsonObject sectionRow(JsonObject ch) {
        JsonObject r = new JsonObject();
        r.add("id", ch.get("id"));
        r.add("name", ch.get("name"));
        r.add("icon", ch.get("icon"));
        r.addProperty("cate", ch.get("cate").getAsString());
        r.addProperty("times", ch.get("times").getAsString());
        r.addProperty("type", 0);
        return r;
    }

    /** One page of rows: {results, next}; next is the path of the following page, absent on the last. */
    private static JsonObject page(List<JsonObject> rows, Backend.Call c, String path) {
        int limit = c.param("limit") == null ? 20 : Integer.parseInt(c.param("limit"));
        int offset = c.param("offset") == null ? 0 : Integer.parseInt(c.param("offset"));
        JsonArray results = new JsonArray();
        for (int i = offset; i < rows.size() && i < offset + limit; i++) {
            results.add(rows.get(i));
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        if (offset + limit < rows.size()) {
            o.addProperty("next", path + "?limit=" + limit + "&offset=" + (offset + limit));
        }
        return o;
    }

    /** The user's subscription of a channel, as the home list and a booking answer carry it. */
    private static JsonObject bookedItem(long uid, long cid) {
        JsonObject ch = sChannels.get(cid);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(cid));
        o.addProperty("badge", 0);
        o.addProperty("touch_time", String.valueOf(sBooked.get(uid).get(cid)));
        o.addProperty("updated_at", ch.get("updated_at").getAsString());
        o.addProperty("times", ch.get("times").getAsString());
        JsonObject config = ch.getAsJsonObject("config").deepCopy();
        for (Map.Entry<String, JsonElement> e : userConfig(uid, cid).entrySet()) config.add(e.getKey(), e.getValue());
        o.add("config", config);
        JsonObject channel = brief(ch);
        channel.addProperty("cate", ch.get("cate").getAsString());
        o.add("channel", channel);
        return o;
    }
}
