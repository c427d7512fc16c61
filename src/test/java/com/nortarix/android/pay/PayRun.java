package com.nortarix.android.pay;

import java.lang.reflect.Field;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.AppRun;
import com.nortarix.android.utils.LocalUserInfoUtils;

import stubs.Backend;

/** What the pay tests do as a user: a session of a new user, a tap on a list row, a dialog's button. */
final class PayRun {

    private PayRun() {
    }

    /** A fresh stand-in and a stored session of a new user with a bound mobile, none kept from an earlier test. */
    static Backend.User login(String name) throws Exception {
        Backend b = AppRun.backend();
        Field shared = LocalUserInfoUtils.class.getDeclaredField("userInfo");
        shared.setAccessible(true);
        shared.set(null, null);
        Backend.User user = b.addUser(name, "+86-138" + (10000000 + b.users.size()), null, "secret");
        AppRun.loginAs(user);
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("mobile", user.mobile).commit();
        return user;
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

    /** A tap on the dialog's button with this text. */
    static void click(Dialog dialog, String text) {
        for (View v : dialog.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in " + AppRun.texts(dialog.getWindow().getDecorView()));
    }
}
