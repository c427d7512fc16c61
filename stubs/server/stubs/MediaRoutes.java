// Stand-in for the app's backend: the media endpoints, registered on the in-memory server (see Backend):
// the song library and its search, liked songs and liked audio posts, the songs a user last played, movie search,
// a music channel's shuffle list, and the radio (a schedule that rotates the library, session likes, quotes,
// permissions, invites, orders).
// No real money: an order for a paid radio song stays unpaid until the wallet pays it (PayRoutes). Every song has
// its own file, /files/song-<id>.wav, each the same plain tone that this file writes as a WAV (no fetched media).
//
// For the tests and the other route files:
//   MediaRoutes.addSong(title, artist, album)   a song of the library (returns it; its src is its own file)
//   MediaRoutes.songJson(id)                     a song as a music post carries it ({id,src,title,author,album_name,cover})
//   MediaRoutes.addMovie(title, subTitle, year)  a movie of the movie library
//   MediaRoutes.setRadioPrice(channelId, fen)    the price of a song order on that radio (0: free, ordered songs get
//                                                scheduled at once; otherwise once the order is paid)
//   MediaRoutes.reset()                          forgets everything (for Backend.reset)
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class MediaRoutes {

    /** 点歌价格（分），电台没有单独定价时用这个 */
    static final int RADIO_PRICE = 100;
    static final int PAGE = 20;
    /** 每首歌的长度（秒）：铃声文件就这么长 */
    static final int SONG_SECONDS = 30;
    /** 每首歌文件的内容：同一段铃声，只做一次 */
    private static final byte[] SONG_TONE = tone(SONG_SECONDS);
    /** upcoming 至少排到现在之后这么多首 */
    private static final int RADIO_AHEAD = 5;

    public static class Song {
        public long id;
        public String title;
        public String artist;
        public String album;
        String src;
        String cover;
    }

    public static class Movie {
        public long id;
        public String title;
        String subTitle;
        String year;
    }

    static class Fav {
        long id;
        long songId;
        long createdAt;
    }

    static class Session {
        String id;
        long songId;
        long start;
        boolean requested;
        long fromUser;
        long toUser;
        final LinkedHashSet<Long> likers = new LinkedHashSet<Long>();
    }

    static class Radio {
        final List<Session> sessions = new ArrayList<Session>();
        /** 已付款（或免费）还没排进节目单的点歌 */
        final List<Session> requests = new ArrayList<Session>();
        int next;
        int count;
        int price = RADIO_PRICE;
    }

    static class Order {
        long id;
        long channelId;
        long userId;
        long friendId;
        String toUserType;
        long songId;
        long paymentId;
        String status;
    }

    private static MediaRoutes sInstance;

    private final Backend b;
    final Map<Long, Song> songs = new LinkedHashMap<Long, Song>();
    final Map<Long, Movie> movies = new LinkedHashMap<Long, Movie>();
    /** user id -> liked songs (by favourite id, oldest first) */
    final Map<Long, LinkedHashMap<Long, Fav>> likes = new LinkedHashMap<Long, LinkedHashMap<Long, Fav>>();
    /** user id -> liked audio posts (sense ids, oldest first) */
    final Map<Long, LinkedHashSet<Long>> likedAudios = new LinkedHashMap<Long, LinkedHashSet<Long>>();
    /** user id -> songs played, most recent last */
    final Map<Long, List<Long>> plays = new LinkedHashMap<Long, List<Long>>();
    final Map<Long, Radio> radios = new LinkedHashMap<Long, Radio>();
    final List<Order> orders = new ArrayList<Order>();
    /** mobile -> invited user id (an invited phone contact without an account) */
    final Map<String, Long> invited = new LinkedHashMap<String, Long>();
    private long nextId = 1;
    private long nextInviteId = 900000;

    private MediaRoutes(Backend b) {
        this.b = b;
    }

    static void install(Backend b) {
        sInstance = new MediaRoutes(b);
        sInstance.routes();
    }

    /** Forgets all media state (for Backend.reset). */
    public static void reset() {
        MediaRoutes r = sInstance;
        synchronized (r.b) {
            r.songs.clear();
            r.movies.clear();
            r.likes.clear();
            r.likedAudios.clear();
            r.plays.clear();
            r.radios.clear();
            r.orders.clear();
            r.invited.clear();
        }
    }

    public static Song addSong(String title, String artist, String album) {
        MediaRoutes r = sInstance;
        synchronized (r.b) {
            Song s = new Song();
            s.id = r.nextId++;
            s.title = title;
            s.artist = artist;
            s.album = album;
            r.b.files.put("song-" + s.id + ".wav", SONG_TONE);
            s.src = r.b.url() + "/files/song-" + s.id + ".wav";
            s.cover = "";
            r.songs.put(s.id, s);
            return s;
        }
    }

    public static Movie addMovie(String title, String subTitle, String year) {
        MediaRoutes r = sInstance;
        synchronized (r.b) {
            Movie m = new Movie();
            m.id = r.nextId++;
            m.title = title;
            m.subTitle = subTitle;
            m.year = year;
            r.movies.put(m.id, m);
            return m;
        }
    }

    public static void setRadioPrice(long channelId, int fen) {
        MediaRoutes r = sInstance;
        synchronized (r.b) {
            r.radio(channelId, System.currentTimeMillis()).price = fen;
        }
    }

    /** The song as a music post's media carries it, or null. */
    public static JsonObject songJson(long id) {
        MediaRoutes r = sInstance;
        synchronized (r.b) {
            Song s = r.songs.get(id);
            return s == null ? null : r.music(s);
        }
    }

    /** The orders made so far, oldest first: {id, channel_id, user_id, friend_id, song_id, status} each. */
    public static List<JsonObject> orders() {
        MediaRoutes r = sInstance;
        synchronized (r.b) {
            List<JsonObject> out = new ArrayList<JsonObject>();
            for (Order o : r.orders) {
                JsonObject j = new JsonObject();
                j.addProperty("id", o.id);
                j.addProperty("channel_id", o.channelId);
                j.addProperty("user_id", o.userId);
                j.addProperty("friend_id", o.friendId);
                j.addProperty("song_id", o.songId);
                j.addProperty("status", o.status);
                out.add(j);
            }
            return out;
        }
    }

    /** A WAV of a plain 440 Hz tone: 8 kHz, 8 bit, mono. */
    static byte[] tone(int seconds) {
        int rate = 8000;
        int n = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        le(out, 36 + n, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, rate, 4);
        le(out, rate, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        le(out, n, 4);
        for (int i = 0; i < n; i++) {
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((v >> (8 * i)) & 0xff);
        }
    }

    // ---- shapes ----

    private JsonObject music(Song s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("src", s.src);
        o.addProperty("title", s.title);
        o.addProperty("author", s.artist);
        o.addProperty("album_name", s.album);
        o.addProperty("cover", s.cover);
        return o;
    }

    private JsonObject searchItem(Song s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(s.id));
        o.addProperty("title", s.title);
        o.addProperty("artist", s.artist);
        o.addProperty("album", s.album);
        o.addProperty("album_art_url", s.cover);
        o.addProperty("source_url", s.src);
        return o;
    }

    private JsonObject radioUser(long id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        Backend.User u = b.users.get(id);
        String name = u != null ? u.username : mobileOf(id);
        o.addProperty("name", name);
        o.addProperty("username", name);
        o.addProperty("avatar", u != null ? u.avatar : "");
        o.addProperty("avatar_url", u != null ? u.avatar : "");
        o.addProperty("type", u != null ? "same" : "mobile");
        return o;
    }

    private static JsonObject plainUser(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", 0);
        o.addProperty("name", name);
        o.addProperty("username", name);
        o.addProperty("avatar", "");
        o.addProperty("avatar_url", "");
        o.addProperty("type", "same");
        return o;
    }

    private String mobileOf(long invitedId) {
        for (Map.Entry<String, Long> e : invited.entrySet()) {
            if (e.getValue() == invitedId) {
                return e.getKey();
            }
        }
        return "";
    }

    private Song song(String id) {
        Song s = songs.get(Long.parseLong(id));
        if (s == null) throw new Backend.Fail(404, "歌曲不存在");
        return s;
    }

    private static boolean matches(String field, String query) {
        return field != null && query != null && !query.isEmpty() && field.toLowerCase().contains(query.toLowerCase());
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int intParam(Backend.Call c, String name, int def) {
        String v = c.param(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }

    /** Removes from mine each id of the comma-separated list csv. */
    private static void removeIds(Collection<Long> mine, String csv) {
        for (String id : csv.split(",")) {
            if (!id.trim().isEmpty()) {
                mine.remove(Long.parseLong(id.trim()));
            }
        }
    }

    // ---- radio schedule ----

    /** The channel's schedule, extended so that it reaches RADIO_AHEAD songs past now. */
    private Radio radio(long channelId, long now) {
        Radio r = radios.get(channelId);
        if (r == null) {
            r = new Radio();
            radios.put(channelId, r);
        }
        if (songs.isEmpty()) {
            return r;
        }
        List<Song> library = new ArrayList<Song>(songs.values());
        while (r.sessions.isEmpty() || upcoming(r, now).size() < RADIO_AHEAD) {
            Session s;
            if (!r.requests.isEmpty()) {
                s = r.requests.remove(0);
            } else {
                s = new Session();
                s.songId = library.get(r.next++ % library.size()).id;
            }
            s.id = channelId + "-" + (++r.count);
            s.start = r.sessions.isEmpty() ? now : end(r.sessions.get(r.sessions.size() - 1));
            r.sessions.add(s);
        }
        return r;
    }

    /** Puts a paid order on air right after what is already scheduled for listeners, before the rotation. */
    private void schedule(long channelId, Session request, long now) {
        Radio r = radio(channelId, now);
        for (int i = r.sessions.size() - 1; i >= 0; i--) {
            Session s = r.sessions.get(i);
            if (s.start <= now || s.requested) {
                break;
            }
            r.sessions.remove(i);
            r.next--;
        }
        r.requests.add(request);
        radio(channelId, now);
    }

    private static long end(Session s) {
        return s.start + SONG_SECONDS * 1000L;
    }

    private static List<Session> upcoming(Radio r, long now) {
        List<Session> out = new ArrayList<Session>();
        for (Session s : r.sessions) {
            if (end(s) > now) {
                out.add(s);
            }
        }
        return out;
    }

    private JsonObject sessionJson(Session s, long now, long viewer) {
        Song song = songs.get(s.songId);
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("offset", Math.max(0, now - s.start) / 1000.0);
        o.addProperty("start_in", Math.max(0, s.start - now) / 1000.0);
        o.addProperty("remaining", (end(s) - Math.max(now, s.start)) / 1000.0);
        o.addProperty("is_requested", s.requested);
        o.addProperty("scheduled_at", s.start / 1000);
        o.addProperty("duration", SONG_SECONDS);
        o.addProperty("liked", s.likers.contains(viewer));
        o.addProperty("likes", s.likers.size());
        JsonObject so = new JsonObject();
        so.addProperty("id", song.id);
        so.addProperty("name", song.title);
        so.addProperty("album_name", song.album);
        so.addProperty("artist_name", song.artist);
        so.addProperty("source_url", song.src);
        so.addProperty("album_art_url", song.cover);
        so.addProperty("duration", SONG_SECONDS);
        o.add("song", so);
        // 没人点的歌由电台放给大家听
        o.add("from_user", s.requested ? radioUser(s.fromUser) : plainUser("电台"));
        o.add("to_user", s.requested ? radioUser(s.toUser) : plainUser("大家"));
        return o;
    }

    private Session session(long channelId, String sid) {
        Radio r = radios.get(channelId);
        if (r != null) {
            for (Session s : r.sessions) {
                if (s.id.equals(sid)) {
                    return s;
                }
            }
        }
        throw new Backend.Fail(404, "节目不存在");
    }

    private void routes() {
        // ---- liked songs ----
        b.on("POST", "/user/song/add/(\\d+)", (c, m) -> {
            Backend.User me = b.me(c);
            Song s = song(m.group(1));
            LinkedHashMap<Long, Fav> mine = likes.computeIfAbsent(me.id, k -> new LinkedHashMap<Long, Fav>());
            Fav fav = null;
            for (Fav f : mine.values()) {
                if (f.songId == s.id) {
                    fav = f;
                }
            }
            if (fav == null) {
                fav = new Fav();
                fav.id = nextId++;
                fav.songId = s.id;
                fav.createdAt = System.currentTimeMillis() / 1000;
                mine.put(fav.id, fav);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", fav.id);
            return o;
        });
        b.on("GET", "/user/songs", (c, m) -> {
            Backend.User me = b.me(c);
            List<Fav> mine = new ArrayList<Fav>(likes.getOrDefault(me.id, new LinkedHashMap<Long, Fav>()).values());
            int offset = intParam(c, "offset", 0);
            JsonArray results = new JsonArray();
            for (int i = offset; i < mine.size() && i < offset + PAGE; i++) {
                Fav f = mine.get(i);
                JsonObject o = new JsonObject();
                o.addProperty("id", f.id);
                o.addProperty("created_at", f.createdAt);
                o.add("song", music(songs.get(f.songId)));
                results.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("next", offset + PAGE < mine.size() ? "/user/songs?offset=" + (offset + PAGE) : "");
            o.add("results", results);
            return o;
        });
        b.on("POST", "/user/songs/destroy", (c, m) -> {
            removeIds(likes.getOrDefault(b.me(c).id, new LinkedHashMap<Long, Fav>()).keySet(), c.param("ids"));
            return new JsonObject();
        });

        // ---- liked audio posts ----
        b.on("POST", "/user/favorite/add/sense/(\\d+)", (c, m) -> {
            Backend.User me = b.me(c);
            long senseId = Long.parseLong(m.group(1));
            likedAudios.computeIfAbsent(me.id, k -> new LinkedHashSet<Long>()).add(senseId);
            JsonObject o = new JsonObject();
            o.addProperty("id", senseId);
            return o;
        });
        b.on("GET", "/user/favorite/audios", (c, m) -> {
            Backend.User me = b.me(c);
            JsonArray ids = new JsonArray();
            for (long id : likedAudios.getOrDefault(me.id, new LinkedHashSet<Long>())) {
                ids.add(String.valueOf(id));
            }
            JsonObject o = new JsonObject();
            o.add("sense_ids", ids);
            return o;
        });
        b.on("POST", "/user/favorite/destroy", (c, m) -> {
            removeIds(likedAudios.getOrDefault(b.me(c).id, new LinkedHashSet<Long>()), c.param("sense_ids"));
            return new JsonObject();
        });

        // ---- listening and search ----
        b.on("POST", "/track/music/play/channel/(\\d+)/song/(\\d+)", (c, m) -> {
            Backend.User me = b.me(c);
            long songId = song(m.group(2)).id;
            List<Long> mine = plays.computeIfAbsent(me.id, k -> new ArrayList<Long>());
            mine.remove(songId);
            mine.add(songId);
            return new JsonObject();
        });
        b.on("GET", "/user/(\\d+)/last/play", (c, m) -> {
            List<Long> played = plays.getOrDefault(Long.parseLong(m.group(1)), new ArrayList<Long>());
            JsonArray list = new JsonArray();
            for (int i = played.size() - 1; i >= 0; i--) {
                Song s = songs.get(played.get(i));
                JsonObject o = new JsonObject();
                o.addProperty("song_id", s.id);
                o.addProperty("title", s.title);
                o.addProperty("author", s.artist);
                o.addProperty("cover", s.cover);
                o.addProperty("src", s.src);
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("songs", list);
            return o;
        });
        b.on("GET", "/music/channel/(\\d+)/search(/artist|/album)?", (c, m) -> {
            String query = c.param("query");
            int limit = intParam(c, "limit", 30);
            int offset = intParam(c, "offset", 0);
            List<Song> found = new ArrayList<Song>();
            for (Song s : songs.values()) {
                String field = "/artist".equals(m.group(2)) ? s.artist : "/album".equals(m.group(2)) ? s.album : s.title;
                if (matches(field, query)) {
                    found.add(s);
                }
            }
            JsonArray results = new JsonArray();
            for (int i = offset; i < found.size() && i < offset + limit; i++) {
                results.add(searchItem(found.get(i)));
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            o.addProperty("next", offset + limit < found.size() ? c.path + "?query=" + encode(query)
                    + "&limit=" + limit + "&offset=" + (offset + limit) : "");
            return o;
        });
        b.on("POST", "/movie/search", (c, m) -> {
            String keyword = c.param("keyword");
            JsonArray list = new JsonArray();
            for (Movie mv : movies.values()) {
                if (matches(mv.title, keyword) || matches(mv.subTitle, keyword)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", String.valueOf(mv.id));
                    o.addProperty("title", mv.title);
                    o.addProperty("sub_title", mv.subTitle);
                    o.addProperty("year", mv.year);
                    o.addProperty("img", "");
                    o.addProperty("url", b.url() + "/movie/" + mv.id);
                    o.addProperty("episode", "");
                    list.add(o);
                }
            }
            return list;
        });

        // a music channel's shuffle play: its music posts' ids in a new random order
        b.on("GET", "/music/random/channel/(\\d+)", (c, m) -> {
            List<JsonObject> senses = ChannelRoutes.senses(Long.parseLong(m.group(1)));
            if (senses == null) throw new Backend.Fail(404, "频道不存在");
            List<String> ids = new ArrayList<String>();
            for (JsonObject sense : senses) {
                if (sense.getAsJsonObject("media").has("music")) ids.add(sense.get("id").getAsString());
            }
            Collections.shuffle(ids);
            JsonArray list = new JsonArray();
            for (String id : ids) list.add(id);
            JsonObject o = new JsonObject();
            o.add("sense_ids", list);
            return o;
        });

        // ---- radio ----
        b.on("GET", "/radio/(\\d+)/upcoming", (c, m) -> {
            long now = System.currentTimeMillis();
            long viewer = viewer(c);
            JsonArray list = new JsonArray();
            for (Session s : upcoming(radio(Long.parseLong(m.group(1)), now), now)) {
                list.add(sessionJson(s, now, viewer));
            }
            return list;
        });
        b.on("GET", "/radio/(\\d+)/upcoming/user/(\\d+)", (c, m) -> {
            long now = System.currentTimeMillis();
            long uid = Long.parseLong(m.group(2));
            JsonArray list = new JsonArray();
            for (Session s : upcoming(radio(Long.parseLong(m.group(1)), now), now)) {
                if (s.requested && (s.fromUser == uid || s.toUser == uid)) {
                    list.add(sessionJson(s, now, viewer(c)));
                }
            }
            return list;
        });
        b.on("POST", "/radio/(\\d+)/sessions/([^/]+)/like", (c, m) -> {
            session(Long.parseLong(m.group(1)), m.group(2)).likers.add(b.me(c).id);
            return new JsonObject();
        });
        b.on("POST", "/radio/(\\d+)/sessions/([^/]+)/like/cancel", (c, m) -> {
            session(Long.parseLong(m.group(1)), m.group(2)).likers.remove(b.me(c).id);
            return new JsonObject();
        });
        b.on("GET", "/radio/(\\d+)/quote", (c, m) -> {
            JsonObject o = new JsonObject();
            o.addProperty("cost", radio(Long.parseLong(m.group(1)), System.currentTimeMillis()).price);
            o.addProperty("notify_immediately", false);
            return o;
        });
        b.on("GET", "/radio/(\\d+)/permissions", (c, m) -> {
            JsonArray types = new JsonArray();
            types.add("addressbook");
            types.add("same-contacts");
            JsonObject users = new JsonObject();
            users.add("deny_except", new JsonArray());
            JsonObject o = new JsonObject();
            o.add("target_types", types);
            o.add("to_users", users);
            return o;
        });
        b.on("GET", "/radio/(\\d+)/permission/user/(\\d+)", (c, m) -> {
            boolean self = b.me(c).id == Long.parseLong(m.group(2));
            JsonObject o = new JsonObject();
            o.addProperty("allowed", self);
            o.addProperty("message", self ? "" : "请重新登录");
            o.addProperty("hint", "");
            return o;
        });
        b.on("POST", "/radio/(\\d+)/invite", (c, m) -> {
            b.me(c);
            String mobile = c.param("mobile");
            JsonObject o = new JsonObject();
            for (Backend.User u : b.users.values()) {
                if (mobile != null && mobile.equals(u.mobile)) {
                    JsonObject user = new JsonObject();
                    user.addProperty("id", u.id);
                    user.addProperty("username", u.username);
                    user.addProperty("avatar_url", u.avatar);
                    o.add("user", user);
                    return o;
                }
            }
            Long id = invited.get(mobile);
            if (id == null) {
                id = nextInviteId++;
                invited.put(mobile, id);
            }
            JsonObject user = new JsonObject();
            user.addProperty("id", id);
            user.addProperty("username", c.param("nickname"));
            user.addProperty("avatar_url", c.param("avatar_url") == null ? "" : c.param("avatar_url"));
            user.addProperty("mobile", mobile);
            o.add("invited_user", user);
            return o;
        });
        b.on("POST", "/app/order_radio.php", (c, m) -> {
            Backend.User me = b.me(c);
            Order order = new Order();
            order.id = nextId++;
            order.channelId = Long.parseLong(c.param("channel_id"));
            order.userId = me.id;
            order.friendId = Long.parseLong(c.param("friend_id"));
            order.toUserType = c.param("to_user_type");
            order.songId = song(c.param("song_id")).id;
            long now = System.currentTimeMillis();
            int price = radio(order.channelId, now).price;
            // 要付钱的点歌付了款（只有零钱付得了）才上节目单；免费的直接排上
            order.status = "valid_unpaid";
            orders.add(order);
            Runnable paid = () -> {
                order.status = "valid_paid_shipped";
                Session request = new Session();
                request.songId = order.songId;
                request.requested = true;
                request.fromUser = me.id;
                request.toUser = order.friendId;
                schedule(order.channelId, request, System.currentTimeMillis());
            };
            if (price > 0) {
                order.paymentId = PayRoutes.newPayment(me, price, paid);
            } else {
                paid.run();
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", order.id);
            o.addProperty("user_id", me.id);
            o.addProperty("payment_id", order.paymentId);
            o.addProperty("product_price", price);
            o.addProperty("created_at", System.currentTimeMillis() / 1000);
            o.addProperty("status", order.status);
            return o;
        });
    }

    private long viewer(Backend.Call c) {
        try {
            return b.me(c).id;
        } catch (Backend.Fail f) {
            return 0;
        }
    }
}
