/*
 * Builds status-bar notifications for incoming chat messages. Private chats share three
 * notification slots (ids 0–2 under tag "chat"), tracked in static arrays of sender ids and
 * per-slot message counts. indexForNewNotification picks a slot, showNotification increments its
 * count, and hideNotification frees it. Chatroom messages use the single id -1 under tag
 * "chatroom", with the title and unread count taken from ChatServiceManager's current room.
 */
package com.nortarix.android.service.socket;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.NotificationUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.StringUtils;

public class ChatSocketServiceUI {

    final static public int CHAT_NOTIFICATION_COUNT = 3;
    final static public int CHATROOM_NOTIFICATION_ID = -1;


    final static private String TAG = "ChatSocketServiceUI";

    /**
     * Parallel arrays indexed by slot: the sender id (0 means free) and the number of messages
     * shown in that slot's text.
     */
    final static long chatNotificationUserIds[] = new long[CHAT_NOTIFICATION_COUNT];
    final static int chatNotificationCount[] = new int[CHAT_NOTIFICATION_COUNT];
    /**
     * Round-robin pointer that picks the slot to evict when all three are taken.
     */
    static int currentNotificationIndex = 0;

    /**
     * First reuses the slot already showing this user, keeping its count so messages accumulate.
     * Then it takes the first free slot with its count reset. Otherwise it evicts slot
     * currentNotificationIndex and advances it. Example: slots hold users 5, 6 and 7, and messages
     * arrive from 8, 9, 10 and 11; the evictions return 0, 1, 2, then 0.
     */
    static int indexForNewNotification(long userId) {
        for (int i = 0; i < CHAT_NOTIFICATION_COUNT; i++) {
            if (chatNotificationUserIds[i] == userId) {
                return i;
            }
        }

        for (int i = 0; i < CHAT_NOTIFICATION_COUNT; i++) {
            if (chatNotificationUserIds[i] == 0) {
                chatNotificationCount[i] = 0;
                return i;
            }
        }

        int retVal = currentNotificationIndex;
        currentNotificationIndex = (currentNotificationIndex + 1) % CHAT_NOTIFICATION_COUNT;
        chatNotificationCount[retVal] = 0;
        chatNotificationUserIds[retVal] = 0;
        return retVal;
    }

    /**
     * Clears every slot holding userId and cancels its "chat" notification, so that user's next
     * message starts again from a count of 1.
     */
    public static void hideNotification(Context context, long userId) {
        for (int i = 0; i < CHAT_NOTIFICATION_COUNT; i++) {
            if (chatNotificationUserIds[i] == userId) {
                chatNotificationCount[i] = 0;
                chatNotificationUserIds[i] = 0;
                NotificationUtils.cancelNotification("chat", i);
            }
        }
    }

    public static void hideChatroomNotifications() {
        NotificationUtils.cancelNotification("chatroom", CHATROOM_NOTIFICATION_ID);
    }

    public static void showNotification(Context context, ChatMessage receiveInfo) {
        Gson gson = GsonHelper.getGson();
        LogUtils.d(TAG, "showNotification:" + NBSGsonInstrumentation.toJson(gson, receiveInfo));

        if (receiveInfo == null){
            return;
        }

        // Messages sent by the current user produce no notification.
        if (receiveInfo.fuid == LocalUserInfoUtils.getSharedInstance().getUserId()){
            //自己发的消息
            return;
        }

        // The chat screen is opened for the room id (tuid) when the message is from a chatroom, or
        // for the sender (fuid) otherwise.
        Long userId = receiveInfo.isChatroom() ? receiveInfo.tuid : receiveInfo.fuid;
        Intent intent = ChatMsgActivity.getStartIntent(context.getApplicationContext(), userId, receiveInfo.isChatroom(),null, null);
        if (intent == null){
            return;
        }
        // 通过唯一值来保证通知数据不被覆盖
        intent.setData(Uri.parse("" + receiveInfo.fuid));
        if (!receiveInfo.isChatroom()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with this
        // intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), NotificationUtils.CHAT_NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String msg = null;
        String title = null;
        int notificationId = -1;
        if (receiveInfo.isChatroom()) {
            if (ChatServiceManager.getInstance().getCurrentRoom() != null) {
                title = ChatServiceManager.getInstance().getCurrentRoom().topic;
            }
            notificationId = CHATROOM_NOTIFICATION_ID;
            if (StringUtils.isNotEmpty(title)) {
                int unreadCount = 1;
                if (ChatServiceManager.getInstance().getCurrentRoom() != null) {
                    unreadCount = ChatServiceManager.getInstance().getCurrentRoom().unread;
                }
                msg = String.format("收到来自聊天室 %s 的 %d 条消息", title, unreadCount);
            } else {
                msg = "收到一条聊天室的消息";
            }
        } else {
            long uid = 0;
            // The sender's name and uid are taken only when the message is addressed to the
            // current user; otherwise uid stays 0 and the generic text is used.
            if (receiveInfo.tuid == LocalUserInfoUtils.getSharedInstance().getUserId()) {
                uid = receiveInfo.fuid;
                UserInfo userInfo = UserInfoCacheManager.getInstance().getCache(uid);
                if (userInfo != null) {
                    title = userInfo.username;
                }
            }

            // Example: a third message from the same user in slot 1 raises that slot's count to 3,
            // and the text shows 3.
            notificationId = indexForNewNotification(uid);

            chatNotificationCount[notificationId] += 1;
            chatNotificationUserIds[notificationId] = uid;

            if (StringUtils.isNotEmpty(title)) {
                msg = String.format("收到来自 %s 的 %d 条消息", title, chatNotificationCount[notificationId]);
            } else {
                msg = "收到一条来自他人的消息";
            }
        }

        Notification notification = new Notification();
        // 图标,会显示在系统顶部状态栏.
        notification.icon = R.drawable.logo;
        // 当用户点击后自动删除
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // 设置通知的时间,会显示通知时间的若干分钟或若若干小时以前的字样
        notification.when = System.currentTimeMillis();

        // Both settings default to true when they have never been stored.
        boolean enableSound = PreferencesUtils.getPrefs(context).getBoolean("key_enable_push_sound", true);
        boolean enableVibrate = PreferencesUtils.getPrefs(context).getBoolean("key_enalbe_push_vibrate", true);

        if(enableSound){
            notification.sound = Uri.parse("android.resource://" + SameApplication.sameApp.getPackageName() + "/" + R.raw.msg_notification);
        }

        if(enableVibrate){
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        // The custom layout shows the app name as title and msg as text; setLatestEventInfo also
        // sets the standard content and the click intent.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_notification_msg);
        rv.setTextViewText(R.id.msg, msg);
        // 通知栏标题
        rv.setTextViewText(R.id.msg_title, SameApplication.mAppName);
        notification.contentView = rv;

        notification.setLatestEventInfo(context.getApplicationContext(), SameApplication.mAppName, msg, contentIntent); // 设置通知的具体内容

        if (receiveInfo.isChatroom()) {
            NotificationUtils.showNotification("chatroom", notificationId, notification);
        } else {
            NotificationUtils.showNotification("chat", notificationId, notification);
        }
    }
}
