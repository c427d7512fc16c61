/*
 * Routes push handling to one of two providers, the MiPush client or JPush, chosen at call time by
 * getPushUtils from VersionUtils.getPushToken(). Each provider is an eager singleton subclass of
 * BasePushUtils that wraps its SDK's register, pause, resume and clear calls. Each provider also
 * ties the push alias to the logged-in user id on login and logout. The shared base class turns an
 * arrived or clicked notification into stored notification records, an unread sync and the
 * activity to open; parsePushInfo supplies the PushInfoDto that these handlers take.
 */
package com.nortarix.android.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.activity.NoticeActivity;
import com.nortarix.android.activity.VoteNoticeActivity;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.PushInfoDto;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.db.PushNotification;
import com.nortarix.android.service.socket.ChatServiceController;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import java.util.List;
import java.util.Set;

public class PushUtils {
    private static final String TAG = PushUtils.class.getSimpleName();

    /**
     * Only the exact token "mi-uid" selects MiPushUtils, and any other value falls back to
     * JPushUtils. The choice is made on each call, so callers get the same singleton as long as
     * the token doesn't change.
     */
    public static BasePushUtils getPushUtils() {
        if (VersionUtils.getPushToken().equals("mi-uid")) {
            return MiPushUtils.getInstance();
        }
        return JPushUtils.getInstance();
    }

    /**
     * Only Error is caught, so a failure such as a missing class or native library is logged
     * instead of crashing, while exceptions thrown by initPush still reach the caller.
     */
    public static void initPush(Context context) {
        try {
            getPushUtils().initPush(context);
        } catch (java.lang.Error error) {
            LogUtils.e(TAG, "error init push", error);
        }
    }

    /**
     * Returns null, after logging, for a null or empty string and for text Gson can't parse, so
     * callers must handle null. Surrounding whitespace is trimmed before parsing.
     */
    public static PushInfoDto parsePushInfo(String pushMessageString) {
        PushInfoDto pushInfo = null;
        try {
            if (StringUtils.isNotEmpty(pushMessageString)) {
                pushInfo = GsonHelper.getGson().fromJson(pushMessageString.trim(), PushInfoDto.class);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "onReceive(), gson exception: " + e.getMessage());
        }
        return pushInfo;
    }

    /**
     * The abstract methods map one-to-one onto SDK calls. onLogin and onLogout do nothing unless a
     * provider overrides them, and the two notification handlers are shared by both providers.
     */
    abstract public static class BasePushUtils {
        private static final String TAG = BasePushUtils.class.getSimpleName();

        public abstract void initPush(Context context);

        public abstract void pausePush(Context context);

        public abstract void resumePush(Context context);

        public abstract void setNotificationType(Context context, int type);

        public abstract void clearNotificationById(Context context, int notificationId);

        public abstract void clearAllNotifications(Context context);

        public abstract boolean isPushStopped(Context context);

        public void onLogin(Context context) {
        }

        public void onLogout(Context context) {
        }

        /**
         * Records the notification and then asks the chat service to sync unread messages. Types 2
         * and 14 are stored as love notifications, and any other positive type is stored as a
         * message notification keyed by chat catalog. A null DTO or a type of zero or below is
         * only logged.
         */
        public void onNotificationArrived(Context context, int notificationId, PushInfoDto pushInfoDto) {
            LogUtils.d(TAG, "onNotificationArrived:" + GsonHelper.getGson().toJson(pushInfoDto));
            if (pushInfoDto != null && pushInfoDto.type > 0) {
                if (pushInfoDto.type == 2
                        || pushInfoDto.type == 14) {
                    PushNotification.createLovePushNotification(notificationId);
                } else {
                    try {
                        // The last path segment is the peer id and isgroup=1 marks a group; a link
                        // ending in /123?isgroup=1 gives id "123" and a group catalog, while any
                        // other isgroup value, or none, gives a one-to-one catalog. Any parse
                        // failure is logged and the record is skipped, but the unread sync below
                        // still runs.
                        Uri uri = Uri.parse(pushInfoDto.link_url);
                        String id = uri.getLastPathSegment();
                        if (StringUtils.isNotEmpty(id)) {
                            String isGroupParam = uri.getQueryParameter("isgroup");
                            String catalogId = ChatCatalog.getCatalogId(id, StringUtils.isNotEmpty(isGroupParam)
                                    && Integer.parseInt(isGroupParam) == 1);
                            PushNotification.createMessagePushNotification(notificationId, catalogId);
                        }
                    } catch (Exception e) {
                        LogUtils.i(TAG, "parse notification link error: " + e.toString());
                    }
                }
                ChatServiceController.syncUnreadMsg();
            }
        }

