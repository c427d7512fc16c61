/*
 * Event pairing a chat room event type with an optional sequence string. The types cover entrance,
 * current-room and manager changes and requests to show dialogs or screens.
 */
package com.nortarix.android.service.socket;

public class ChatRoomEvent {

  public ChatRoomEvent(ChatRoomEventType type, String seq) {
    mSeq = seq;
    mType = type;
  }

  public String mSeq = null;

  public ChatRoomEventType mType;

  public enum ChatRoomEventType {
    CHATROOM_ENTRANCE_CHANGED,
    SHOW_CHATROOM_INTRO_DIALOG,
    SHOW_TIP_DIALOG,
    CURRENT_CHATROOM_CHANGED,
    SHOW_CHATROOM_MSG_ACTIVITY,
    SHOW_CHATROOM_WAITING_ACTIVITY,
    SHOW_CHATROOM_SHUTDOWN,
    CHAT_ROOM_MANAGER_CHANGE



  }
}
