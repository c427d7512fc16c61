/*
 * User list holder; the nested UserListResultsDto carries the same element type under results for
 * list responses.
 */
package com.nortarix.android.bean;

import com.nortarix.android.db.UserInfo;

import java.util.List;

public class UserListDto extends BaseDto {

    private static final long serialVersionUID = 8607983077902216058L;

    public List<UserInfo> users;

    /**
     * 用户列表 返回值 <br>
     */
    public static class UserListResultsDto extends BaseDto {

        private static final long serialVersionUID = -1780327505663596821L;

        public List<UserInfo> results;

    }

}
