// Stand-in for the Umeng update SDK: there is no update server. The newest release is the one the system
// properties "nortarix.update.version" (its version code) and "nortarix.update.log" (its update log) name,
// unset: none. A check answers through the listener on the main thread: "Yes" with that log when the
// release is newer than the app, else "No". A download has nowhere to fetch the release from: it reports
// that in a notification and opens nothing.
package com.umeng.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    private static final String CHANNEL = "umeng_update";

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
        final UpdateResponse release = newerRelease(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdateReturned(release != null ? UpdateStatus.Yes : UpdateStatus.No, release);
            }
        });
    }

    public static void startDownload(Context context, UpdateResponse updateInfo) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "更新", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL);
        }
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()) + " 新版本（" + updateInfo.version + "）")
                .setContentText("下载失败：没有可连接的更新服务器")
                .setAutoCancel(true);
        nm.notify(CHANNEL.hashCode(), builder.build());
    }

    /** The release the properties name when it is newer than the app, else null. */
    private static UpdateResponse newerRelease(Context context) {
        int version;
        try {
            version = Integer.parseInt(System.getProperty("nortarix.update.version", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            installed = 0;
        }
        if (version <= installed) {
            return null;
        }
        UpdateResponse release = new UpdateResponse();
        release.version = String.valueOf(version);
        release.updateLog = System.getProperty("nortarix.update.log", "");
        return release;
    }
}
