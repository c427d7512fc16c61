/*
 * Reuses InviteFriendsAdapter unchanged; the constructor only passes the context through.
 */
package com.nortarix.android.adapter;

import android.content.Context;

/**
 * 查看全部浏览过或喜欢过的用户：头像加用户名的一行，和邀请好友列表的行一样
 */
public class CheckAllUsersAdapter extends InviteFriendsAdapter {

    public CheckAllUsersAdapter(Context context) {
        super(context);
    }
}
