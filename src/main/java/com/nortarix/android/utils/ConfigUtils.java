/*
 * Reads build-time configuration from the application's manifest meta-data.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 打包时写进 manifest 的配置
 */
public class ConfigUtils {

    /**
     * 市场渠道名（meta-data UMENG_CHANNEL），读不到时为 "unknow"
     */
    public static String getAppChannelName(Context context) {
        String channelName = null;
        try {
            // Requires GET_META_DATA; without that flag, metaData would not be filled in.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                channelName = appInfo.metaData.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("ConfigUtils", "getAppChannelName", e);
        }
        // The fallback covers missing meta-data, a missing key and a failed lookup alike.
        return channelName == null ? "unknow" : channelName;
    }
}
