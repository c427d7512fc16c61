/*
 * Holds a bound account's key, avatar and nickname in public fields. key has a setter but no
 * getter, so readers use the field directly.
 */
package com.nortarix.android.bean;

/**
 * 绑定的微信账号
 */
public class WechatUserDto extends BaseDto {

    private static final long serialVersionUID = 7411093875626385720L;

    public String key;
    public String avatar;
    public String nickname;

    public void setKey(String key) {
        this.key = key;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
