// Stand-in for the Xiaomi MiPush SDK: there is no push server, so registration never completes
// (no registration id) and no push arrives; sends nothing.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static String getRegId(Context context) {
        return null;
    }

    /**
     * Only reached with a registration id, which this stand-in never has.
     */
    public static void setAlias(Context context, String alias, String category) {
    }

    public static void unsetAlias(Context context, String alias, String category) {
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
}
