/*
 * A ChatServiceEvent of type CREATE_CONTACTS carrying a totalContactCount field.
 */
package com.nortarix.android.service.socket;

public class ContactListEvent extends ChatServiceEvent{
    public int totalContactCount;
    public ContactListEvent(){
        super(ChatServiceEventType.CREATE_CONTACTS);

    }
}
