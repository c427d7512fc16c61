// Stand-in for the Xiaomi MiPush SDK: a push message as handed to the app's receiver.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private int notifyId;
    private String content;

    public MiPushMessage(int notifyId, String content) {
        this.notifyId = notifyId;
        this.content = content;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public String getContent() {
        return content;
    }
}
