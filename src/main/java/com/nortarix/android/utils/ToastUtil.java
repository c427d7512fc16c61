/*
 * Shows toasts from text or a string resource, with every overload ending in the text-and-duration
 * version, which does nothing when the context or the text is null; the main-thread variant posts
 * that same call to the main looper.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 显示 Toast；context 为 null（例如 Fragment 已经离开 Activity）时什么也不做
 */
public class ToastUtil {

    public static void showToast(Context context, String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId, int duration) {
        if (context != null) {
            // The resource lookup needs the context, so it runs only after the null check.
            showToast(context, context.getString(resId), duration);
        }
    }

    public static void showToast(Context context, String text, int duration) {
        if (context != null && text != null) {
            Toast.makeText(context, text, duration).show();
        }
    }

    // For a worker thread with no Looper: the toast is shown on the main thread.
    public static void showToastOnMainThread(final Context context, final int resId, final int duration) {
        // The context is only used later inside the posted Runnable, so a null context still
        // reaches the null check and nothing is shown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(context, resId, duration);
            }
        });
    }
}
