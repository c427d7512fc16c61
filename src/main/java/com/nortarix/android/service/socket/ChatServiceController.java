/*
 * Static entry points that turn chat actions into commands for ChatService. Each call builds an
 * explicit Intent to ChatService. It puts a command name under the cmd extra, adds that command's
 * arguments, and passes the Intent to startService on the application, which starts the service if
 * needed and delivers the Intent. Every command except stopSerivce is dropped while no user is
 * logged in. sendLink and sendSense first save an outgoing ChatMessage locally, then ask the
 * service to send it by its seq.
 */
package com.nortarix.android.service.socket;

import android.content.Intent;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChatMsgLinkDto;
import com.nortarix.android.bean.ChatMsgMediaNew;
import com.nortarix.android.bean.ChatMsgSense;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.webviewjavascriptbridge.JsResponseDataDto;

public final class ChatServiceController {

    //这种控制Service的方式真的太糟糕了
    private static final String TAG = "ChatServiceController";

    public static void startService() {
        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "StartService";
        LogUtils.i(TAG, act);
        in.putExtra("cmd", act);
        SameApplication.sameApp.startService(in);
    }

    /**
     * Unlike the other commands this one skips the login check, so it still goes out after logout.
     * clearData travels with the stop command.
     */
    public static void stopSerivce(boolean clearData) {
        Intent in = createIntent();
        String act = "StopService";
        LogUtils.i(TAG, act);
        in.putExtra("cmd", act);
        in.putExtra("clearData", clearData);
        SameApplication.sameApp.startService(in);
    }

    public static void enterChannel(long cId) {
        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "EnterChannel";
        LogUtils.i(TAG, act);
        in.putExtra("cmd", act);
        in.putExtra("cid", cId);
        SameApplication.sameApp.startService(in);
    }


    public static void leaveChannel(long cId) {
        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "LeaveChannel";
        LogUtils.i(TAG, act);
        in.putExtra("cmd", act);
        in.putExtra("cid", cId);
        SameApplication.sameApp.startService(in);
    }

    public static void refreshContact() {
        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "RefreshContact";
        LogUtils.i(TAG, act);
        in.putExtra("cmd", act);
        SameApplication.sameApp.startService(in);
    }

    public static void loadMoreContact() {

        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "LoadMoreContact";
        LogUtils.i(TAG, "loadMoreContact");
        in.putExtra("cmd", act);
        SameApplication.sameApp.startService(in);
    }

    //发送给对象越大提醒
    public static void sendNotice(String type, long tuid) {
        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "Notice";
        LogUtils.i(TAG, act);
        in.putExtra("cmd", act);
        in.putExtra("tuid", tuid);
        in.putExtra("type", type);
        SameApplication.sameApp.startService(in);
    }

    /**
     * 发送资讯分享
     *
     * @param tuid
     * @param msg
     * @param mJsResponseDataDto
     */
    public static void sendLink(final long tuid, String msg, JsResponseDataDto mJsResponseDataDto) {

        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }
        // Builds the outgoing link message. The text falls back to a placeholder when msg is
        // empty, and the description, thumbnail and URL come from the JS bridge response.
        ChatMessage chat = new ChatMessage();
        ChatMsgMediaNew media = new ChatMsgMediaNew();
        media.txt = StringUtils.isEmpty(msg) ? "[分享链接]" : msg;
        chat.media = media;
        ChatMsgLinkDto sense = new ChatMsgLinkDto();
        sense.link_desc = mJsResponseDataDto.getDesc();
        sense.link_thumb = mJsResponseDataDto.getThumb();
        sense.link_url = mJsResponseDataDto.getLink();
        chat.media.link = sense;
        chat.tuid = tuid;
        final long uid = LocalUserInfoUtils.getSharedInstance().getUserId();
        chat.fuid = uid;
        chat.status = ChatMessage.MSG_SENDING;
        chat.op = SocketOp.OP_ADD;
        // time is in seconds and seq is the clock in milliseconds as a string. At 1234567 ms the
        // message gets time 1234 and seq "1234567". seq is the only identifier passed on to
        // sendMessage.
        chat.time = System.currentTimeMillis() / 1000;
        chat.seq = System.currentTimeMillis() + "";
        chat.type = MsgType.TYPE_MSG_LINK;
        chat.initCatalogId();
        // The message is stored with status MSG_SENDING before the SendMessage command goes out,
        // so it exists locally whatever the service does next.
        chat.save();

