/*
 * Pairs a UserInfo with a status string. Neither has a setter, so both come only from parsing.
 */
package com.nortarix.android.bean;

import com.nortarix.android.db.UserInfo;

public class ProfileUserInfoDto extends BaseDto {

    private static final long serialVersionUID = 1493478119729560025L;

    private UserInfo user;
    // UserInfo.STATUS_BLOCK / STATUS_HIDE
    private String status;

    public UserInfo getUser() {
        return user;
    }

    public String getStatus() {
        return status;
    }
}
