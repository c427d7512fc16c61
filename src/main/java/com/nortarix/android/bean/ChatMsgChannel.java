/*
 * Minimal serializable holder for a single long id, readable and writable.
 */
package com.nortarix.android.bean;

public class ChatMsgChannel extends BaseDto {

    private static final long serialVersionUID = 3854352684560854801L;

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
