/*
 * Receives push SDK callbacks and hands them to PushUtils. Clicked and arrived notifications both
 * pass the notify id and the content parsed by PushUtils.parsePushInfo. Command results go to the
 * MiPushUtils singleton instead.
 */
package com.nortarix.android.receiver;

import android.content.Context;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PushUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class XMMessageReceiver extends PushMessageReceiver {

    public static final String TAG = XMMessageReceiver.class.getSimpleName();

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        PushUtils.getPushUtils().onNotificationClicked(context, message.getNotifyId(), PushUtils.parsePushInfo(message.getContent()));
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Gson gson = GsonHelper.getGson();
        // Logs the whole message serialized to JSON before forwarding it, so every field the push
        // carried shows in the debug log.
        LogUtils.d(TAG, "onNotificationMessageArrived:" + (gson instanceof Gson ? NBSGsonInstrumentation.toJson(gson, message) : gson.toJson(message)));
        PushUtils.getPushUtils().onNotificationArrived(context, message.getNotifyId(),PushUtils.parsePushInfo(message.getContent()));
    }

    @Override
    public void onCommandResult(Context context,MiPushCommandMessage commandMessage){
        // The command message is passed on unchanged with the context, and this receiver adds no
        // handling of its own.
        PushUtils.MiPushUtils.getInstance().onXMMessageCommandResult(context, commandMessage);
    }
}