        sendMessage(chat.seq, true);

    }

    /**
     * 发送频道
     *
     * @param tuid
     * @param msg
     */
    public static void sendSense(final long tuid, boolean isGroup, String msg, String senseId) {

        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }
        ChatMessage chat = new ChatMessage();
        ChatMsgMediaNew media = new ChatMsgMediaNew();
        media.txt = StringUtils.isEmpty(msg) ? "[分享频道]" : msg;
        ChatMsgSense sense = new ChatMsgSense();
        // Long.valueOf throws NumberFormatException when senseId is null or not a number, and it
        // does so before anything is saved.
        sense.setId(Long.valueOf(senseId));
        media.sense = sense;
        chat.media = media;
        // isGroup decides whether tuid is treated as a chat room or a private chat partner.
        chat.chatroom = isGroup ? ChatMessage.TYPE_CHAT_ROOM : ChatMessage.TYPE_CHAT_PRIVATE;
        chat.tuid = tuid;
        final long uid = LocalUserInfoUtils.getSharedInstance().getUserId();
        chat.fuid = uid;
        chat.status = ChatMessage.MSG_SENDING;
        chat.op = SocketOp.OP_ADD;
        chat.time = System.currentTimeMillis() / 1000;
        chat.seq = System.currentTimeMillis() + "";
        chat.type = MsgType.TYPE_MSG_SHARE_SENSE;
        chat.initCatalogId();
        chat.save();


        sendMessage(chat.seq, true);

    }

    /**
     * Asks the service to send the saved message with this seq, and forwards newChat as given.
     */
    public static void sendMessage(String mSeq, boolean mNewChat) {

        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "SendMessage";
        LogUtils.i(TAG, act);
        in.putExtra("cmd", act);
        in.putExtra("seq", mSeq);
        in.putExtra("newChat", mNewChat);
        SameApplication.sameApp.startService(in);
    }


    public static void syncUnreadMsg() {

        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "SyncUnreadMsg";
        LogUtils.i(TAG, act);
        in.putExtra("cmd", act);
        SameApplication.sameApp.startService(in);
    }

    public static void syncNoticeMsg(long mid) {
        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "SyncNoticeMsg";
        LogUtils.i(TAG, act);
        // The cmd extra is sync_notice_msg, not the logged name, and mid goes with it.
        in.putExtra("cmd", "sync_notice_msg");
        in.putExtra("mid", mid);
        SameApplication.sameApp.startService(in);
    }


    public static void deleteCatalog(String contactId) {
        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "delete_catalog";
        LogUtils.i(TAG, act);
        in.putExtra("cmd", act);
        in.putExtra("contactId", contactId);
        SameApplication.sameApp.startService(in);
    }


    public static void markMessageRead(long tuid, boolean isGroup) {
        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "MarkMessageRead";
        LogUtils.i(TAG, act);
        in.putExtra("cmd", act);
        in.putExtra("tuid", tuid);
        in.putExtra("group", isGroup);
        SameApplication.sameApp.startService(in);

        // Besides sending the service command, this zeroes the in-memory unread count at once when
        // the current room is the group being marked. The room's string room_id is parsed before
        // the comparison.
        if (isGroup && ChatServiceManager.getInstance().getCurrentRoom() != null) {
            if (tuid == Long.valueOf(ChatServiceManager.getInstance().getCurrentRoom().room_id)) {
                ChatServiceManager.getInstance().getCurrentRoom().unread = 0;
            }
        }
    }

    public static void markNoticeRead() {
        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        in.putExtra("cmd", "MarkNoticeRead");
        SameApplication.sameApp.startService(in);
    }

    public static void syncMessageHistory(long tuid, boolean isGroup, String mid) {
        if (!LocalUserInfoUtils.isLogin()) {
            return;
        }

        Intent in = createIntent();
        String act = "SyncMessageHistory";
        LogUtils.i(TAG, act);
        in.putExtra("cmd", act);
        in.putExtra("tuid", tuid);
        in.putExtra("group", isGroup);
        // When mid is null, lastMid is left out of the Intent entirely rather than stored as a
        // null extra.
        if (mid != null) {
            in.putExtra("lastMid", mid);
        }
        SameApplication.sameApp.startService(in);
    }

    /**
     * Explicit Intent built from the application context, so it works without an activity.
     */
    private static Intent createIntent() {
        return new Intent(SameApplication.getAppContext(), ChatService.class);
    }
}
