/*
 * Shows and hides the soft keyboard through the system InputMethodManager, which is looked up from
 * the given Context on each call. Showing gives the view focus first. Hiding uses the view's
 * window token, and the Activity overload falls back to the decor view when nothing has focus.
 * Every entry point returns quietly on a null context or view.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘的弹出和收起
 */
public class InputMethodUtils {

    private static InputMethodManager getManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void showInputMethod(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // The keyboard is shown for the focused view, so the view takes focus before the show
        // request.
        view.requestFocus();
        getManager(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * delay 毫秒后再弹出，等界面布局完成
     */
    public static void showInputMethod(final Context context, final View view, long delay) {
        if (view == null) {
            return;
        }
        // The show call is posted to the view's own message queue, so it runs on the main thread
        // after any layout already queued; the null context check happens only when the runnable
        // runs.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                showInputMethod(context, view);
            }
        }, delay);
    }

    public static void hideInputMethod(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        getManager(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 收起当前获得焦点的控件的键盘
     */
    public static void hideInputMethod(Activity activity) {
        if (activity != null) {
            View focus = activity.getCurrentFocus();
            // With no focused view, the decor view still supplies a window token, so the keyboard
            // can still be hidden.
            hideInputMethod(activity, focus != null ? focus : activity.getWindow().getDecorView());
        }
    }

    /**
     * 键盘当前是否为 view 服务
     */
    public static boolean isMethodActive(Context context, View view) {
        return context != null && view != null && getManager(context).isActive(view);
    }
}
