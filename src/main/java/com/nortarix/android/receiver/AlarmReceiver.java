/*
 * Handles the app's alarm broadcast only while a user token is stored. For one fixed channel it
 * opens MorningCardAlarmActivity directly. Any other channel is re-sent as an ordered
 * ACTION_RECEIVE_ALARM broadcast carrying the channel id and name.
 */
package com.nortarix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.nortarix.android.activity.MorningCardAlarmActivity;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent data) {
        String action = data.getAction();
        if ("com.nortarix.android.ACTION_ALARM".equals(action)) {
            String token = LocalUserInfoUtils.getSharedInstance().getUserToken();
            // A null or empty token drops the alarm without opening anything or broadcasting.
            if (token == null || "".equals(token)) {
                return;
            }
            String channelId = data.getStringExtra("channel_id");
            String channelName = data.getStringExtra("channel_name");
            LogUtils.i("the time is up,start the alarm..."+"channelId:"+channelId+",channelName:"+channelName);
            // Morning card channel
            if(String.valueOf(1702L).equals(channelId)){
                Intent in = new Intent(c, MorningCardAlarmActivity.class);
                // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP
                // reuses an open instance by closing the activities above it.
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(in);
            }else{
                broadcast(c,channelName,channelId);
            }
        }
    }

    private void broadcast(Context c,String channelName,String channelId){

        Intent in = new Intent("com.nortarix.android.ACTION_RECEIVE_ALARM");
        Bundle info = new Bundle();
        // The id string is parsed as an int and stored as a long extra, so "42" becomes 42L.
        info.putLong("channel_id", Integer.valueOf(channelId));
        info.putString("channel_name", channelName);

        in.putExtras(info);
        c.sendOrderedBroadcast(in, null);
    }
}
