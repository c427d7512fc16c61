/*
 * Holds one collector's user_id string and avatar, read through getters.
 */
package com.nortarix.android.bean;

public class StickerCollectorDto extends BaseDto {

    private static final long serialVersionUID = 7646796850938422709L;

    private String user_id;
    private String avatar;

    public String getUser_id() {
        return user_id;
    }

    public String getAvatar() {
        return avatar;
    }
}
