// Stand-in for the Xiaomi MiPush SDK: there is no push server and nothing is sent anywhere, so no push
// arrives. Registering gives the device a registration id, and an alias set is kept with it, on the device;
// each command (register, set-alias, unset-alias) answers on the main thread with its result, handed to the
// app's own receiver (the manifest's PushMessageReceiver) as MiPush would.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {

    /** where the registration id and the aliases are kept */
    private static final String PREFS = "mipush";

    public static void registerPush(final Context context, String appId, String appKey) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String regId = getRegId(context);
                if (regId == null) {
                    regId = UUID.randomUUID().toString().replace("-", "");
                    prefs(context).edit().putString("reg_id", regId).commit();
                }
                answer(context, "register", regId);
            }
        });
    }

    public static String getRegId(Context context) {
        return prefs(context).getString("reg_id", null);
    }

    public static void setAlias(Context context, String alias, String category) {
        Set<String> aliases = new HashSet<String>(prefs(context).getStringSet("aliases", new HashSet<String>()));
        aliases.add(alias);
        prefs(context).edit().putStringSet("aliases", aliases).commit();
        answer(context, "set-alias", alias);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        Set<String> aliases = new HashSet<String>(prefs(context).getStringSet("aliases", new HashSet<String>()));
        aliases.remove(alias);
        prefs(context).edit().putStringSet("aliases", aliases).commit();
        answer(context, "unset-alias", alias);
    }

    public static void pausePush(Context context, String category) {
    }

    public static void resumePush(Context context, String category) {
    }

    /**
     * No notification is ever shown by this stand-in, so these change and clear nothing.
     */
    public static void setLocalNotificationType(Context context, int notifyType) {
    }

    public static void clearNotification(Context context, int notifyId) {
    }

    public static void clearNotification(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Hands the command's result (success) to each PushMessageReceiver the app declares, on the main thread. */
    private static void answer(final Context context, String command, String argument) {
        final MiPushCommandMessage message = new MiPushCommandMessage(command, Arrays.asList(argument), 0L);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityInfo[] receivers = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
                    for (ActivityInfo receiver : receivers == null ? new ActivityInfo[0] : receivers) {
                        if (PushMessageReceiver.class.isAssignableFrom(Class.forName(receiver.name))) {
                            context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT)
                                    .setClassName(context, receiver.name)
                                    .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
                        }
                    }
                } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                    // the app declares no receiver for the answer
                }
            }
        });
    }
}
