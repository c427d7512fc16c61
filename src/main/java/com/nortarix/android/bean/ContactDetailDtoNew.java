/*
 * Item whose user may be null when more is set, so callers should check isMore before reading
 * getUser.
 */
package com.nortarix.android.bean;

import com.nortarix.android.db.UserInfo;

/**
 * 分享给联系人的横向列表中的一项；more 为 true 时是末尾的“更多”按钮，不带用户
 */
public class ContactDetailDtoNew extends BaseDto {

    private static final long serialVersionUID = -4632187091548337210L;

    private UserInfo user;
    private boolean more;

    public UserInfo getUser() {
        return user;
    }

    public boolean isMore() {
        return more;
    }
}
