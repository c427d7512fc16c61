// Stand-in for the JPush SDK: there is no push server, so the device never gets a registration id
// and no push arrives; sends nothing.
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {

    /** Result code given to alias callbacks: the device is not registered. */
    private static final int RESULT_NOT_REGISTERED = -1;

    private static boolean sStopped = false;

    public static void init(Context context) {
    }

    public static void stopPush(Context context) {
        sStopped = true;
    }

    public static void resumePush(Context context) {
        sStopped = false;
    }

    public static boolean isPushStopped(Context context) {
        return sStopped;
    }

    /**
     * No notification is ever shown by this stand-in, so the builder is not kept.
     */
    public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
    }

    /**
     * No notification is ever shown by this stand-in, so there is nothing to clear.
     */
    public static void clearNotificationById(Context context, int notificationId) {
    }

    public static void clearAllNotifications(Context context) {
    }

    /**
     * Empty: registration needs the push server.
     */
    public static String getRegistrationID(Context context) {
        return "";
    }

    /**
     * Answers on the main thread that the alias could not be set, since the device is not
     * registered.
     */
    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(RESULT_NOT_REGISTERED, alias, null);
            }
        });
    }
}
