/*
 * Turns a chat list view type into the matching holder class, inflating that holder's layout and
 * passing the factory itself, so holders can reach the activity, adapter, inflater and HTTP
 * shortcuts through its getters. getHolder first tries to reuse the holder stored as the tag of a
 * recycled row and builds a new one only when the types differ. The getters return exactly what
 * the constructor was given; the group flag is stored separately through setIsGroup.
 */
package com.nortarix.android.viewholder.chat;

import android.view.LayoutInflater;
import android.view.View;

import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.adapter.ChatMsgViewAdapter;
import com.nortarix.android.http.HttpAPI;

/**
 * 聊天列表的 holder 工厂：view type 与 ChatMsgViewAdapter.getItemViewType 一一对应，
 * 每对类型里小的是别人发的，大的是自己发的（见 BaseChatViewHolder.isMyselfChatMsg）
 */
public class ChatViewHolderFactory {

    /**
     * getHolder handles types 0 to 18, so a count of 19 fits the list adapter rule that view types
     * run from 0 to count minus 1.
     */
    private static final int TYPE_COUNT = 19;

    private ChatMsgActivity mContext;
    private ChatMsgViewAdapter mAdapter;
    private HttpAPI.HttpAPIShortcuts mHttp;
    private LayoutInflater mInflater;
    private boolean mIsGroup;

    public ChatViewHolderFactory(ChatMsgActivity context, ChatMsgViewAdapter adapter, HttpAPI.HttpAPIShortcuts http) {
        mContext = context;
        mAdapter = adapter;
        mHttp = http;
        // The inflater comes from the activity, so inflated rows use that activity's theme.
        mInflater = LayoutInflater.from(context);
    }

    public void setIsGroup(boolean isGroup) {
        mIsGroup = isGroup;
    }

    /**
     * Static, so the type count can be read before any factory exists.
     */
    public static int getTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * convertView 的 tag 是同类型的 holder 就复用，否则按类型新建一行
     */
    public BaseChatViewHolder getHolder(int viewType, View convertView) {
        // A row whose tag is not a BaseChatViewHolder, or a null row, always gets a fresh holder.
        if (convertView != null && convertView.getTag() instanceof BaseChatViewHolder) {
            BaseChatViewHolder holder = (BaseChatViewHolder) convertView.getTag();
            // For example, a recycled row holding type 4 requested for type 5 is not reused; a new
            // ChatRightImageViewHolder is built and the old row is left unused.
            if (holder.getHolderType() == viewType) {
                return holder;
            }
        }
        switch (viewType) {
            case 1:
                return new ChatRightTxtViewHolder(this, viewType, inflate(ChatRightTxtViewHolder.getLayoutId()));
            case 2:
                return new ChatLeftTxtWithChannelViewHolder(this, viewType, inflate(ChatLeftTxtWithChannelViewHolder.getLayoutId()));
            case 3:
                return new ChatRightTxtWithChannelViewHolder(this, viewType, inflate(ChatRightTxtWithChannelViewHolder.getLayoutId()));
            case 4:
                return new ChatLeftImageViewHolder(this, viewType, inflate(ChatLeftImageViewHolder.getLayoutId()));
            case 5:
                return new ChatRightImageViewHolder(this, viewType, inflate(ChatRightImageViewHolder.getLayoutId()));
            case 6:
                return new ChatLeftAudioViewHolder(this, viewType, inflate(ChatLeftAudioViewHolder.getLayoutId()));
            case 7:
                return new ChatRightAudioViewHolder(this, viewType, inflate(ChatRightAudioViewHolder.getLayoutId()));
            case 8:
                return new ChatLeftIosAudioViewHolder(this, viewType, inflate(ChatLeftIosAudioViewHolder.getLayoutId()));
            case 9:
                return new ChatRightIosAudioViewHolder(this, viewType, inflate(ChatRightIosAudioViewHolder.getLayoutId()));
            case 10:
                return new ChatLeftStickerViewHolder(this, viewType, inflate(ChatLeftStickerViewHolder.getLayoutId()));
            case 11:
                return new ChatRightStickerViewHolder(this, viewType, inflate(ChatRightStickerViewHolder.getLayoutId()));
            case 12:
                return new ChatLeftNoSameStickerViewHolder(this, viewType, inflate(ChatLeftNoSameStickerViewHolder.getLayoutId()));
            case 13:
                return new ChatRightNoSameStickerViewHolder(this, viewType, inflate(ChatRightNoSameStickerViewHolder.getLayoutId()));
            case 14:
                return new ChatLeftOfficalLinkViewHolder(this, viewType, inflate(ChatLeftOfficalLinkViewHolder.getLayoutId()));
            case 15:
                return new ChatRightOfficalLinkViewHolder(this, viewType, inflate(ChatRightOfficalLinkViewHolder.getLayoutId()));
            case 16:
                return new ChatNotifyViewHolder(this, viewType, inflate(ChatNotifyViewHolder.getLayoutId()));
            case 17:
                return new ChatLeftHongbaoViewHolder(this, viewType, inflate(ChatLeftHongbaoViewHolder.getLayoutId()));
            case 18:
                return new ChatRightHongbaoViewHolder(this, viewType, inflate(ChatRightHongbaoViewHolder.getLayoutId()));
            // Type 0 and any value not listed above get the left text holder, and it records the
            // viewType it was given, so later reuse is checked against that same number.
            default:
                return new ChatLeftTxtViewHolder(this, viewType, inflate(ChatLeftTxtViewHolder.getLayoutId()));
        }
    }

    private View inflate(int layoutId) {
        // Inflating with a null root leaves the row unattached to any parent; the list attaches it
        // when it displays it.
        return mInflater.inflate(layoutId, null);
    }

    public ChatMsgActivity getContext() {
        return mContext;
    }

    public ChatMsgViewAdapter getAdapter() {
        return mAdapter;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    public HttpAPI.HttpAPIShortcuts getHttpShortcuts() {
        return mHttp;
    }
}
