/*
 * Feeds a list of chat rooms to a list view, reusing a ChatRoomItemView for each row when possible
 * and filling it through updateView.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.widget.chatroom.ChatRoomItemView;

import java.util.List;

/**
 * 发现页的聊天室列表，每一行是一个 ChatRoomItemView
 */
public class ChatRoomListAdapter extends BaseAdapter {

    private Context mContext;
    private List<ChatroomDtoCluster.Chatroom> mRoomList;

    public ChatRoomListAdapter(Context context) {
        mContext = context;
    }

    /**
     * 保留调用者的列表；传 null 清空列表
     */
    public void setRoomList(List<ChatroomDtoCluster.Chatroom> roomList) {
        // The list is kept by reference, so later changes made by the caller appear only after
        // another notifyDataSetChanged.
        mRoomList = roomList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return mRoomList == null ? 0 : mRoomList.size();
    }

    /**
     * 列表外的位置（比如加载更多的 footer）返回 null
     */
    @Override
    public ChatroomDtoCluster.Chatroom getItem(int position) {
        return position >= 0 && position < getCount() ? mRoomList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change whenever rows shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatRoomItemView itemView;
        // The instanceof check rejects both null and recycled views of another type; a new item
        // view is built in those cases.
        if (convertView instanceof ChatRoomItemView) {
            itemView = (ChatRoomItemView) convertView;
        } else {
            itemView = new ChatRoomItemView(mContext);
        }
        itemView.updateView(getItem(position));
        return itemView;
    }
}
