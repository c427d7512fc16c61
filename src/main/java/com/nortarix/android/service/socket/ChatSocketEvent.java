/*
 * Event posted on EventBus by ChatSocketClient: mType says what happened, and mMessage carries the
 * parsed reply for NOTICE, MESSAGE, NOTIFY and BROADCAST.
 */
package com.nortarix.android.service.socket;

public class ChatSocketEvent {

    public SocketReturnMsg mMessage = null;

    public String messageTitle = null;

    public enum ChatSocketEventType {
        NOTICE, MESSAGE, CONNECTED, DISCONNECTED, NOTIFY, BROADCAST, FORCELOGOUTSOCKET
    }

    public ChatSocketEventType mType;

    public ChatSocketEvent(ChatSocketEventType type) {
        mType = type;
    }

    public ChatSocketEvent(ChatSocketEventType type, SocketReturnMsg msg) {
        mType = type;
        mMessage = msg;
    }

}
