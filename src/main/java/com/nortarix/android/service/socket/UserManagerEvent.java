/*
 * Event pairing a type with a raw string result. The enum has one type, and mResults is passed on
 * unparsed.
 */
package com.nortarix.android.service.socket;

/**
 * 房主相关的数据更新，mResults 为接口返回的值（如房间收入）
 */
public class UserManagerEvent {

    public enum UserManagerEventType {
        ROOM_MANAGER_INCOME
    }

    public UserManagerEventType mType;
    public String mResults;

    public UserManagerEvent(UserManagerEventType type, String results) {
        mType = type;
        mResults = results;
    }
}
