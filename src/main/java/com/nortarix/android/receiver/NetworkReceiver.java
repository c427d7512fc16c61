/*
 * Turns connectivity broadcasts into a NetworkChangeEvent posted on the default EventBus. Wi-Fi is
 * checked first and wins when connected. Otherwise a connected mobile network gives NET_MOBILE,
 * and anything else stays NET_NONE. The event's second argument is always null here.
 */
package com.nortarix.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nortarix.android.service.socket.NetworkChangeEvent;
import com.nortarix.android.utils.LogUtils;

import de.greenrobot.event.EventBus;

public class NetworkReceiver extends BroadcastReceiver{

    private static final String TAG = NetworkReceiver.class.getSimpleName();

    public static int mStatus;

    public static final String ACTION_RECEIVE_NETWORK_CHANGE_WIFI_2_3G = "com.nortarix.android.ACTION_RECEIVE_NETWORK_CHANGE_WIFI_2_3G";



    @Override
    public void onReceive(Context context, Intent intent) {

    	// This default is kept when neither Wi-Fi nor mobile reports CONNECTED, for example while
    	// a network is still connecting or none is present.
    	NetworkChangeEvent.NetworkChangeEventType status = NetworkChangeEvent.NetworkChangeEventType.NET_NONE;
    	
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a ConnectivityManager nothing is logged or posted, so subscribers get no event
        // for this broadcast.
        if (null != manager) {
        	NetworkInfo wifi = manager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI);
        	NetworkInfo.State wifiState = wifi != null ? wifi.getState() : null;

            if (NetworkInfo.State.CONNECTED == wifiState) {
            	status =  NetworkChangeEvent.NetworkChangeEventType.NET_WIFI;
            } else if (null != manager) {
            	NetworkInfo info = manager.getNetworkInfo(
                        ConnectivityManager.TYPE_MOBILE);
            	// Each step is null-checked because getNetworkInfo returns null on devices that
            	// lack that network type.
            	if(info != null && info.getState() != null && NetworkInfo.State.CONNECTED == info.getState()){
            		status = NetworkChangeEvent.NetworkChangeEventType.NET_MOBILE;
            	}
            }
        	
            
            LogUtils.d(TAG,"networkchange:"+status);
            EventBus.getDefault().post(new NetworkChangeEvent(status,null));
        }
    }

}