        /**
         * Picks one of three paths. A positive type opens a screen based on the type or link and
         * then deletes the stored record; otherwise a non-empty link_url goes to SameUrlHandler;
         * otherwise the home page opens on top of a cleared stack. FLAG_ACTIVITY_NEW_TASK is set
         * on each launch because the context may not be an Activity.
         */
        public void onNotificationClicked(Context context, int notificationId, PushInfoDto pushInfoDto) {
            if (pushInfoDto != null && pushInfoDto.type > 0) {
                // Only type 2 opens NoticeActivity, so a type 14 notification, stored as a love
                // notification on arrival, takes the link path when clicked.
                if (pushInfoDto.type == 2) {
                    Intent launchIntent = new Intent(context, NoticeActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);
                } else {
                    try {
                        Uri uri = Uri.parse(pushInfoDto.link_url);
                        String id = uri.getLastPathSegment();
                        long longId = Long.parseLong(id);
                        if (StringUtils.isNotEmpty(id)) {
                            // Id 177 opens the vote notice screen, and any other id opens that
                            // chat, as a group chat when isgroup is 1. A non-numeric id throws
                            // before this point and is logged, so nothing opens, though the stored
                            // record is still deleted.
                            if (longId == 177L) {
                                Intent launchIntent = new Intent(context, VoteNoticeActivity.class);
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(launchIntent);
                            } else {
                                String isGroupParam = uri.getQueryParameter("isgroup");
                                ChatMsgActivity.start(context, Intent.FLAG_ACTIVITY_NEW_TASK,
                                        longId, StringUtils.isNotEmpty(isGroupParam) && Integer.parseInt(isGroupParam) == 1,
                                        null, null);
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.i(TAG, "parse notification link error: " + e.toString());
                    }
                }
                PushNotification.deletePushNotificationById(notificationId);
            } else if (pushInfoDto != null && StringUtils.isNotEmpty(pushInfoDto.link_url)) {
                SameUrlHandler.handleUrl(context, Uri.parse(pushInfoDto.link_url), false);
            } else {
                Intent launchIntent = new Intent(context, NewHomepageActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launchIntent);
            }
        }
    }

    public static class MiPushUtils extends BasePushUtils {
        public static final String TAG = MiPushUtils.class.getSimpleName();

        /**
         * Created when the class loads, and the private constructor leaves getInstance as the only
         * way to reach it.
         */
        private static MiPushUtils sharedInstance = new MiPushUtils();
        private static final String XM_APP_ID = "YOUR_XM_APP_ID";
        private static final String XM_APP_KEY = "YOUR_XM_APP_KEY";

        /**
         * The alias and the accept-time window are filled only by successful command results in
         * onXMMessageCommandResult and live only in memory, so they start null in every new
         * process.
         */
        private String mAlias;
        private String mStartTime;
        private String mEndTime;

        public static MiPushUtils getInstance() {
            return sharedInstance;
        }

        private MiPushUtils() {
        }

        @Override
        public void initPush(Context context) {
            // Registration runs only in the app's main process, as decided by shouldInit.
            if (shouldInit(context)) {
                MiPushClient.registerPush(context, XM_APP_ID, XM_APP_KEY);
            }
        }

        @Override
        public void pausePush(Context context) {
            MiPushClient.pausePush(context, null);
        }

        @Override
        public void resumePush(Context context) {
            MiPushClient.resumePush(context, null);
        }

        @Override
        public void setNotificationType(Context context, int type) {
            MiPushClient.setLocalNotificationType(context, type);
        }

        @Override
        public void clearNotificationById(Context context, int notificationId) {
            MiPushClient.clearNotification(context, notificationId);
        }

        @Override
        public void clearAllNotifications(Context context) {
            MiPushClient.clearNotification(context);
        }

        @Override
        public boolean isPushStopped(Context context) {
            // Push counts as stopped when there is no registration id, no alias yet, or an
            // accept-time window of 0:00 to 0:00.
            return TextUtils.isEmpty(MiPushClient.getRegId(context)) || TextUtils.isEmpty(mAlias)
                    || isTimeClosed();
        }

        @Override
        public void onLogin(Context context) {
            setUserIdAlias(context);
        }

        @Override
        public void onLogout(Context context) {
            unSetUserIdAlias(context);
        }

        /**
         * Sends the user id as alias only when a user is logged in and the client already has a
         * registration id; otherwise a later successful register result calls this again. mAlias
         * is set only when the set-alias result arrives, and the return value is always false.
         */
        private boolean setUserIdAlias(Context context) {
            if (LocalUserInfoUtils.isLogin() && StringUtils.isNotEmpty(MiPushClient.getRegId(context))) {
                LogUtils.i(TAG, "setUserIdAlias " + LocalUserInfoUtils.getSharedInstance().getUserIdString());
                MiPushClient.setAlias(context, LocalUserInfoUtils.getSharedInstance().getUserIdString(), null);
            } else {
                LogUtils.i(TAG, "Do not setUserIdAlias. MiPushRegId: " + MiPushClient.getRegId(context));
            }
            return false;
        }

        /**
         * Does nothing until a set-alias result has filled mAlias.
         */
        private void unSetUserIdAlias(Context context) {
            if (StringUtils.isNotEmpty(mAlias)) {
                MiPushClient.unsetAlias(context, mAlias, null);
            }
        }

        /**
         * 小米推送command回调
         *
         * @param commandMessage
         */
        public void onXMMessageCommandResult(Context context, MiPushCommandMessage commandMessage) {
            // A result code of 0 marks success, and failed results change nothing. The first
            // argument carries the alias, and the first two carry the accept-time start and end,
            // each read as null when absent.
            String command = commandMessage.getCommand();
            LogUtils.i(TAG, "got xmmessage cmmand: " + command);

            List<String> params = commandMessage.getCommandArguments();
            String firstParam = params != null && params.size() > 0 ? params.get(0) : null;
            String secondParam = params != null && params.size() > 1 ? params.get(1) : null;

            if ("register".equals(command)) {
                if (commandMessage.getResultCode() == 0L) {
                    setUserIdAlias(context);
                }
            } else if ("set-alias".equals(command)) {
                if (commandMessage.getResultCode() == 0L) {
                    mAlias = firstParam;
                }
            } else if ("unset-alias".equals(command)) {
                if (commandMessage.getResultCode() == 0L) {
                    mAlias = firstParam;
                }
            } else if ("subscribe-topic".equals(command)) {
                if (commandMessage.getResultCode() == 0L) {
                }
            } else if ("unsubscibe-topic".equals(command)) {
                if (commandMessage.getResultCode() == 0L) {
                }
            } else if ("accept-time".equals(command)) {
                if (commandMessage.getResultCode() == 0L) {
                    mStartTime = firstParam;
                    mEndTime = secondParam;
                }
            }
        }

        private boolean isTimeClosed() {
            return "0:00".equals(mStartTime) && "0:00".equals(mEndTime);
        }

        /**
         * Returns true only when a running process has both this process's pid and the package
         * name as its name, meaning this is the main process; a secondary process has a different
         * name and gets false.
         */
        private boolean shouldInit(Context context) {
            ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            String mainProcessName = context.getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
            return false;
        }

    }

    public static class JPushUtils extends BasePushUtils {
        public static final String TAG = JPushUtils.class.getSimpleName();
        /**
         * Eager singleton, built the same way as MiPushUtils.
         */
        private static JPushUtils sharedInstance = new JPushUtils();

        /**
         * Updated only from the setAlias callbacks, to the user id on success and to "" after a
         * successful unset; until the first callback arrives, onLogout has nothing to clear.
         */
        private String mAlias;

        public static JPushUtils getInstance() {
            return sharedInstance;
        }

        private JPushUtils() {
        }

        @Override
        public void initPush(Context context) {
            JPushInterface.init(context);
        }

        @Override
        public void pausePush(Context context) {
            JPushInterface.stopPush(context);
        }

        @Override
        public void resumePush(Context context) {
            JPushInterface.resumePush(context);
        }

        @Override
        public void setNotificationType(Context context, int type) {
            // The type value becomes the builder's notificationFlags, and the builder is installed
            // as the default for notifications JPush shows afterwards.
            BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
            builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
            builder.notificationFlags = type;
            JPushInterface.setDefaultPushNotificationBuilder(builder);
        }

        @Override
        public void clearNotificationById(Context context, int notificationId) {
            JPushInterface.clearNotificationById(context, notificationId);
        }

        @Override
        public void clearAllNotifications(Context context) {
            JPushInterface.clearAllNotifications(context);
        }

        @Override
        public boolean isPushStopped(Context context) {
            return JPushInterface.isPushStopped(context);
        }

        @Override
        public void onLogin(Context context) {
            setUserIdAlias(context);
        }

        @Override
        public void onLogout(Context context) {
            unSetUserIdAlias(context);
        }

        /**
         * Same preconditions as the MiPush version, a logged-in user and a non-empty registration
         * id; otherwise nothing is sent.
         */
        private boolean setUserIdAlias(Context context) {
            if (LocalUserInfoUtils.isLogin() && StringUtils.isNotEmpty(JPushInterface.getRegistrationID(context))) {
                JPushInterface.setAlias(context, LocalUserInfoUtils.getSharedInstance().getUserIdString(), new TagAliasCallback() {
                    @Override
                    public void gotResult(int resultCode, String alias, Set<String> tags) {
                        if (resultCode == 0) {
                            mAlias = alias;
                        } else {
                            LogUtils.i(TAG, "set alias failed: " + resultCode);
                        }
                    }
                });
            }
            return false;
        }

        private void unSetUserIdAlias(Context context) {
            if (StringUtils.isNotEmpty(mAlias)) {
                // The alias is cleared by setting an empty one.
                JPushInterface.setAlias(context, "", new TagAliasCallback() {
                    @Override
                    public void gotResult(int resultCode, String alias, Set<String> tags) {
                        if (resultCode == 0) {
                            mAlias = "";
                        } else {
                            LogUtils.i(TAG, "set alias failed: " + resultCode);
                        }
                    }
                });
            }
        }
    }
}
