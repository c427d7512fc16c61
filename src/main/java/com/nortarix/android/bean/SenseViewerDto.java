/*
 * Adds a next-page path to the results-style user list and exposes the inherited results through
 * getResults.
 */
package com.nortarix.android.bean;

import com.nortarix.android.db.UserInfo;

import java.util.List;

/**
 * 看过 / 赞过 / 买过帖子的用户，results 形式的用户列表外加下一页 next
 */
public class SenseViewerDto extends UserListDto.UserListResultsDto {

    private static final long serialVersionUID = -7204338174460527981L;

    private String next;

    public List<UserInfo> getResults() {
        return results;
    }

    public String getNext() {
        return next;
    }
}
