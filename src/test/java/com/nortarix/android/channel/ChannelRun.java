package com.nortarix.android.channel;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.AppRun;
import com.nortarix.android.service.SendDraftService;
import com.nortarix.android.utils.LocalUserInfoUtils;

import stubs.Backend;

/** Steps of the channel tests that wait for the app's network answers or play the system's part. */
final class ChannelRun {

    private ChannelRun() {
    }

    /** A stored session, also in the app's user singleton that an earlier test of this JVM made. */
    static void login(Backend.User user) {
        AppRun.loginAs(user);
        LocalUserInfoUtils.getSharedInstance().setUserToken(user.token);
        LocalUserInfoUtils.getSharedInstance().setUserId(user.id);
    }

    /** Runs the app until done holds (network answers take real time), at most about 10 s. */
    static void until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the app until root shows text. */
    static List<String> untilShown(View root, String text) {
        until(() -> AppRun.texts(root).contains(text));
        return AppRun.texts(root);
    }

    /** The next screen the app opens, once it has. */
    static Activity nextActivity() throws Exception {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppRun.followStartedActivity();
    }

    /** The intent of the next screen the app opens, without opening it. */
    static Intent nextIntent() {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates the draft service when the app started it, as the system would. */
    static void runStartedServices() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SendDraftService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(SendDraftService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** Clicks the view of root that shows text. */
    static void clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }
}
