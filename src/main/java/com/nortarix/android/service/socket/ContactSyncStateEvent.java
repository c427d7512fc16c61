/*
 * Event carrying contact sync progress as START, FAILED or SUCCESED; the no-argument constructor
 * leaves state null.
 */
package com.nortarix.android.service.socket;

public class ContactSyncStateEvent {
    public SyncState state;

    public ContactSyncStateEvent(){

    }
    public ContactSyncStateEvent(SyncState state){
        this.state = state;
    }

    public enum SyncState{
        START,
        FAILED,
        SUCCESED
    }

}
