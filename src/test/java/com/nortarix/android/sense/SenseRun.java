package com.nortarix.android.sense;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.nortarix.android.AppRun;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.service.SendDraftService;
import com.nortarix.android.service.socket.ChatService;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import stubs.Backend;

/** Starting the sense screens and finding what they show, for the tests of this package. */
final class SenseRun {

    private SenseRun() {
    }

    /** Opens a channel as a tap on it does. */
    static ActivityController<ChannelInfoActivity> openChannel(long channelId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ChannelInfoActivity.class);
        i.putExtra("channel_id", channelId);
        ActivityController<ChannelInfoActivity> c = Robolectric.buildActivity(ChannelInfoActivity.class, i).setup();
        String senses = "/channel/" + channelId + "/senses";
        until(() -> Backend.get().calls.stream().anyMatch(call -> call.path.equals(senses))
                && !views(root(c.get()), SwipeRefreshListView.class).isEmpty()
                && !views(root(c.get()), SwipeRefreshListView.class).get(0).isRefreshing(), 5000);
        AppRun.settle(200);
        return c;
    }

    private static ServiceController<ChatService> sChat;

    /** Hands the services the app asked to start (the draft sender, the chat service) their commands, as the system would. */
    static void startServices() {
        Intent si;
        while ((si = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (si.getComponent().getClassName().equals(SendDraftService.class.getName())) {
                Robolectric.buildService(SendDraftService.class, si).create().startCommand(0, 1);
            } else if (si.getComponent().getClassName().equals(ChatService.class.getName())) {
                if (sChat == null || sChat.get().getApplication() != RuntimeEnvironment.getApplication()) {
                    sChat = Robolectric.buildService(ChatService.class, si).create();
                }
                sChat.get().onStartCommand(si, 0, 1);
            }
        }
    }

    /**
     * Lets the app run until done holds, for at most about ms of real time (the sandbox's clocks
     * are the app's, so the waits are counted).
     */
    static boolean until(BooleanSupplier done, long ms) {
        for (long waited = 0; !done.getAsBoolean() && waited < ms; waited += 50) {
            AppRun.settle(100);
            try {
                Thread.sleep(35);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<T>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** The shown view whose text is text. */
    static TextView text(View root, String text) {
        for (TextView tv : views(root, TextView.class)) {
            if (text.equals(tv.getText().toString().trim())) {
                return tv;
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + AppRun.texts(root));
    }

    /** The nearest view of type around v (v itself included). */
    static <T extends View> T around(View v, Class<T> type) {
        while (!type.isInstance(v)) {
            v = (View) v.getParent();
        }
        return type.cast(v);
    }

    /** The texts a screen shows once laid out on a phone-sized window. */
    static List<String> shown(Activity a) {
        View root = root(a);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return AppRun.texts(root);
    }

    static View root(Activity a) {
        return a.getWindow().getDecorView();
    }
}
