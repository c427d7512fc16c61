// Stand-in for the JPush SDK: the look of the notifications it would show (none are shown here).
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

    public int notificationFlags;

    public BasicPushNotificationBuilder(Context context) {
    }
}
