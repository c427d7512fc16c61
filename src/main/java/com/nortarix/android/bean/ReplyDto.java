/*
 * Comment record holding its target and parent target with their owners, the author, reply-to ids,
 * creation time and text. canBeDeletedByCurrentUser checks the locally stored user against those
 * owner ids. ReplyResultsDto is a paged list with a next string and the replies.
 */
package com.nortarix.android.bean;

import com.nortarix.android.db.UserInfo;
import com.nortarix.android.utils.LocalUserInfoUtils;

import java.util.List;

/**
 * 评论bean<br>
 *
 */
public class ReplyDto extends BaseDto {

    private static final long serialVersionUID = 1975912627381188963L;

    public long id;

    public String target_type;

    public long target_parent_id;

    public long target_id;

    public long target_parent_user_id;

    public long target_user_id;

    public UserInfo user;

    // 评论对象
    public long user_id;

    // 回复目标评论Id
    public long reply_to_id;

    // 回复目标Id
    public long reply_to_user_id;

    // 时间
    public int created_at;

    // 内容
    public String content;

    /**
     * Denies when the stored user id is 0. Otherwise it allows staff (a non-zero flag), the
     * author, the target's owner or the parent target's owner; for example, uid 42, not staff,
     * with target_user_id 42 gives true.
     */
    public boolean canBeDeletedByCurrentUser() {
        boolean ret = false;
        LocalUserInfoUtils u = LocalUserInfoUtils.getSharedInstance();
        long uid = u.getUserId();
        if (uid != 0) {
            if (u.getIsStaff() != 0) {
                ret = true;
            } else if (uid == this.user_id) {
                ret = true;
            } else if (uid == this.target_user_id) {
                ret = true;
            } else if (uid == this.target_parent_user_id) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 评论列表 返回值 <br>
     */
    public static class ReplyResultsDto extends BaseDto {

        private static final long serialVersionUID = 1115912627381188563L;

        public String next;

        public List<ReplyDto> results;
    }

}
