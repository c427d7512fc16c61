/*
 * Event object posted on EventBus from the chat service to the UI. The type says what to refresh,
 * and the two static helpers build and post the common catalog-list and notice-unread events.
 */
package com.nortarix.android.service.socket;

import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.db.ChatMessage;

import de.greenrobot.event.EventBus;

/**
 * 聊天服务发给界面的事件。单条消息的事件带 mMessage，单个对话的事件带 mCatalog，发送失败时带 errorCode
 */
public class ChatServiceEvent {

    public enum ChatServiceEventType {
        /**
         * Subscribers switch on this type to decide which of mMessage or mCatalog to read.
         */
        NO_ACTION,              // 无需刷新，只结束加载状态
        CREATE_MESSAGE, UPDATE_MESSAGE, CREATE_MESSAGES,
        CREATE_SINGLE_CONTACT, UPDATE_SINGLE_CONTACT,
        CREATE_CONTACTS, UPDATE_CONTACTS,   // 对话列表整体刷新
        UPDATE_NOTICE_UNREAD    // 通知未读数变化
    }

    public ChatServiceEventType mType;
    public ChatMessage mMessage = null;
    public ChatCatalog mCatalog = null;
    /**
     * Stays 0 unless the sender sets it.
     */
    public int errorCode;

    public ChatServiceEvent(ChatServiceEventType type) {
        mType = type;
    }

    /**
     * 对话被删除或已读后刷新对话列表；对话已删时 mCatalog 为 null
     */
    public static void postUpdateCatalogsEvent(String catalogId) {
        ChatServiceEvent event = new ChatServiceEvent(ChatServiceEventType.UPDATE_CONTACTS);
        // The catalog is reloaded from the database at post time, so subscribers see the saved
        // state rather than a caller's copy.
        event.mCatalog = ChatCatalog.get(catalogId);
        EventBus.getDefault().post(event);
    }

    public static void postUpdateNoticeUnreadEvent() {
        EventBus.getDefault().post(new ChatServiceEvent(ChatServiceEventType.UPDATE_NOTICE_UNREAD));
    }
}
