// Stand-in for the app's backend: the share endpoints, registered on the in-memory server (see Backend):
// share links (each link to share gets a short link of its own, per target), the share reports the
// app sends after a share. The stickers a user collected are PayRoutes'.
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

public final class ShareRoutes {

    /** Short link code -> the link it stands for. */
    private static final Map<String, String> links = new LinkedHashMap<String, String>();
    /** Share reports (POST /share/data) as sent, oldest first. */
    private static final List<Map<String, String>> shares = new ArrayList<Map<String, String>>();

    private ShareRoutes() {
    }

    /** Forgets all share state (for Backend.reset). */
    public static synchronized void reset() {
        links.clear();
        shares.clear();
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

    }
}
