// Stand-in for the JPush SDK: there is no push server and nothing is sent anywhere, so no push arrives.
// init registers the device: it gets a registration id, kept on the device with the alias set; an alias
// request answers through the app's TagAliasCallback on the main thread (an empty alias removes it).
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class JPushInterface {

    /** Result code given to alias callbacks: the device is not registered. */
    private static final int RESULT_NOT_REGISTERED = -1;

    /** where the registration id and the alias are kept */
    private static final String PREFS = "jpush";

    private static boolean sStopped = false;

    public static void init(final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getRegistrationID(context).isEmpty()) {
                    prefs(context).edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).commit();
                }
            }
        });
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
     * Empty until init has registered the device.
     */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    /**
     * Keeps the alias (an empty one removes it) and answers on the main thread; a device not
     * registered yet gets an error.
     */
    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        final int result = getRegistrationID(context).isEmpty() ? RESULT_NOT_REGISTERED : 0;
        if (result == 0) {
            prefs(context).edit().putString("alias", alias).commit();
        }
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(result, alias, null);
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
