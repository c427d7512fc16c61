/*
 * Event carrying whether the user has just logged in or logged out.
 */
package com.nortarix.android.service.socket;

/**
 * 用户登录 / 退出
 */
public class UserLoginEvent {

    public enum UserLoginEventType {
        USER_LOGIN_IN, USER_LOGIN_OUT
    }

    public UserLoginEventType mType;

    public UserLoginEvent(UserLoginEventType type) {
        mType = type;
    }
}
