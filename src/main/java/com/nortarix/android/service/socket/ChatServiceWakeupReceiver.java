/*
 * Starts the chat service through ChatServiceController when a received broadcast finds a
 * logged-in user and a connected active network.
 */
package com.nortarix.android.service.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortarix.android.utils.LocalUserInfoUtils;

public class ChatServiceWakeupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (LocalUserInfoUtils.isLogin()) {
            ConnectivityManager conMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo can return null when no network is active, hence the null
            // check.
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                ChatServiceController.startService();
            }
        }
    }
}
