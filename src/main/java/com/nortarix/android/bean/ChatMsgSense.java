/*
 * Same shape as ChatMsgChannel: one long id with a getter and setter.
 */
package com.nortarix.android.bean;

public class ChatMsgSense extends BaseDto {

    private static final long serialVersionUID = 7007145164057095462L;

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
