// Stand-in for the app's backend: the sense endpoints, registered on the in-memory server (see Backend):
// posting (the drafts' last request), views, likes, tips (never paid here), replies, votes, reports and
// moderation, and creating and managing one's own channels.
//
// Senses and channels live in the channel store (ChannelRoutes: a sense or channel is a JSON object,
// fields whose names start with "_" stay on the server). What this file keeps on a sense:
//   "_likers": [uid]   who liked it ("likes" counts them; the lists show is_liked from it)
//   "_viewers": [uid]  who saw it ("views" counts them)
//   "_votes": {uid: {order, at}}   who voted what on a vote (media.vote counts them)
// and beside the store: the replies and the reports waiting for channel owners. A like or a reply tells
// the sense's owner (ChatRoutes.notice), a vote is listed in the owner's votes received (ChatRoutes.voted);
// stickers made from senses go to the sticker store (PayRoutes).
package stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class SenseRoutes {

    private static final int PAGE = 20;

    private static Backend b;
    /** every reply: {id, target_type, target_id, target_user_id, user_id, reply_to_id, reply_to_user_id, created_at, content} */
    private static final List<JsonObject> replies = new ArrayList<JsonObject>();
    /** reports waiting for the channel owner: {sense_id, channel_id, user_id, mode} */
    private static final List<JsonObject> reports = new ArrayList<JsonObject>();
    private static long nextReplyId = 1;

    private SenseRoutes() {
    }

    static void install(Backend backend) {
        b = backend;
        routes();
    }

    /** Forgets all sense state (for Backend.reset). */
    public static void reset() {
        synchronized (b) {
            replies.clear();
            reports.clear();
        }
    }

    // ---- for the tests: state as the app's own requests would make it, and what the server holds ----

    /** A vote of user in a channel, as posting one in the app makes it. */
    public static JsonObject addVote(long channelId, Backend.User user, String title, String... choices) {
        synchronized (b) {
            JsonObject s = ChannelRoutes.addSense(channelId, user, title, null);
            JsonArray list = new JsonArray();
            for (String choice : choices) list.add(choice);
            s.getAsJsonObject("media").add("vote", vote(title, "", list));
            return s;
        }
    }

    /** A report of a sense by user, as the report menu makes it. */
    public static void report(String senseId, Backend.User user, String mode) {
        synchronized (b) {
            JsonObject s = ChannelRoutes.sense(Long.parseLong(senseId));
            JsonObject r = new JsonObject();
            r.addProperty("sense_id", s.get("id").getAsLong());
            r.add("channel_id", s.getAsJsonObject("channel").get("id"));
            r.addProperty("user_id", user.id);
            r.addProperty("mode", mode);
            reports.add(r);
        }
    }

    /** The reports of a channel's senses not handled yet: "senseId:mode" each, latest first. */
    public static List<String> reports(long channelId) {
        synchronized (b) {
            List<String> out = new ArrayList<String>();
            for (int i = reports.size() - 1; i >= 0; i--) {
                JsonObject r = reports.get(i);
                if (r.get("channel_id").getAsLong() == channelId) {
                    out.add(r.get("sense_id").getAsString() + ":" + r.get("mode").getAsString());
                }
            }
            return out;
        }
    }

    public static Set<Long> likers(String senseId) {
        synchronized (b) {
            return ids(ChannelRoutes.sense(Long.parseLong(senseId)), "_likers");
        }
    }

    public static Set<Long> viewers(String senseId) {
        synchronized (b) {
            return ids(ChannelRoutes.sense(Long.parseLong(senseId)), "_viewers");
        }
    }

    /** The replies of a sense, oldest first. */
    public static List<String> replies(String senseId) {
        synchronized (b) {
            List<String> out = new ArrayList<String>();
            for (JsonObject r : replies) {
                if (senseId.equals(r.get("target_id").getAsString())) out.add(r.get("content").getAsString());
            }
            return out;
        }
    }

    // ---- helpers ----

    /** The caller by token, or null for a visitor who is not logged in. */
    private static Backend.User caller(Backend.Call c) {
        for (Backend.User u : b.users.values()) {
            if (u.token != null && u.token.equals(c.token)) return u;
        }
        return null;
    }

    private static JsonObject channelOr404(String id) {
        JsonObject ch = ChannelRoutes.channel(parseLong(id));
        if (ch == null) throw new Backend.Fail(404, "频道不存在");
        return ch;
    }

    private static JsonObject senseOr404(String id) {
        JsonObject s = ChannelRoutes.sense(parseLong(id));
        if (s == null) throw new Backend.Fail(404, "内容不存在");
        return s;
    }

    private static long owner(JsonObject channel) {
        return channel.getAsJsonObject("user").get("id").getAsLong();
    }

    private static JsonObject ownChannel(Backend.Call c, String id) {
        JsonObject ch = channelOr404(id);
        if (owner(ch) != b.me(c).id) throw new Backend.Fail(1, "只有频道主可以管理频道");
        return ch;
    }

    private static long senseOwner(JsonObject s) {
        return s.getAsJsonObject("user").get("id").getAsLong();
    }

    private static JsonObject senseChannel(JsonObject s) {
        return ChannelRoutes.channel(s.getAsJsonObject("channel").get("id").getAsLong());
    }

    /** The user ids in a sense's server-only list. */
    private static Set<Long> ids(JsonObject s, String field) {
        Set<Long> out = new LinkedHashSet<Long>();
        if (s.has(field)) {
            for (JsonElement e : s.getAsJsonArray(field)) out.add(e.getAsLong());
        }
        return out;
    }

    /** Adds or removes uid in a sense's server-only list and stores its size under count. */
    private static void mark(JsonObject s, String field, String count, long uid, boolean add) {
        Set<Long> set = ids(s, field);
        if (add) set.add(uid); else set.remove(uid);
        JsonArray a = new JsonArray();
        for (long id : set) a.add(id);
        s.add(field, a);
        s.addProperty(count, set.size());
    }

    /** The vote order uid chose on a sense, 0 if none. */
    private static int choice(JsonObject s, long uid) {
        JsonObject votes = s.getAsJsonObject("_votes");
        return votes != null && votes.has("" + uid) ? votes.getAsJsonObject("" + uid).get("order").getAsInt() : 0;
    }

    /** The sense as viewer sees it: whether he liked it, what he voted. */
    static JsonObject view(JsonObject s, Backend.User viewer) {
        JsonObject o = ChannelRoutes.visible(s);
        long uid = viewer == null ? 0 : viewer.id;
        o.addProperty("is_liked", ids(s, "_likers").contains(uid) ? 1 : 0);
        JsonObject media = o.getAsJsonObject("media");
        if (media != null && media.has("vote")) {
            media.getAsJsonObject("vote").addProperty("my_choice", choice(s, uid));
        }
        return o;
    }

    private static JsonArray users(Collection<Long> ids) {
        JsonArray a = new JsonArray();
        for (long id : ids) {
            Backend.User u = b.users.get(id);
            if (u != null) a.add(b.userJson(u, false));
        }
        return a;
    }

    private static JsonObject replyJson(JsonObject r) {
        JsonObject o = r.deepCopy();
        Backend.User u = b.users.get(r.get("user_id").getAsLong());
        if (u != null) o.add("user", b.userJson(u, false));
        return o;
    }

    /** Recounts a sense's replies and its three latest ones. */
    private static void countReplies(JsonObject s) {
        String id = s.get("id").getAsString();
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonObject r : replies) {
            if ("sense".equals(r.get("target_type").getAsString()) && id.equals(r.get("target_id").getAsString())) {
                mine.add(r);
            }
        }
        JsonArray recent = new JsonArray();
        for (int i = Math.max(0, mine.size() - 3); i < mine.size(); i++) {
            recent.add(replyJson(mine.get(i)));
        }
        s.addProperty("replies", mine.size());
        s.add("recent_replies", recent);
    }

    /** Takes a sense out of its channel, with the reports about it. */
    private static void remove(JsonObject s) {
        ChannelRoutes.senses(s.getAsJsonObject("channel").get("id").getAsLong()).remove(s);
        dismissReports(s.get("id").getAsLong());
    }

    private static void dismissReports(long senseId) {
        for (int i = reports.size() - 1; i >= 0; i--) {
            if (reports.get(i).get("sense_id").getAsLong() == senseId) reports.remove(i);
        }
    }

    /** The reported senses of a channel, once each, latest report first. */
    private static List<JsonObject> reported(long channelId) {
        LinkedHashSet<Long> ids = new LinkedHashSet<Long>();
        for (int i = reports.size() - 1; i >= 0; i--) {
            if (reports.get(i).get("channel_id").getAsLong() == channelId) ids.add(reports.get(i).get("sense_id").getAsLong());
        }
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (long id : ids) {
            JsonObject s = ChannelRoutes.sense(id);
            if (s != null) list.add(s);
        }
        return list;
    }

    private static JsonObject vote(String title, String photo, JsonArray choices) {
        JsonObject vote = new JsonObject();
        vote.addProperty("title", title);
        vote.addProperty("photo", photo);
        vote.addProperty("total", 0);
        vote.addProperty("my_choice", 0);
        JsonArray list = new JsonArray();
        int order = 1;
        for (JsonElement e : choices) {
            JsonObject choice = new JsonObject();
            choice.addProperty("order", order++);
            choice.addProperty("title", e.getAsString());
            choice.addProperty("votes", 0);
            list.add(choice);
        }
        vote.add("choices", list);
        return vote;
    }

    private static JsonElement parse(String json) {
        try {
            return json == null || json.isEmpty() ? null : new JsonParser().parse(json);
        } catch (RuntimeException e) {
            throw new Backend.Fail(400, "格式错误");
        }
    }

    /** An uploaded file is named by its key; anything else is already a link. */
    private static String fileUrl(String keyOrUrl) {
        if (keyOrUrl == null || keyOrUrl.isEmpty() || keyOrUrl.contains("/")) return keyOrUrl;
        return b.url() + "/files/" + keyOrUrl;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The tags a new channel picks from: name, description. */
    private static final String[][] TAGS = {
            {"生活", "日常的点点滴滴"},
            {"情感", "心情和故事"},
            {"音乐", "听歌、唱歌"},
            {"电影", "看过的电影"},
            {"摄影", "拍下的照片"},
            {"打卡", "每天坚持的事"},
    };

    // ---- routes ----

    private static void routes() {
        // ---- a sense, posting one, who saw it ----
        b.on("GET", "/sense/(\\d+)", (c, m) -> view(senseOr404(m.group(1)), caller(c)));
        b.on("GET", "/senses", (c, m) -> {
            JsonArray list = new JsonArray();
            for (String id : c.param("ids").split(",")) {
                JsonObject s = ChannelRoutes.sense(parseLong(id));
                if (s != null) list.add(view(s, caller(c)));
            }
            JsonObject o = new JsonObject();
            o.add("senses", list);
            return o;
        });
        b.on("POST", "/sense/create", (c, m) -> {
            Backend.User me = b.me(c);
            JsonObject ch = channelOr404(c.param("channel_id"));
            JsonObject s = ChannelRoutes.addSense(ch.get("id").getAsLong(), me, c.param("txt"), fileUrl(c.param("src")));
            JsonObject media = s.getAsJsonObject("media");
            JsonElement choices = parse(c.param("choices"));
            if (choices != null && choices.isJsonArray()) {
                media.add("vote", vote(c.param("txt"), fileUrl(c.param("src")), choices.getAsJsonArray()));
            }
            if (c.param("song_id") != null) {
                JsonObject music = MediaRoutes.songJson(parseLong(c.param("song_id")));
                if (music == null) throw new Backend.Fail(404, "歌曲不存在");
                media.add("music", music);
            }
            if (c.param("media_id") != null) {
                JsonObject ref = ChannelRoutes.channel(parseLong(c.param("media_id")));
                if (ch.get("cate").getAsInt() == 5 && ref != null) {
                    media.add("channel", ChannelRoutes.brief(ref));
                } else {
                    JsonObject movie = new JsonObject();
                    movie.addProperty("id", c.param("media_id"));
                    media.add("movie", movie);
                }
            }
            JsonElement sticker = parse(c.param("sticker"));
            if (sticker != null && sticker.isJsonObject()) {
                JsonObject st = sticker.getAsJsonObject();
                for (String k : new String[]{"photo", "thumb"}) {
                    if (st.has(k)) st.addProperty(k, fileUrl(st.get(k).getAsString()));
                }
                st.addProperty("id", s.get("id").getAsString());
                media.add("sticker", st);
            }
            if (c.param("audio_source_url") != null) {
                JsonObject sound = new JsonObject();
                sound.addProperty("id", s.get("id").getAsLong());
                sound.addProperty("src", c.param("audio_source_url"));
                sound.addProperty("created_at", s.get("created_at").getAsLong());
                JsonElement meta = parse(c.param("meta"));
                JsonElement waveform = parse(c.param("waveform"));
                if (meta != null) sound.add("meta", meta);
                if (waveform != null) sound.add("waveform", waveform);
                media.add("sound", sound);
            }
            if (c.param("video_source_url") != null) {
                JsonObject video = new JsonObject();
                video.addProperty("src", c.param("video_source_url"));
                video.addProperty("cover", fileUrl(c.param("cover_url")));
                video.addProperty("sticker", c.param("sticker_url"));
                media.add("video", video);
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", s.get("id").getAsString());
            o.addProperty("created_at", s.get("created_at").getAsString());
            o.addProperty("r", c.param("r"));
            return o;
        });
        b.on("POST", "/sense/view", (c, m) -> {
            long me = b.me(c).id;
            for (String id : String.valueOf(c.param("ids")).split(",")) {
                JsonObject s = ChannelRoutes.sense(parseLong(id.trim()));
                if (s != null) mark(s, "_viewers", "views", me, true);
            }
            return new JsonObject();
        });
        b.on("GET", "/sense/(\\d+)/viewers", (c, m) -> {
            List<Long> all = new ArrayList<Long>(ids(senseOr404(m.group(1)), "_viewers"));
            int limit = c.param("limit") == null ? PAGE : Integer.parseInt(c.param("limit"));
            int offset = c.param("offset") == null ? 0 : Integer.parseInt(c.param("offset"));
            JsonObject o = new JsonObject();
            o.add("results", users(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))));
            if (offset + limit < all.size()) {
                o.addProperty("next", String.format("/sense/%s/viewers?limit=%d&offset=%d", m.group(1), limit, offset + limit));
            }
            return o;
        });

        // ---- likes and tips ----
        b.on("POST", "/sense/(\\d+)/like/create", (c, m) -> {
            Backend.User me = b.me(c);
            JsonObject s = senseOr404(m.group(1));
            boolean first = !ids(s, "_likers").contains(me.id);
            mark(s, "_likers", "likes", me.id, true);
            mark(s, "_viewers", "views", me.id, true);
            Backend.User owner = b.users.get(senseOwner(s));
            if (first && owner != null && owner.id != me.id) {
                ChatRoutes.notice(owner, me, 2, me.username + "喜欢了你的内容", s.get("id").getAsLong());
            }
            return new JsonObject();
        });
        b.on("POST", "/sense/(\\d+)/like/destroy", (c, m) -> {
            mark(senseOr404(m.group(1)), "_likers", "likes", b.me(c).id, false);
            return new JsonObject();
        });
        // 打赏要从钱包付钱：这里没有支付，打赏总是未付
        b.on("POST", "/senses/(\\d+)/tips", (c, m) -> {
            b.me(c);
            senseOr404(m.group(1));
            throw new Backend.Fail(402, 402, "余额不足，打赏未支付");
        });
        b.on("POST", "/senses/(\\d+)/tips/actions/cancel", (c, m) -> {
            b.me(c);
            senseOr404(m.group(1));
            throw new Backend.Fail(1, "没有打赏过");
        });
        b.on("GET", "/sense/(\\d+)/likers", (c, m) -> {
            JsonObject o = new JsonObject();
            o.add("results", users(ids(senseOr404(m.group(1)), "_likers")));
            return o;
        });
        // ---- votes ----
        b.on("POST", "/sense/(\\d+)/vote", (c, m) -> {
            Backend.User me = b.me(c);
            JsonObject s = senseOr404(m.group(1));
            JsonObject vote = s.getAsJsonObject("media").getAsJsonObject("vote");
            if (vote == null) throw new Backend.Fail(1, "这不是投票");
            if (choice(s, me.id) != 0) throw new Backend.Fail(1, "你已经投过票了");
            int order = (int) parseLong(c.param("choice_order"));
            JsonObject choice = null;
            for (JsonElement e : vote.getAsJsonArray("choices")) {
                if (e.getAsJsonObject().get("order").getAsInt() == order) choice = e.getAsJsonObject();
            }
            if (choice == null) throw new Backend.Fail(1, "没有这个选项");
            choice.addProperty("votes", choice.get("votes").getAsInt() + 1);
            vote.addProperty("total", vote.get("total").getAsInt() + 1);
            if (!s.has("_votes")) s.add("_votes", new JsonObject());
            JsonObject mine = new JsonObject();
            mine.addProperty("order", order);
            mine.addProperty("at", System.currentTimeMillis() / 1000);
            s.getAsJsonObject("_votes").add("" + me.id, mine);
            Backend.User owner = b.users.get(senseOwner(s));
            if (owner != null && owner.id != me.id) {
                ChatRoutes.voted(owner, me, s.get("id").getAsLong(), s.get("photo").getAsString(), vote.deepCopy(), order);
            }
            return new JsonObject();
        });
        b.on("GET", "/sense/(\\d+)/voters", (c, m) -> {
            JsonObject s = senseOr404(m.group(1));
            JsonArray results = new JsonArray();
            if (s.has("_votes")) {
                for (Map.Entry<String, JsonElement> e : s.getAsJsonObject("_votes").entrySet()) {
                    Backend.User u = b.users.get(Long.parseLong(e.getKey()));
                    JsonObject v = new JsonObject();
                    v.addProperty("user_id", Long.parseLong(e.getKey()));
                    v.addProperty("avatar", u == null ? "" : u.avatar);
                    v.addProperty("choice_order", e.getValue().getAsJsonObject().get("order").getAsString());
                    results.add(v);
                }
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            return o;
        });
        // ---- replies ----
        b.on("GET", "/replies/(\\w+)/(\\d+)", (c, m) -> {
            JsonArray results = new JsonArray();
            for (JsonObject r : replies) {
                if (m.group(1).equals(r.get("target_type").getAsString()) && m.group(2).equals(r.get("target_id").getAsString())) {
                    results.add(replyJson(r));
                }
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            return o;
        });
        b.on("POST", "/reply/create", (c, m) -> {
            Backend.User me = b.me(c);
            if (!"sense".equals(c.param("target_type"))) throw new Backend.Fail(1, "不能评论这个");
            JsonObject s = senseOr404(c.param("target_id"));
            String content = c.param("content");
            if (content == null || content.trim().isEmpty()) throw new Backend.Fail(1, "请输入评论内容");
            long to = c.param("reply_to_id") == null ? 0 : parseLong(c.param("reply_to_id"));
            long toUser = 0;
            for (JsonObject x : replies) {
                if (x.get("id").getAsLong() == to) toUser = x.get("user_id").getAsLong();
            }
            JsonObject r = new JsonObject();
            r.addProperty("id", nextReplyId++);
            r.addProperty("target_type", "sense");
            r.addProperty("target_id", s.get("id").getAsLong());
            r.addProperty("target_user_id", senseOwner(s));
            r.addProperty("user_id", me.id);
            r.addProperty("reply_to_id", to);
            r.addProperty("reply_to_user_id", toUser);
            r.addProperty("created_at", System.currentTimeMillis() / 1000);
            r.addProperty("content", content);
            replies.add(r);
            countReplies(s);
            // 评论告诉内容的主人，回复也告诉被回复的人
            Set<Long> told = new LinkedHashSet<Long>();
            for (long uid : new long[]{senseOwner(s), toUser}) {
                Backend.User u = b.users.get(uid);
                if (u != null && u.id != me.id && told.add(u.id)) {
                    ChatRoutes.notice(u, me, 14, me.username + "评论了你：" + content, s.get("id").getAsLong());
                }
            }
            return new JsonObject();
        });
        b.on("DELETE", "/reply/(\\d+)", (c, m) -> {
            long me = b.me(c).id;
            for (JsonObject r : replies) {
                if (m.group(1).equals(r.get("id").getAsString())) {
                    JsonObject s = ChannelRoutes.sense(r.get("target_id").getAsLong());
                    if (r.get("user_id").getAsLong() != me && (s == null || senseOwner(s) != me)) {
                        throw new Backend.Fail(1, "不能删除别人的评论");
                    }
                    replies.remove(r);
                    if (s != null) countReplies(s);
                    return new JsonObject();
                }
            }
            throw new Backend.Fail(404, "评论不存在");
        });

        // ---- reports and moderation ----
        b.on("POST", "/indict/sense/(\\d+)", (c, m) -> {
            report(senseOr404(m.group(1)).get("id").getAsString(), b.me(c), c.param("mode"));
            return new JsonObject();
        });
        b.on("POST", "/indictment/reply/(\\d+)", (c, m) -> {
            b.me(c);
            for (JsonObject r : replies) {
                if (m.group(1).equals(r.get("id").getAsString())) return new JsonObject();
            }
            throw new Backend.Fail(404, "评论不存在");
        });
        b.on("POST", "/sense/(\\d+)/(fold|destroy|erase|indict/ignore)", (c, m) -> {
            long me = b.me(c).id;
            JsonObject s = senseOr404(m.group(1));
            boolean channelOwner = owner(senseChannel(s)) == me;
            switch (m.group(2)) {
                case "erase":
                    // 不再看此内容：记在这个用户的设备上，服务器不用做什么
                    break;
                case "destroy":
                    if (senseOwner(s) != me && !channelOwner) throw new Backend.Fail(1, "只能删除自己的内容");
                    remove(s);
                    break;
                case "fold":
                    if (!channelOwner) throw new Backend.Fail(1, "只有频道主可以折叠");
                    remove(s);
                    break;
                default:
                    if (!channelOwner) throw new Backend.Fail(1, "只有频道主可以处理举报");
                    dismissReports(s.get("id").getAsLong());
            }
            return new JsonObject();
        });
        b.on("GET", "/channel/(\\d+)/senses/indicted/count", (c, m) -> {
            JsonObject ch = ownChannel(c, m.group(1));
            JsonObject o = new JsonObject();
            o.addProperty("un_process_senses", reported(ch.get("id").getAsLong()).size());
            return o;
        });
        b.on("GET", "/channel/(\\d+)/senses/indicted", (c, m) -> {
            JsonObject ch = ownChannel(c, m.group(1));
            Backend.User me = b.me(c);
            JsonArray list = new JsonArray();
            for (JsonObject s : reported(ch.get("id").getAsLong())) list.add(view(s, me));
            JsonObject o = new JsonObject();
            o.add("senses", list);
            o.addProperty("count", list.size());
            return o;
        });
        // ---- creating and managing one's own channels ----
        b.on("GET", "/categories", (c, m) -> {
            JsonArray tags = new JsonArray();
            for (int i = 0; i < TAGS.length; i++) {
                JsonObject t = new JsonObject();
                t.addProperty("id", i + 1);
                t.addProperty("name", TAGS[i][0]);
                t.addProperty("description", TAGS[i][1]);
                tags.add(t);
            }
            JsonObject o = new JsonObject();
            o.add("tags", tags);
            return o;
        });
        b.on("POST", "/channel/create", (c, m) -> {
            Backend.User me = b.me(c);
            String name = c.param("name");
            if (name == null || name.trim().isEmpty()) throw new Backend.Fail(1, "频道名不能为空");
            for (JsonObject ch : ChannelRoutes.channels()) {
                if (ch.get("name").getAsString().equals(name)) throw new Backend.Fail(1, "频道名已经存在");
            }
            JsonObject ch = ChannelRoutes.addChannel(me, name, (int) parseLong(c.param("cate")), c.param("description"));
            ch.addProperty("tags", String.valueOf(c.param("tags")));
            JsonElement config = parse(c.param("config"));
            if (config != null && config.isJsonObject()) ch.add("config", config);
            JsonObject o = new JsonObject();
            o.addProperty("channel_id", ch.get("id").getAsString());
            return o;
        });
        b.on("POST", "/channel/(\\d+)/update", (c, m) -> {
            JsonObject ch = ownChannel(c, m.group(1));
            JsonElement config = parse(c.param("config"));
            if (config != null && config.isJsonObject()) {
                JsonObject merged = ch.getAsJsonObject("config");
                for (Map.Entry<String, JsonElement> e : config.getAsJsonObject().entrySet()) merged.add(e.getKey(), e.getValue());
            }
            if (c.param("description") != null) ch.addProperty("description", c.param("description"));
            if (c.param("ref") != null) {
                JsonArray refs = new JsonArray();
                for (String id : c.param("ref").split(",")) {
                    JsonObject ref = ChannelRoutes.channel(parseLong(id.trim()));
                    if (ref != null) {
                        JsonObject r = new JsonObject();
                        r.addProperty("id", ref.get("id").getAsString());
                        r.add("name", ref.get("name"));
                        r.add("icon", ref.get("icon"));
                        r.addProperty("cate", ref.get("cate").getAsString());
                        refs.add(r);
                    }
                }
                ch.add("refs", refs);
            }
            return new JsonObject();
        });
        b.on("GET", "/user/(\\d+)/own/channels", (c, m) -> {
            long uid = parseLong(m.group(1));
            JsonArray own = new JsonArray();
            for (JsonObject ch : ChannelRoutes.channels()) {
                if (owner(ch) == uid) {
                    JsonObject r = new JsonObject();
                    r.addProperty("id", ch.get("id").getAsString());
                    r.add("name", ch.get("name"));
                    r.add("icon", ch.get("icon"));
                    r.add("is_active", ch.get("is_active"));
                    r.addProperty("verify", 1);
                    r.add("created_at", ch.get("created_at"));
                    own.add(r);
                }
            }
            JsonObject o = new JsonObject();
            o.add("own_channels", own);
            return o;
        });
        b.on("GET", "/channel/(\\d+)/material", (c, m) -> {
            // 贴纸频道的素材：频道里贴过的图
            JsonArray results = new JsonArray();
            Set<String> seen = new LinkedHashSet<String>();
            for (JsonObject s : ChannelRoutes.senses(channelOr404(m.group(1)).get("id").getAsLong())) {
                String photo = s.get("photo").getAsString();
                if (!photo.isEmpty() && seen.add(photo)) {
                    JsonObject r = new JsonObject();
                    r.addProperty("src", photo);
                    results.add(r);
                }
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            return o;
        });
    }
}
