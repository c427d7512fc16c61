package com.nortarix.android.chat;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.google.gson.Gson;
import com.nortarix.android.AppRun;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.LoginUserDto;
import com.nortarix.android.service.socket.ChatService;

import stubs.Backend;

/** Runs the chat service as the system would: each startService intent goes to the one ChatService. */
final class ChatRun {

    private static ServiceController<ChatService> sService;
    private static int sStartId;

    private ChatRun() {
    }

    /** Logs the user in as the log-in screens do (SameApplication.doLogin), which starts the chat service. */
    static void login(Backend b, Backend.User user) {
        // a service left from an earlier test of the class belongs to that test's application
        if (sService != null) {
            sService.destroy();
            sService = null;
        }
        LoginUserDto dto = new Gson().fromJson(b.userJson(user, true), LoginUserDto.class);
        SameApplication.sameApp.doLogin(user.token, dto);
    }

    /** AppRun.settle, handing the service the commands sent meanwhile. */
    static void settle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            deliver();
            AppRun.settle(100);
        }
        deliver();
    }

    /** Settles until cond holds, for at most about 20 s of real time (the app's network threads run meanwhile). */
    static boolean until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(100);
        }
        return true;
    }

    /** Waits until the app starts an activity of that class, then starts it as the system would. */
    static <T extends Activity> T follow(Class<T> cls) {
        Intent[] next = new Intent[1];
        if (!until(() -> {
            Intent in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (in != null && cls.getName().equals(in.getComponent().getClassName())) {
                next[0] = in;
            }
            return next[0] != null;
        })) {
            throw new AssertionError(cls.getSimpleName() + " was not started");
        }
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    /** Lays the view out on a phone-sized screen and returns the texts it shows. */
    static List<String> texts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return AppRun.texts(root);
    }

    private static void deliver() {
        Intent in;
        while ((in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!ChatService.class.getName().equals(in.getComponent().getClassName())) {
                continue;
            }
            if (sService == null) {
                sService = Robolectric.buildService(ChatService.class, in).create();
            }
            sService.get().onStartCommand(in, 0, ++sStartId);
            if ("StopService".equals(in.getStringExtra("cmd"))) {
                sService.destroy();
                sService = null;
            }
        }
    }

    /** Clicks the view showing text (or the nearest parent that takes clicks), as a finger would. */
    static boolean clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            View v = root;
            while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
