// Stand-in for the app's chat socket server (the "imagent" host that /imagent/server names): plain TCP on
// 127.0.0.1, UTF-8 JSON packets each ended by "\r". It logs a client in by the token the backend gave it,
// keeps channel presence, and pushes packets (smsg, notify, notice) to the users connected.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class ChatServer {

    /** At most this many clients are served at once; a client beyond it is closed. */
    private static final int MAX_CLIENTS = 32;

    private final Backend backend;
    private final ServerSocket server;
    private final ThreadPoolExecutor pool;

    /** The logged-in connection of each user (the latest login wins). */
    private final Map<Long, Client> online = new ConcurrentHashMap<Long, Client>();
    /** Channel id -> users present in it. */
    private final Map<Long, Set<Long>> channels = new HashMap<Long, Set<Long>>();

    ChatServer(Backend backend) throws IOException {
        this.backend = backend;
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        pool = new ThreadPoolExecutor(0, MAX_CLIENTS, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), r -> {
            Thread t = new Thread(r, "chat-client");
            t.setDaemon(true);
            return t;
        });
        Thread acceptor = new Thread(this::acceptLoop, "chat-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return server.getLocalPort();
    }

    boolean isOnline(long uid) {
        return online.containsKey(uid);
    }

    /** Sends one packet to the user if connected; false when the user is not connected. */
    boolean push(long uid, JsonObject packet) {
        Client c = online.get(uid);
        return c != null && c.send(packet.toString());
    }

    synchronized List<Long> channelUsers(long cid) {
        Set<Long> s = channels.get(cid);
        return s == null ? new ArrayList<Long>() : new ArrayList<Long>(s);
    }

    private synchronized void presence(long uid, long cid, boolean enter) {
        Set<Long> s = channels.get(cid);
        if (enter) {
            if (s == null) {
                channels.put(cid, s = new LinkedHashSet<Long>());
            }
            s.add(uid);
        } else if (s != null) {
            s.remove(uid);
        }
    }

    private synchronized void leaveAllChannels(long uid) {
        for (Set<Long> s : channels.values()) {
            s.remove(uid);
        }
    }

    private void acceptLoop() {
        while (true) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            final Client c = new Client(s);
            try {
                pool.execute(c::run);
            } catch (RejectedExecutionException e) {
                c.close();
            }
        }
    }

    /** The token and fuid of the login packet; the client builds it by concatenation, so it is read by pattern. */
    private static String loginField(String packet, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(packet);
        return m.find() ? m.group(1) : null;
    }

    private final class Client {
        final Socket socket;
        long uid;

        Client(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    if (b != '\r') {
                        packet.write(b);
                        continue;
                    }
                    String text = new String(packet.toByteArray(), StandardCharsets.UTF_8).trim();
                    packet.reset();
                    if (!text.isEmpty() && !handle(text)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                close();
            }
        }

        /** Returns false when the connection must be closed. */
        private boolean handle(String text) {
            if (uid == 0) {
                return text.contains("\"login\"") && login(text);
            }
            JsonObject o;
            try {
                o = new JsonParser().parse(text).getAsJsonObject();
            } catch (RuntimeException e) {
                return true;
            }
            String cmd = str(o, "cmd");
            JsonObject body = o.has("body") && o.get("body").isJsonObject() ? o.getAsJsonObject("body") : new JsonObject();
            if ("channel".equals(cmd) && body.has("chid")) {
                presence(uid, body.get("chid").getAsLong(), "1".equals(str(body, "field")));
            } else if ("notice".equals(cmd) && body.has("tuid")) {
                // a typing-style signal, passed on to the other user as it came, from this user
                JsonObject fwd = new JsonObject();
                fwd.addProperty("cmd", "notice");
                JsonObject b = body.deepCopy();
                b.addProperty("fuid", uid);
                fwd.add("body", b);
                push(body.get("tuid").getAsLong(), fwd);
            }
            // "status" (heartbeat) needs no answer; other commands are ignored
            return true;
        }

        private boolean login(String text) {
            String token = loginField(text, "token");
            String fuid = loginField(text, "fuid");
            long id = 0;
            synchronized (backend) {
                for (Backend.User u : backend.users.values()) {
                    if (u.token != null && u.token.equals(token) && String.valueOf(u.id).equals(fuid)) {
                        id = u.id;
                    }
                }
            }
            if (id == 0) {
                return false;
            }
            uid = id;
            online.put(uid, this);
            JsonObject reply = new JsonObject();
            reply.addProperty("cmd", "login");
            JsonObject body = new JsonObject();
            body.addProperty("fuid", uid);
            body.addProperty("time", System.currentTimeMillis() / 1000);
            reply.add("body", body);
            return send(reply.toString());
        }

        synchronized boolean send(String packet) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write((packet + "\r").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            if (uid != 0 && online.remove(uid, this)) {
                leaveAllChannels(uid);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
