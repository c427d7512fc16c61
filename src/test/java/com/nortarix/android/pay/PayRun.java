package com.nortarix.android.pay;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;

import stubs.Backend;

/** What the pay tests do as a user: a session of a new user, a tap on a list row, a dialog's button. */
final class PayRun {

    private PayRun() {
    }

    /** A fresh stand-in and a stored session of a new user with a bound mobile, none kept from an earlier test. */
    static Backend.User login(String name) throws Exception {
        Backend b = AppRun.backend();
        Backend.User user = b.addUser(name, "+86-138" + (10000000 + b.users.size()), null, "secret");
        AppRun.loginAs(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("mobile", user.mobile).commit();
        return user;
    }

    /** Lets the app run until done holds (at most about 30 s of app time). */
    static void settleUntil(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            AppRun.settle(100);
        }
    }

    /** The next screen the app starts, once it has asked for one. */
    static Activity next() throws Exception {
        settleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return AppRun.followStartedActivity();
    }

    /** Lets the app run until the stand-in got a request for path, and then a little more for its answer. */
    static void answered(String path) {
        settleUntil(() -> Backend.get().calls.stream().anyMatch(c -> c.path.equals(path)));
        AppRun.settle(500);
    }

    /** The texts of the dialog shown last. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? new ArrayList<String>() : AppRun.texts(dialog.getWindow().getDecorView());
    }

    /** A tap on the row at position, as a finger would. */
    static void tap(RecyclerView list, int position) {
        AppRun.settle(100);
        View child = list.getLayoutManager().findViewByPosition(position);
        float x = child.getX() + child.getWidth() / 2f;
        float y = child.getY() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap on the dialog's button whose text begins with this. */
    static void click(Dialog dialog, String text) {
        for (View v : dialog.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + AppRun.texts(dialog.getWindow().getDecorView()));
    }
}
