// Stand-in for the app's backend: the chat endpoints, registered on the in-memory server (see Backend):
// messages, history, catalogs, notices and votes received, contacts and block list, service accounts' menus,
// chat rooms (and their topics), red envelopes and the wallet. The chat socket server beside it (see ChatServer)
// pushes each message to its receivers. The public static methods let the tests (and the other route files) act
// as another user's app would. No real money: a wallet holds only what red envelopes brought it, and a recharge
// is never paid.
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ChatRoutes {

    /** 聊天室人数上限 */
    private static final int ROOM_CAPACITY = 50;
    /** 新建的聊天室满这么多人才解锁 */
    private static final int ROOM_UNLOCK_MEMBERS = 3;
    private static final int PAGE = 20;

    /** One message: the body the client sent (or the server built), plus the server's own fields. */
    static class Message {
        long mid;
        long fuid;
        long tuid;
        boolean room;
        /** a system notice (a like, a vote...): listed by /imnotice/list, in no conversation */
        boolean notice;
        long time;
        JsonObject body;
    }

    static class Room {
        long id;
        String topic;
        String icon;
        String desc;
        long manager;
        int lock = 1;
        long updated;
        final LinkedHashSet<Long> members = new LinkedHashSet<Long>();
        final Set<Long> kicked = new HashSet<Long>();
    }

    static class Hongbao {
        String uuid;
        long payer;
        long toUid;
        int amount;
        int count;
        String remarks;
        long createdAt;
        /** {uid, amount, time} each */
        final List<long[]> recipients = new ArrayList<long[]>();
    }

    private static ChatRoutes sInstance;

    private final Backend b;
    final ChatServer server;

    final List<Message> messages = new ArrayList<Message>();
    private final List<Message> notices = new ArrayList<Message>();
    /** votes on each user's posts, {voter, sense id, choice, time} with the sense's photo and vote */
    private final Map<Long, List<JsonObject>> votesReceived = new HashMap<Long, List<JsonObject>>();
    private long nextMid = 1;
    /** mids their receiver acknowledged */
    private final Set<Long> received = new HashSet<Long>();
    /** "<uid>|<catalogId>" -> the last mid that user deleted there */
    private final Map<String, Long> deleted = new HashMap<String, Long>();
    private final Map<Long, LinkedHashSet<Long>> contacts = new HashMap<Long, LinkedHashSet<Long>>();
    private final Map<Long, LinkedHashSet<Long>> blocked = new HashMap<Long, LinkedHashSet<Long>>();
    final Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
    private long nextRoomId = 1;
    /** user -> the room the user is in */
    private final Map<Long, Long> roomOf = new HashMap<Long, Long>();
    private final Map<String, Hongbao> hongbaos = new HashMap<String, Hongbao>();
    /** wallet balances in fen */
    final Map<Long, Integer> balances = new HashMap<Long, Integer>();

    /** The wallets (fen by user), for the other route files. */
    static Map<Long, Integer> balances() {
        return sInstance.balances;
    }
    /** recharge id -> {uid, amount} */
    private final Map<Long, long[]> recharges = new HashMap<Long, long[]>();
    private long nextRechargeId = 1;
    /** 聊天室话题 -> its id (rooms of the same topic share it) */
    private final Map<String, Long> topicIds = new HashMap<String, Long>();
    /** 服务号 id -> the options of its chat's bottom menu */
    private final Map<Long, JsonArray> serviceMenus = new HashMap<Long, JsonArray>();

    private ChatRoutes(Backend b) throws IOException {
        this.b = b;
        server = new ChatServer(b);
    }

    static void install(Backend b) {
        try {
            sInstance = new ChatRoutes(b);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        sInstance.routes();
    }

    /** Forgets all chat state (for Backend.reset); the socket server keeps running. */
    static void reset() {
        ChatRoutes r = sInstance;
        synchronized (r.b) {
            r.messages.clear();
            r.notices.clear();
            r.votesReceived.clear();
            r.received.clear();
            r.deleted.clear();
            r.contacts.clear();
            r.blocked.clear();
            r.rooms.clear();
            r.roomOf.clear();
            r.hongbaos.clear();
            r.balances.clear();
            r.recharges.clear();
            r.serviceMenus.clear();
            r.topicIds.clear();
        }
    }

    /** Whether the user is logged in on the chat socket (for tests). */
    public static boolean online(long uid) {
        return sInstance.server.isOnline(uid);
    }

    /** The users present in the channel, by the socket's channel packets (for tests). */
    public static List<Long> channelUsers(long channelId) {
        return sInstance.server.channelUsers(channelId);
    }

    /** The user sends a text message, as the user's own app would through sendPmsg (for tests); returns its mid. */
    public static long send(Backend.User from, long tuid, boolean room, String text) {
        JsonObject body = new JsonObject();
        body.addProperty("fuid", String.valueOf(from.id));
        body.addProperty("tuid", String.valueOf(tuid));
        body.addProperty("msg", text);
        body.addProperty("op", 1);
        body.addProperty("seq", String.valueOf(System.nanoTime()));
        if (room) {
            body.addProperty("chatroom", 1);
        }
        body.addProperty("type", 1);
        JsonObject packet = packet("smsg", body);
        JsonObject out;
        synchronized (sInstance.b) {
            out = (JsonObject) sInstance.sendMessage(from, packet.toString()).json;
        }
        if (!out.has("mid")) {
            throw new IllegalStateException(out.toString());
        }
        return out.get("mid").getAsLong();
    }

    /** The user creates a chat room, as the user's own app would (for tests); returns its id. */
    public static long createRoom(Backend.User manager, String topic) {
        ChatRoutes r = sInstance;
        synchronized (r.b) {
            Room room = new Room();
            room.id = r.nextRoomId++;
            room.manager = manager.id;
            room.topic = topic;
            room.icon = manager.avatar;
            room.updated = now();
            r.rooms.put(room.id, room);
            r.join(manager, room);
            return room.id;
        }
    }

    /** The user enters the room, as the user's own app would (for tests). */
    public static void enterRoom(Backend.User u, long roomId) {
        synchronized (sInstance.b) {
            sInstance.join(u, sInstance.room(roomId));
        }
    }

    /** The members of the room, in the order they came. */
    public static List<Long> members(long roomId) {
        synchronized (sInstance.b) {
            return new ArrayList<Long>(sInstance.room(roomId).members);
        }
    }

    /** The owner has the other user among the contacts, as after adding from another device (for tests). */
    public static void contact(Backend.User owner, Backend.User other) {
        synchronized (sInstance.b) {
            set(sInstance.contacts, owner.id).add(other.id);
        }
    }

    /** The id of a chat room topic, as a topic link names it (for tests). */
    public static long topicId(String topic) {
        synchronized (sInstance.b) {
            return sInstance.topicIdOf(topic);
        }
    }

    private long topicIdOf(String topic) {
        return topicIds.computeIfAbsent(topic, k -> (long) topicIds.size() + 1);
    }

    /** Makes the user a service account whose chat shows options as its bottom menu (for tests). */
    public static void serviceMenu(Backend.User account, JsonArray options) {
        synchronized (sInstance.b) {
            sInstance.serviceMenus.put(account.id, options);
        }
    }

    /** Whether the owner blocked the other user (for tests). */
    public static boolean blocked(Backend.User owner, Backend.User other) {
        synchronized (sInstance.b) {
            return set(sInstance.blocked, owner.id).contains(other.id);
        }
    }

    /**
     * Files a notice for a user (someone liked or commented on the user's post: type 2 or 14 with the sense, else
     * 1) and pushes it at once when the user is connected; for the other routes and for tests. Returns its mid.
     */
    public static long notice(Backend.User to, Backend.User from, int type, String text, long senseId) {
        ChatRoutes r = sInstance;
        synchronized (r.b) {
            Message msg = new Message();
            msg.mid = r.nextMid++;
            msg.fuid = from.id;
            msg.tuid = to.id;
            msg.notice = true;
            msg.time = now();
            msg.body = new JsonObject();
            msg.body.addProperty("type", type);
            msg.body.addProperty("msg", text);
            msg.body.addProperty("op", 1);
            if (senseId > 0) {
                msg.body.addProperty("sense_id", senseId);
            }
            r.notices.add(msg);
            r.server.push(to.id, packet("smsg", socketBody(msg, false)));
            return msg.mid;
        }
    }

    /**
     * A user voted on another user's vote post (vote: the post's vote as the app reads it, {title, choices:[{title}]};
     * choice from 1): listed by /user/<owner>/receive/votes; for the post routes and for tests.
     */
    public static void voted(Backend.User owner, Backend.User voter, long senseId, String photo, JsonObject vote, int choice) {
        ChatRoutes r = sInstance;
        synchronized (r.b) {
            JsonObject o = new JsonObject();
            o.addProperty("sense_id", senseId);
            o.addProperty("user_id", voter.id);
            o.addProperty("username", voter.username);
            o.addProperty("avatar", voter.avatar);
            o.addProperty("photo", photo);
            o.add("vote", vote);
            o.addProperty("choose", choice);
            o.addProperty("created_at", now());
            List<JsonObject> list = r.votesReceived.get(owner.id);
            if (list == null) {
                r.votesReceived.put(owner.id, list = new ArrayList<JsonObject>());
            }
            list.add(0, o);
        }
    }

    private void routes() {
        // ---- 连接 ----
        b.on("POST", "/imagent/server", (c, m) -> {
            JsonObject o = new JsonObject();
            o.addProperty("server", "127.0.0.1:" + server.port());
            o.addProperty("ip", "127.0.0.1");
            return o;
        });

        // ---- 消息 ----
        b.on("POST", "/imuser/sendPmsg", (c, m) -> sendMessage(b.me(c), c.body));
        b.on("GET", "/immsg/privateHistory", (c, m) -> {
            Backend.User me = b.me(c);
            String[] ids = String.valueOf(c.param("tid")).split("_");
            if (ids.length != 2 || !(ids[0].equals("" + me.id) || ids[1].equals("" + me.id))) {
                throw new Backend.Fail(1, "没有这个对话");
            }
            long peer = Long.parseLong(ids[0].equals("" + me.id) ? ids[1] : ids[0]);
            long since = deletedMark(me.id, "P:" + peer);
            List<Message> list = new ArrayList<Message>();
            for (Message msg : messages) {
                if (!msg.room && msg.mid > since && (msg.fuid == me.id && msg.tuid == peer || msg.fuid == peer && msg.tuid == me.id)) {
                    list.add(msg);
                }
            }
            return history(list, c, me.id);
        });
        b.on("GET", "/imagent/chatroom/roomhistory", (c, m) -> {
            Backend.User me = b.me(c);
            long roomId = longParam(c, "room_id");
            List<Message> list = new ArrayList<Message>();
            for (Message msg : messages) {
                if (msg.room && msg.tuid == roomId) {
                    list.add(msg);
                }
            }
            return history(list, c, me.id);
        });
        b.on("GET", "/immsg/msg_details", (c, m) -> {
            Backend.User me = b.me(c);
            JsonArray results = new JsonArray();
            for (long mid : longList(c.param("mids"))) {
                Message msg = find(mid);
                if (msg != null && catalogId(msg, me.id) != null) {
                    results.add(messageJson(msg, me.id));
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("count", results.size());
            o.addProperty("total", results.size());
            o.add("results", results);
            return o;
        });
        // the app acknowledges messages it received with /immsg/exist (UnreceiveMsgProcessor.markMsgReceived)
        b.on("POST", "/immsg/(set_read|exist)", (c, m) -> {
            Backend.User me = b.me(c);
            for (long mid : longList(c.param("mids"))) {
                Message msg = find(mid);
                if (msg != null && !msg.room && msg.tuid == me.id) {
                    received.add(mid);
                }
            }
            return new JsonObject();
        });
        b.on("GET", "/imnotice/list", (c, m) -> {
            Backend.User me = b.me(c);
            long before = c.param("next_mid") == null ? Long.MAX_VALUE : longParam(c, "next_mid");
            List<Message> mine = new ArrayList<Message>();
            for (Message msg : notices) {
                if (msg.tuid == me.id) {
                    mine.add(msg);
                }
            }
            JsonObject o = history(mine, c, me.id, before);
            o.addProperty("total", mine.size());
            return o;
        });
        b.on("GET", "/user/(\\d+)/receive/votes", (c, m) -> {
            Backend.User me = b.me(c);
            if (me.id != Long.parseLong(m.group(1))) {
                throw new Backend.Fail(1, "只能查看自己收到的投票");
            }
            List<JsonObject> all = votesReceived.containsKey(me.id) ? votesReceived.get(me.id) : new ArrayList<JsonObject>();
            int offset = c.param("offset") == null ? 0 : Integer.parseInt(c.param("offset"));
            JsonArray results = new JsonArray();
            for (int i = offset; i < all.size() && results.size() < PAGE; i++) {
                results.add(all.get(i));
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            o.addProperty("next", offset + PAGE < all.size() ? "/user/" + me.id + "/receive/votes?offset=" + (offset + PAGE) : "");
            return o;
        });

        // ---- 对话列表 ----
        b.on("GET", "/imcatalog/list", (c, m) -> {
            Backend.User me = b.me(c);
            List<Map.Entry<String, Message>> all = catalogs(me.id);
            long nextMid = c.param("next_mid") == null ? Long.MAX_VALUE : longParam(c, "next_mid");
            int limit = c.param("limit") == null ? 40 : Integer.parseInt(c.param("limit"));
            JsonArray results = new JsonArray();
            long last = 0;
            boolean more = false;
            for (Map.Entry<String, Message> e : all) {
                if (e.getValue().mid >= nextMid) {
                    continue;
                }
                if (results.size() == limit) {
                    more = true;
                    break;
                }
                results.add(catalogJson(e.getKey(), e.getValue(), me.id));
                last = e.getValue().mid;
            }
            JsonObject o = new JsonObject();
            o.addProperty("count", all.size());
            o.add("results", results);
            o.addProperty("nextmid", more ? String.valueOf(last) : "0");
            return o;
        });
        b.on("GET", "/imcatalog/getSticks", (c, m) -> {
            b.me(c);
            // nothing pins a catalog here: the app's code never calls the pin endpoint
            JsonObject o = new JsonObject();
            o.addProperty("count", 0);
            o.add("results", new JsonArray());
            o.addProperty("nextmid", "0");
            return o;
        });
        b.on("POST", "/imcatalog/del", (c, m) -> {
            Backend.User me = b.me(c);
            deleted.put(me.id + "|" + c.param("tid"), nextMid - 1);
            return new JsonObject();
        });
        b.on("GET", "/imcatalog/unread_catalog_mids", (c, m) -> {
            Backend.User me = b.me(c);
            int limit = c.param("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(c.param("limit"));
            JsonArray list = new JsonArray();
            for (Message msg : messages) {
                String id = catalogId(msg, me.id);
                if (list.size() < limit && !msg.room && msg.tuid == me.id && !received.contains(msg.mid)
                        && msg.mid > deletedMark(me.id, id)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("mid", msg.mid);
                    o.addProperty("catalogId", id);
                    o.addProperty("is_active", 1);
                    o.addProperty("is_notice", false);
                    list.add(o);
                }
            }
            JsonObject o = new JsonObject();
            o.add("catalogs_to_mids", list);
            return o;
        });

        // ---- 联系人 ----
        b.on("GET", "/imcontact/list", (c, m) -> {
            Backend.User me = b.me(c);
            JsonArray results = new JsonArray();
            for (long id : set(contacts, me.id)) {
                JsonObject o = new JsonObject();
                o.addProperty("userid", id);
                o.addProperty("catalogid", "P:" + id);
                results.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("results", results);
            return o;
        });
        b.on("POST", "/imcontact/add", (c, m) -> {
            Backend.User me = b.me(c);
            long id = longParam(c, "contact_id");
            if (b.users.get(id) == null || id == me.id) {
                throw new Backend.Fail(1, "用户不存在");
            }
            set(contacts, me.id).add(id);
            return new JsonObject();
        });
        b.on("POST", "/imcontact/del", (c, m) -> {
            Backend.User me = b.me(c);
            set(contacts, me.id).remove(longParam(c, "contact_id"));
            return new JsonObject();
        });
        b.on("GET", "/imcontact/system_account_list", (c, m) -> {
            b.me(c);
            // this server has no official accounts
            JsonObject o = new JsonObject();
            o.add("results", new JsonArray());
            return o;
        });
        b.on("GET", "/im/users", (c, m) -> {
            JsonArray users = new JsonArray();
            for (long id : longList(c.param("user_ids"))) {
                Backend.User u = b.users.get(id);
                if (u != null) {
                    users.add(b.userJson(u, false));
                }
            }
            JsonObject o = new JsonObject();
            o.add("users", users);
            return o;
        });
        b.on("POST", "/hate/(\\d+)", (c, m) -> {
            Backend.User me = b.me(c);
            long id = Long.parseLong(m.group(1));
            if (b.users.get(id) == null || id == me.id) {
                throw new Backend.Fail(1, "用户不存在");
            }
            set(blocked, me.id).add(id);
            return new JsonObject();
        });
        b.on("GET", "/user/(\\d+)/unblacklist", (c, m) -> {
            Backend.User me = b.me(c);
            if (me.id != Long.parseLong(m.group(1))) {
                throw new Backend.Fail(1, "只能查看自己的黑名单");
            }
            JsonArray users = new JsonArray();
            for (long id : set(blocked, me.id)) {
                users.add(b.userJson(b.users.get(id), false));
            }
            JsonObject o = new JsonObject();
            o.add("users", users);
            return o;
        });
        // a chat's bottom menu: only a service account has options
        b.on("GET", "/immsg/my_custom_service", (c, m) -> {
            JsonObject o = new JsonObject();
            o.add("options", serviceMenus.getOrDefault(longParam(c, "tuid"), new JsonArray()));
            return o;
        });
        b.on("GET", "/user/(\\d+)/blacklist", (c, m) -> {
            JsonArray ids = new JsonArray();
            for (long id : set(blocked, b.me(c).id)) ids.add(id);
            JsonObject o = new JsonObject();
            o.add("user_ids", ids);
            return o;
        });
        b.on("POST", "/unblack/user/(\\d+)", (c, m) -> {
            set(blocked, b.me(c).id).remove(Long.parseLong(m.group(1)));
            return new JsonObject();
        });

        // ---- 聊天室 ----
        b.on("GET", "/imagent/chatroom/getconfig", (c, m) -> {
            Backend.User me = b.me(c);
            int population = 0;
            for (Room r : rooms.values()) {
                population += r.members.size();
            }
            JsonObject o = new JsonObject();
            o.addProperty("is_ready", 1);
            o.addProperty("is_open", 1);
            o.addProperty("already_in", roomOf.containsKey(me.id) ? 1 : 0);
            o.addProperty("open_at", "00:00");
            o.addProperty("close_at", "23:59");
            o.addProperty("population", population);
            o.addProperty("room_capacity", ROOM_CAPACITY);
            return o;
        });
        b.on("POST", "/imagent/chatroom/createroom", (c, m) -> {
            Backend.User me = b.me(c);
            if (isEmpty(c.param("topic"))) {
                throw new Backend.Fail(1, "请填写聊天室的话题");
            }
            Room r = new Room();
            r.id = nextRoomId++;
            r.manager = me.id;
            r.updated = now();
            editRoom(r, c);
            rooms.put(r.id, r);
            join(me, r);
            return roomJson(r);
        });
        b.on("POST", "/imagent/chatroom/updateroominfo", (c, m) -> {
            Backend.User me = b.me(c);
            Room r = room(longParam(c, "room_id"));
            if (r.manager != me.id) {
                throw new Backend.Fail(1, "只有房主可以修改聊天室");
            }
            editRoom(r, c);
            return roomJson(r);
        });
        b.on("POST", "/imagent/chatroom/enter", (c, m) -> {
            Backend.User me = b.me(c);
            Room r = room(longParam(c, "room_id"));
            if (r.kicked.contains(me.id)) {
                throw new Backend.Fail(603, "你已被房主请出这个聊天室");
            }
            if (!r.members.contains(me.id) && r.members.size() >= ROOM_CAPACITY) {
                throw new Backend.Fail(1, "聊天室已满");
            }
            join(me, r);
            return roomJson(r);
        });
        // a topic link: the first room of that topic with room for one more
        b.on("POST", "/imagent/chatroom/enterbytopic", (c, m) -> {
            Backend.User me = b.me(c);
            for (Room r : rooms.values()) {
                if (topicIdOf(r.topic) == longParam(c, "topic_id") && !r.kicked.contains(me.id)
                        && (r.members.contains(me.id) || r.members.size() < ROOM_CAPACITY)) {
                    join(me, r);
                    return roomJson(r);
                }
            }
            throw new Backend.Fail(1, "这个话题还没有聊天室");
        });
        b.on("POST", "/imagent/chatroom/leavingroom", (c, m) -> {
            Backend.User me = b.me(c);
            Long id = roomOf.get(me.id);
            if (id == null) {
                return new JsonObject();
            }
            Room r = rooms.get(id);
            leave(me, r);
            return roomJson(r);
        });
        b.on("POST", "/imagent/chatroom/kickuser", (c, m) -> {
            Backend.User me = b.me(c);
            Long id = roomOf.get(me.id);
            Room r = id == null ? null : rooms.get(id);
            if (r == null || r.manager != me.id) {
                throw new Backend.Fail(1, "只有房主可以请人出去");
            }
            Backend.User who = b.users.get(longParam(c, "kick_id"));
            if (who == null || who.id == me.id || !r.members.contains(who.id)) {
                throw new Backend.Fail(1, "这个人不在聊天室里");
            }
            notifyRoom(r, me.id, "kick", who.id, who.username + "被房主请出了聊天室", 0);
            r.kicked.add(who.id);
            leave(who, r);
            return new JsonObject();
        });
        b.on("GET", "/imagent/chatroom/queryroominfo", (c, m) -> {
            b.me(c);
            return roomJson(room(longParam(c, "room_id")));
        });
        b.on("GET", "/imagent/chatroom/queryrecentbypage", (c, m) -> {
            b.me(c);
            List<Room> list = openRooms();
            Collections.sort(list, (x, y) -> Long.compare(y.updated, x.updated));
            String after = c.param("room_id");
            int from = 0;
            for (int i = 0; after != null && i < list.size(); i++) {
                if (after.equals(String.valueOf(list.get(i).id))) {
                    from = i + 1;
                }
            }
            return roomList(list.subList(Math.min(from, list.size()), Math.min(from + PAGE, list.size())));
        });
        b.on("GET", "/imagent/chatroom/queryrandom", (c, m) -> {
            b.me(c);
            List<Room> list = new ArrayList<Room>();
            for (Room r : openRooms()) {
                if (r.members.size() < ROOM_CAPACITY) {
                    list.add(r);
                }
            }
            Collections.shuffle(list);
            return roomList(list.subList(0, Math.min(PAGE, list.size())));
        });
        b.on("GET", "/imuser/myIncome", (c, m) -> {
            b.me(c);
            // no money flows to a room manager here
            JsonObject o = new JsonObject();
            o.addProperty("my_income", "0");
            return o;
        });

        // ---- 频道在线用户 (from the socket's channel presence) ----
        b.on("GET", "/imchannel/list", (c, m) -> {
            List<Long> ids = server.channelUsers(longParam(c, "channel_id"));
            int limit = c.param("limit") == null ? ids.size() : Integer.parseInt(c.param("limit"));
            JsonArray users = new JsonArray();
            for (long id : ids) {
                Backend.User u = b.users.get(id);
                if (u != null && users.size() < limit) {
                    users.add(b.userJson(u, false));
                }
            }
            JsonObject o = new JsonObject();
            o.add("users", users);
            o.addProperty("count", ids.size());
            return o;
        });
        b.on("GET", "/imchannel/olUsersCount", (c, m) -> {
            JsonObject o = new JsonObject();
            o.addProperty("count", server.channelUsers(longParam(c, "channel_id")).size());
            return o;
        });

        // ---- 红包 ----
        b.on("POST", "/hongbao/group", (c, m) -> {
            Backend.User me = b.me(c);
            JsonObject in = json(c.body);
            int amount = in.has("amount") ? in.get("amount").getAsInt() : 0;
            int count = in.has("count") ? in.get("count").getAsInt() : 1;
            if (amount <= 0 || count <= 0 || amount < count) {
                throw new Backend.Fail(1, "每个红包至少0.01元");
            }
            long to = in.has("to_uid") ? in.get("to_uid").getAsLong() : 0;
            if (in.has("to_uid") && b.users.get(to) == null) {
                throw new Backend.Fail(1, "用户不存在");
            }
            int balance = balance(me.id);
            if (balance < amount) {
                throw new Backend.Fail(1, "余额不足，请先充值");
            }
            balances.put(me.id, balance - amount);
            Hongbao h = new Hongbao();
            h.uuid = UUID.randomUUID().toString();
            h.payer = me.id;
            h.toUid = to;
            h.amount = amount;
            h.count = count;
            h.remarks = in.has("remarks") ? in.get("remarks").getAsString() : "";
            h.createdAt = now();
            hongbaos.put(h.uuid, h);
            return hongbaoResult(h);
        });
        b.on("GET", "/hongbao/([^/]+)", (c, m) -> {
            b.me(c);
            return hongbaoResult(hongbao(m.group(1)));
        });
        b.on("POST", "/hongbao/([^/]+)/actions/claim", (c, m) -> {
            Backend.User me = b.me(c);
            Hongbao h = hongbao(m.group(1));
            if (h.toUid != 0 && h.toUid != me.id) {
                throw new Backend.Fail(1, "这个红包不是发给你的");
            }
            for (long[] r : h.recipients) {
                if (r[0] == me.id) {
                    return hongbaoResult(h);
                }
            }
            if (h.recipients.size() >= h.count) {
                return hongbaoResult(h);
            }
            int left = h.amount;
            for (long[] r : h.recipients) {
                left -= r[1];
            }
            int share = left / (h.count - h.recipients.size());
            if (h.recipients.size() == h.count - 1) {
                share = left;
            }
            h.recipients.add(new long[]{me.id, share, now()});
            balances.put(me.id, balance(me.id) + share);
            Matcher room = Pattern.compile("im://notify_room_hongbao/(\\d+)").matcher(c.body);
            if (room.find() && rooms.containsKey(Long.parseLong(room.group(1)))) {
                notifyRoom(rooms.get(Long.parseLong(room.group(1))), me.id, "gethongbao", me.id,
                        me.username + "领取了" + b.users.get(h.payer).username + "的红包", 1);
            }
            return hongbaoResult(h);
        });

        // ---- 钱包 ----
        b.on("GET", "/app/account\\.php", (c, m) -> {
            Backend.User me = b.me(c);
            if (!"getBalance".equals(c.param("action"))) {
                throw new Backend.Fail(1, "不支持的操作");
            }
            JsonObject o = new JsonObject();
            o.addProperty("balance", balance(me.id));
            o.addProperty("user_id", me.id);
            o.addProperty("code", 0);
            return o;
        });
        b.on("POST", "/app/recharge\\.php", (c, m) -> {
            Backend.User me = b.me(c);
            long amount = longParam(c, "amount");
            if (amount <= 0) {
                throw new Backend.Fail(1, "充值金额必须大于0元");
            }
            long id = nextRechargeId++;
            recharges.put(id, new long[]{me.id, amount});
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("user_id", me.id);
            o.addProperty("type", "recharge");
            o.addProperty("description", "余额充值");
            o.addProperty("amount", amount);
            o.addProperty("created_at", now());
            return o;
        });
        b.on("GET", "/wallet/recharges/(\\d+)", (c, m) -> {
            Backend.User me = b.me(c);
            long[] r = recharges.get(Long.parseLong(m.group(1)));
            if (r == null || r[0] != me.id) {
                throw new Backend.Fail(404, "没有这笔充值");
            }
            // no payment ever reaches this server, so a recharge stays unpaid
            JsonObject o = new JsonObject();
            o.addProperty("status", 1);
            o.addProperty("description", "未收到付款，充值未完成");
            o.addProperty("price", 0);
            return o;
        });
        b.on("GET", "/activity/recharge-status", (c, m) -> {
            JsonObject o = new JsonObject();
            o.addProperty("has_recharge_award", false);
            // the wallet screen's entry labels come from here
            o.addProperty("recharge_copy", "充值");
            o.addProperty("recharge_subtitle_copy", "支付宝、微信支付");
            o.addProperty("withdraw_copy", "提现");
            o.addProperty("awards_copy", "充值活动");
            o.addProperty("qa_copy", "常见问题");
            o.addProperty("powered_by_copy", "零钱服务由第三方支付提供");
            return o;
        });
    }

    // ---- 消息 ----

    /** sendPmsg: a new message (op 1 with seq) or a change of a sent one (mid); answered whole, as the app's legacy reply. */
    private Backend.Whole sendMessage(Backend.User me, String raw) {
        JsonObject in = json(raw);
        JsonObject body = in.has("body") && in.get("body").isJsonObject() ? in.getAsJsonObject("body") : null;
        if (body == null || !body.has("tuid")) {
            return sendError("消息格式不对");
        }
        Message msg;
        long mid = body.has("mid") ? body.get("mid").getAsLong() : 0;
        if (mid > 0) {
            msg = find(mid);
            if (msg == null || msg.fuid != me.id) {
                return sendError("消息不存在");
            }
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                msg.body.add(e.getKey(), e.getValue());
            }
        } else {
            boolean room = body.has("chatroom") && body.get("chatroom").getAsInt() == 1;
            long tuid = body.get("tuid").getAsLong();
            if (room) {
                Room r = rooms.get(tuid);
                if (r == null || !r.members.contains(me.id)) {
                    return sendError("你已不在这个聊天室");
                }
            } else if (b.users.get(tuid) == null) {
                return sendError("用户不存在");
            } else if (set(blocked, tuid).contains(me.id)) {
                return sendError("对方拒收了你的消息");
            }
            msg = new Message();
            msg.mid = nextMid++;
            msg.fuid = me.id;
            msg.tuid = tuid;
            msg.room = room;
            msg.time = now();
            msg.body = body.deepCopy();
            messages.add(msg);
            if (room) {
                rooms.get(tuid).updated = msg.time;
            }
        }
        deliver(msg, me.id);
        JsonObject out = new JsonObject();
        out.addProperty("code", 0);
        out.addProperty("mid", msg.mid);
        out.add("recv", packet("smsg", socketBody(msg, true)));
        return new Backend.Whole(out);
    }

    private static Backend.Whole sendError(String message) {
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        JsonObject out = new JsonObject();
        out.addProperty("code", 1);
        out.add("err", err);
        return new Backend.Whole(out);
    }

    /** Pushes the message to its receivers that are connected: the other user, or the room's members but one. */
    private void deliver(Message msg, long except) {
        String cmd = msg.body.has("action_type") ? "notify" : "smsg";
        List<Long> to = new ArrayList<Long>();
        if (msg.room) {
            Room r = rooms.get(msg.tuid);
            if (r != null) {
                to.addAll(r.members);
            }
        } else {
            to.add(msg.tuid);
        }
        for (long uid : to) {
            if (uid != except) {
                server.push(uid, packet(cmd, socketBody(msg, false)));
            }
        }
    }

    /** A room notice (enter, leave, kick, unlock, managerchange, gethongbao); show 1 keeps it as a room message. */
    private void notifyRoom(Room r, long actor, String action, long actionUser, String text, int show) {
        Message msg = new Message();
        msg.mid = nextMid++;
        msg.fuid = actor;
        msg.tuid = r.id;
        msg.room = true;
        msg.time = now();
        msg.body = new JsonObject();
        msg.body.addProperty("type", "15");
        msg.body.addProperty("msg", text);
        msg.body.addProperty("op", 1);
        msg.body.addProperty("action_type", action);
        msg.body.addProperty("action_userid", String.valueOf(actionUser));
        msg.body.addProperty("show", show);
        msg.body.addProperty("notification_show_type", 0);
        if (show > 0) {
            messages.add(msg);
        }
        deliver(msg, "enter".equals(action) || "leave".equals(action) ? actor : 0);
    }

    /** The socket body (SocketBody's fields) of a message. */
    private static JsonObject socketBody(Message msg, boolean withSeq) {
        JsonObject o = msg.body.deepCopy();
        if (!withSeq) {
            o.remove("seq");
        }
        o.addProperty("mid", msg.mid);
        o.addProperty("fuid", msg.fuid);
        o.addProperty("tuid", msg.tuid);
        o.addProperty("time", msg.time);
        o.addProperty("chatroom", msg.room ? 1 : 0);
        o.addProperty("type", o.has("type") ? o.get("type").getAsString() : "1");
        o.addProperty("is_active", msg.notice ? 0 : 1);
        o.addProperty("is_notice", msg.notice);
        return o;
    }

    /** A message as the app's ChatMessage reads it (its Java field names). */
    private static JsonObject messageJson(Message msg, long viewer) {
        JsonObject s = msg.body;
        JsonObject o = new JsonObject();
        int type = s.has("type") ? s.get("type").getAsInt() : 1;
        o.addProperty("mid", msg.mid);
        if (viewer == msg.fuid && s.has("seq")) {
            o.add("seq", s.get("seq"));
        }
        o.addProperty("type", type);
        o.addProperty("time", msg.time);
        o.addProperty("status", 0);
        o.addProperty("op", s.has("op") ? s.get("op").getAsInt() : 1);
        o.addProperty("is_active", msg.notice ? 0 : 1);
        o.addProperty("is_notice", msg.notice);
        o.addProperty("fuid", msg.fuid);
        o.addProperty("tuid", msg.tuid);
        o.addProperty("chatroom", msg.room ? 1 : 0);
        String text = str(s, "msg");
        JsonObject media = new JsonObject();
        if (type == 6) {
            media.addProperty("photo", text);
            media.addProperty("txt", "[图片]");
        } else if (type == 11 && (isEmpty(text) || "null".equals(text))) {
            media.addProperty("txt", "[表情]");
        } else {
            media.addProperty("txt", text == null || "null".equals(text) ? "" : text);
        }
        if (s.has("audio") && s.get("audio").isJsonObject()) {
            JsonObject a = s.getAsJsonObject("audio");
            for (String k : new String[]{"audio", "sticker_img_url", "sticker_template_id"}) {
                if (a.has(k)) {
                    media.add(k, a.get(k));
                }
            }
        }
        if (s.has("sticker") && s.get("sticker").isJsonObject()) {
            media.add("sticker", s.get("sticker"));
        }
        if (s.has("sense_id")) {
            JsonObject sense = new JsonObject();
            sense.add("id", s.get("sense_id"));
            media.add("sense", sense);
        }
        if (s.has("channel_id")) {
            JsonObject channel = new JsonObject();
            channel.add("id", s.get("channel_id"));
            media.add("channel", channel);
        }
        JsonObject link = new JsonObject();
        for (String k : new String[]{"link_url", "link_desc", "link_thumb"}) {
            if (s.has(k)) {
                link.add(k, s.get(k));
                o.add(k, s.get(k));
            }
        }
        media.add("link", link);
        o.add("media", media);
        copy(s, "sender_name", o, "senderName");
        copy(s, "action_type", o, "actionType");
        copy(s, "action_userid", o, "actionUserId");
        copy(s, "notification_show_type", o, "notification_show_type");
        return o;
    }

    /** A page of history, newest first, before the "start" mid when given. */
    private static JsonObject history(List<Message> list, Backend.Call c, long viewer) {
        return history(list, c, viewer, c.param("start") == null ? Long.MAX_VALUE : Long.parseLong(c.param("start")));
    }

    private static JsonObject history(List<Message> list, Backend.Call c, long viewer, long start) {
        int limit = c.param("limit") == null ? 50 : Integer.parseInt(c.param("limit"));
        JsonArray results = new JsonArray();
        for (int i = list.size() - 1; i >= 0 && results.size() < limit; i--) {
            if (list.get(i).mid < start) {
                results.add(messageJson(list.get(i), viewer));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", results.size());
        o.addProperty("total", list.size());
        o.add("results", results);
        return o;
    }

    private Message find(long mid) {
        for (Message msg : messages) {
            if (msg.mid == mid) {
                return msg;
            }
        }
        return null;
    }

    // ---- 对话列表 ----

    /** The catalog a message is filed under for this user, or null when the user can't see it. */
    private String catalogId(Message msg, long viewer) {
        if (msg.room) {
            Room r = rooms.get(msg.tuid);
            return r != null && r.members.contains(viewer) ? "G:" + msg.tuid : null;
        }
        if (msg.fuid == viewer) {
            return "P:" + msg.tuid;
        }
        return msg.tuid == viewer ? "P:" + msg.fuid : null;
    }

    private long deletedMark(long uid, String catalogId) {
        Long mark = deleted.get(uid + "|" + catalogId);
        return mark == null ? 0 : mark;
    }

    /** This user's catalogs with their last message, newest first. */
    private List<Map.Entry<String, Message>> catalogs(long viewer) {
        Map<String, Message> last = new HashMap<String, Message>();
        for (Message msg : messages) {
            String id = catalogId(msg, viewer);
            if (id != null && msg.mid > deletedMark(viewer, id)) {
                last.put(id, msg);
            }
        }
        List<Map.Entry<String, Message>> list = new ArrayList<Map.Entry<String, Message>>(last.entrySet());
        Collections.sort(list, (x, y) -> Long.compare(y.getValue().mid, x.getValue().mid));
        return list;
    }

    private JsonObject catalogJson(String id, Message last, long viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        long other = Long.parseLong(id.substring(2));
        if (id.startsWith("G:")) {
            Room r = rooms.get(other);
            JsonObject group = new JsonObject();
            group.addProperty("id", r.id);
            group.addProperty("name", r.topic);
            group.addProperty("intro", r.desc);
            group.addProperty("avatar", r.icon);
            group.addProperty("model", 0);
            o.add("group", group);
        } else if (b.users.get(other) != null) {
            o.add("user", b.userJson(b.users.get(other), false));
        }
        int badge = 0;
        for (Message msg : messages) {
            if (!msg.room && msg.tuid == viewer && msg.fuid == other && !received.contains(msg.mid)
                    && msg.mid > deletedMark(viewer, id)) {
                badge++;
            }
        }
        o.addProperty("touch_time", 0);
        o.addProperty("badge", badge);
        o.add("msg", messageJson(last, viewer));
        return o;
    }

    // ---- 聊天室 ----

    private Room room(long id) {
        Room r = rooms.get(id);
        if (r == null) {
            throw new Backend.Fail(603, "聊天室不存在");
        }
        return r;
    }

    private void editRoom(Room r, Backend.Call c) {
        if (c.param("topic") != null) {
            r.topic = c.param("topic");
        }
        if (c.param("icon") != null) {
            r.icon = c.param("icon");
        }
        if (c.param("desc") != null) {
            r.desc = c.param("desc");
        }
    }

    private void join(Backend.User u, Room r) {
        Long old = roomOf.get(u.id);
        if (old != null && old != r.id) {
            leave(u, rooms.get(old));
        }
        roomOf.put(u.id, r.id);
        if (r.members.add(u.id)) {
            r.updated = now();
            notifyRoom(r, u.id, "enter", u.id, u.username + "进入了聊天室", 0);
            if (r.lock > 0 && r.members.size() >= ROOM_UNLOCK_MEMBERS) {
                r.lock = 0;
                notifyRoom(r, r.manager, "unlock", r.manager, "聊天室人齐了，可以开始聊天了", 0);
            }
        }
    }

    private void leave(Backend.User u, Room r) {
        roomOf.remove(u.id);
        if (r.members.remove(u.id)) {
            notifyRoom(r, u.id, "leave", u.id, u.username + "离开了聊天室", 0);
            if (r.manager == u.id && !r.members.isEmpty()) {
                r.manager = r.members.iterator().next();
                notifyRoom(r, r.manager, "managerchange", r.manager, b.users.get(r.manager).username + "成为了新房主", 0);
            }
        }
    }

    private List<Room> openRooms() {
        List<Room> list = new ArrayList<Room>();
        for (Room r : rooms.values()) {
            if (!r.members.isEmpty()) {
                list.add(r);
            }
        }
        return list;
    }

    private JsonObject roomJson(Room r) {
        JsonObject o = new JsonObject();
        o.addProperty("room_id", String.valueOf(r.id));
        o.addProperty("is_full", r.members.size() >= ROOM_CAPACITY ? 1 : 0);
        o.addProperty("topic", r.topic);
        o.addProperty("topic_id", String.valueOf(topicIdOf(r.topic)));
        o.addProperty("icon", r.icon);
        o.addProperty("desc", r.desc);
        o.addProperty("unread", 0);
        o.addProperty("lock", r.lock);
        o.addProperty("room_manager", String.valueOf(r.manager));
        JsonArray users = new JsonArray();
        for (long id : r.members) {
            Backend.User u = b.users.get(id);
            JsonObject user = new JsonObject();
            user.addProperty("user_id", String.valueOf(id));
            user.addProperty("name", u == null ? "" : u.username);
            user.addProperty("avatar", u == null ? "" : u.avatar);
            users.add(user);
        }
        o.add("userlist", users);
        return o;
    }

    private JsonObject roomList(List<Room> list) {
        JsonArray results = new JsonArray();
        for (Room r : list) {
            results.add(roomJson(r));
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        return o;
    }

    // ---- 红包 ----

    private Hongbao hongbao(String uuid) {
        Hongbao h = hongbaos.get(uuid);
        if (h == null) {
            throw new Backend.Fail(404, "红包不存在");
        }
        return h;
    }

    private int balance(long uid) {
        Integer v = balances.get(uid);
        return v == null ? 0 : v;
    }

    private JsonObject hongbaoResult(Hongbao h) {
        Backend.User payer = b.users.get(h.payer);
        JsonObject o = new JsonObject();
        o.addProperty("uuid", h.uuid);
        o.addProperty("amount", h.amount);
        o.add("payer", hongbaoUser(payer));
        o.addProperty("maximum_recipients", h.count);
        o.addProperty("remarks", h.remarks);
        o.addProperty("title", payer.username + "的红包");
        o.addProperty("created_at", h.createdAt);
        o.addProperty("state", h.recipients.size() >= h.count ? "finished" : "ready");
        JsonArray recipients = new JsonArray();
        for (long[] r : h.recipients) {
            JsonObject u = hongbaoUser(b.users.get(r[0]));
            u.addProperty("claimed_amount", r[1]);
            u.addProperty("claimed_at", r[2]);
            u.addProperty("created_at", String.valueOf(r[2]));
            recipients.add(u);
        }
        o.add("recipients", recipients);
        JsonObject result = new JsonObject();
        result.add("hongbao", o);
        return result;
    }

    private static JsonObject hongbaoUser(Backend.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("avatar", u.avatar);
        return o;
    }

    // ---- helpers ----

    private static JsonObject packet(String cmd, JsonObject body) {
        JsonObject o = new JsonObject();
        o.addProperty("cmd", cmd);
        o.add("body", body);
        return o;
    }

    private static JsonObject json(String raw) {
        try {
            JsonElement e = new JsonParser().parse(raw);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static <T> LinkedHashSet<T> set(Map<Long, LinkedHashSet<T>> map, long key) {
        LinkedHashSet<T> s = map.get(key);
        if (s == null) {
            map.put(key, s = new LinkedHashSet<T>());
        }
        return s;
    }

    static long longParam(Backend.Call c, String name) {
        try {
            return Long.parseLong(c.param(name));
        } catch (NumberFormatException e) {
            throw new Backend.Fail(1, "参数错误: " + name);
        }
    }

    private static List<Long> longList(String csv) {
        List<Long> list = new ArrayList<Long>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(Long.parseLong(s.trim()));
                }
            }
        }
        return list;
    }

    private static void copy(JsonObject from, String name, JsonObject to, String as) {
        if (from.has(name)) {
            to.add(as, from.get(name));
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
