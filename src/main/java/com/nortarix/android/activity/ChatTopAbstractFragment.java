/*
 * Creates and bases the panels shown at the top of the chat page. create maps a ChatTopType to its
 * subclass, with SAVE_CONACT and any unmatched value going to the add-contact panel built with
 * catalogId. Each panel registers on EventBus in onCreate and unregisters in onDestroy. When the
 * current chatroom changes and the panel has a view, updateView is called; the default does
 * nothing, so subclasses override it to refresh.
 */
package com.nortarix.android.activity;

import android.os.Bundle;

import com.nortarix.android.service.socket.ChatRoomEvent;

import de.greenrobot.event.EventBus;

/**
 * 聊天页顶部的面板：加好友、聊天室成员、房主收入。
 * 面板都注册在 EventBus 上，当前聊天室变化时调用 updateView 刷新
 */
public abstract class ChatTopAbstractFragment extends BaseFragment {

    public enum ChatTopType {
        /**
         * 不是好友时提示加为好友，需要 catalogId
         */
        SAVE_CONACT,
        /**
         * 聊天室成员头像和房间描述
         */
        USER_LIST,
        /**
         * 房主看到的在线人数和收入
         */
        ROOM_MANAGER
    }

    public static ChatTopAbstractFragment create(ChatTopType type, String catalogId) {
        switch (type) {
            case USER_LIST:
                return new ChatTopUserListFragment();
            case ROOM_MANAGER:
                return new ChatTopRoomManagerFragment();
            case SAVE_CONACT:
            default:
                // catalogId is used only on this branch; the other two types ignore it.
                return ChatTopAddContactFragment.create(catalogId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 子类的 onEventMainThread（比如房主收入）也靠这里注册
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching a panel that is being
        // torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(ChatRoomEvent event) {
        // 还没有 View 的时候子类的控件都是 null，等 onLoadView 时再读当前房间
        if (event.mType == ChatRoomEvent.ChatRoomEventType.CURRENT_CHATROOM_CHANGED && getView() != null) {
            updateView();
        }
    }

    /**
     * 当前聊天室变化后刷新面板
     */
    protected void updateView() {
    }
}
