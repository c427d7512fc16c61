/*
 * Exposes the users list inherited from UserListDto through a getter and adds no fields of its
 * own.
 */
package com.nortarix.android.bean;

import com.nortarix.android.db.UserInfo;

import java.util.List;

/**
 * 频道在线用户列表，即 users 形式的用户列表
 */
public class OnlineUserListDto extends UserListDto {

    private static final long serialVersionUID = 2633817027393391541L;

    public List<UserInfo> getUsers() {
        return users;
    }
}
