/*
 * Adapts chat-room members for the user picker. It gives AbstractUserListAdapter each member's
 * name, id and avatar by position.
 */
package com.nortarix.android.adapter;

import com.nortarix.android.bean.ChatroomDtoCluster;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天室成员列表（@某人时选择），null 的列表当作空列表
 */
public class ChatUserListAdapter extends AbstractUserListAdapter {

    private List<ChatroomDtoCluster.ChatroomUser> mUsers;

    public ChatUserListAdapter(List<ChatroomDtoCluster.ChatroomUser> users) {
        // The caller's list is kept by reference. null is replaced by an empty list, so getCount
        // and getItem need no null check.
        mUsers = users == null ? new ArrayList<ChatroomDtoCluster.ChatroomUser>() : users;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public ChatroomDtoCluster.ChatroomUser getItem(int position) {
        // List.get throws for a position out of range, so callers must stay below getCount.
        return mUsers.get(position);
    }

    @Override
    public String getUsername(int position) {
        ChatroomDtoCluster.ChatroomUser user = getItem(position);
        // The null check covers null entries inside the list.
        return user == null ? null : user.name;
    }

    @Override
    public String getUserId(int position) {
        ChatroomDtoCluster.ChatroomUser user = getItem(position);
        return user == null ? null : user.user_id;
    }

    @Override
    protected String getAvatar(int position) {
        ChatroomDtoCluster.ChatroomUser user = getItem(position);
        return user == null ? null : user.avatar;
    }
}
