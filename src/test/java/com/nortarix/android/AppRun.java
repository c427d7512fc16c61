package com.nortarix.android;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.cache.MemoryCache;

import stubs.Backend;

/** Runs the program as its users start it: the backend stand-in, the launcher, the screens it opens. */
public final class AppRun {

    private AppRun() {
    }

    /** The backend stand-in of this JVM, emptied; the app's backend setting points at it. */
    public static Backend backend() {
        Backend b = Backend.get();
        b.reset();
        MemoryCache.clearAllCache();
        // a new process: no session kept by the app from an earlier test of this JVM
        try {
            java.lang.reflect.Field shared = com.nortarix.android.utils.LocalUserInfoUtils.class.getDeclaredField("userInfo");
            shared.setAccessible(true);
            shared.set(null, null);
            // replies owed to an earlier test never arrive (not even one on its way): start with a new request queue
            java.lang.reflect.Field queue = com.nortarix.android.http.HttpAPI.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            if (queue.get(null) != null) {
                ((com.android.volley.RequestQueue) queue.get(null)).cancelAll(request -> true);
                ((com.android.volley.RequestQueue) queue.get(null)).stop();
                queue.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return b;
    }

    /** A session for user, as a log-in stores it; call before the app reads it. */
    public static void loginAs(Backend.User user) {
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", android.content.Context.MODE_PRIVATE).edit()
                .putString("token", user.token).putLong("user_id", user.id)
                .putString("user_name", user.username).commit();
    }

    /** Lets the main looper and the app's network threads run for about ms of app time. */
    public static void settle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts the activity the program asked for last, as the system would. */
    public static Activity followStartedActivity() throws ClassNotFoundException {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The texts a screen shows, in view order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
