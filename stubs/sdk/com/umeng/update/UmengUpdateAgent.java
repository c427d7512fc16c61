// Stand-in for the Umeng update SDK: there is no update server, so every check answers "no update"
// through the listener on the main thread; asks and downloads nothing.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    private static UmengUpdateListener sUpdateListener;

    /**
     * This stand-in never pops anything up, so the setting changes nothing.
     */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sUpdateListener = listener;
    }

    public static void update(Context context) {
        final UmengUpdateListener listener = sUpdateListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdateReturned(UpdateStatus.No, null);
            }
        });
    }

    /**
     * Only reached with an UpdateResponse, which this stand-in never hands out.
     */
    public static void startDownload(Context context, UpdateResponse updateInfo) {
    }
}
