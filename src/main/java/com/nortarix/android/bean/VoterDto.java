/*
 * Holds one voter's numeric user_id, avatar and choice_order. The choice is a string here, unlike
 * the int choose in VoteNoticeDto, so comparing the two needs a parse.
 */
package com.nortarix.android.bean;

public class VoterDto extends BaseDto {

    private static final long serialVersionUID = 8538801622418779417L;

    private long user_id;
    private String avatar;
    // "1".."4"
    private String choice_order;

    public long getUser_id() {
        return user_id;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getChoice_order() {
        return choice_order;
    }
}
