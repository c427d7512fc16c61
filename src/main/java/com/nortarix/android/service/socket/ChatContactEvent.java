/*
 * Event the contact manager posts on the EventBus, naming the kind of contact change and the
 * affected contact id.
 */
package com.nortarix.android.service.socket;

public class ChatContactEvent {

  public ChatContactEvent(ChatContactType typ) {
    type = typ;
  }

  public enum ChatContactType {
    ADD_CONTACT, DEL_CONTACT, BLACK_CONTACT, SYNC_START, SYNC_FAILED, SYNC_SUCCESED, UPDATE_CONTACT_USER
  }


  public ChatContactType type;
  public String contact_id;
}
