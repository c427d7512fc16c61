/*
 * Stores and reads raw response strings as files, one per key, and judges whether a stored entry
 * is still fresh. getCache and setCache both go through getCacheFile, which gives up when there is
 * no cache directory or no key. Both methods log IO errors and then swallow them, so callers only
 * ever see null or nothing. isCacheUpToDate takes an age that the caller measured, because this
 * class records no timestamps itself.
 */
package com.nortarix.android.cache;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.utils.FileUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.MD5Util;
import com.nortarix.android.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;

/**
 * 接口返回的原始 JSON 的文件缓存，放在 SameApplication.cacheDir/config 下，文件名是 key 的 MD5。
 */
public class ConfigCache {

    private static final String TAG = "ConfigCache";

    private static final String CACHE_DIR = "config";

    /** Wi-Fi 下缓存的有效期 */
    private static final long CACHE_WIFI_TIMEOUT = 5 * 60 * 1000L;
    /** 手机网络下缓存的有效期 */
    private static final long CACHE_MOBILE_TIMEOUT = 60 * 60 * 1000L;

    private static File getCacheFile(String key) {
        // Either missing value makes every read return null and every write do nothing.
        if (SameApplication.cacheDir == null || key == null) {
            return null;
        }
        return new File(new File(SameApplication.cacheDir, CACHE_DIR), MD5Util.Md5(key));
    }

    /**
     * 没有缓存或读不出时为 null
     */
    public static String getCache(String key) {
        File file = getCacheFile(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return FileUtils.readTextFile(file);
        } catch (IOException e) {
            LogUtils.e(TAG, "read cache failed: " + key, e);
            return null;
        }
    }

    public static void setCache(String json, String key) {
        File file = getCacheFile(key);
        if (file == null || json == null) {
            return;
        }
        // The result of mkdirs is ignored; any write failure that throws an IOException is only
        // logged below.
        file.getParentFile().mkdirs();
        try {
            FileUtils.writeTextFile(file, json);
        } catch (IOException e) {
            LogUtils.e(TAG, "write cache failed: " + key, e);
        }
    }

    /**
     * 存了 ageInMilliSeconds 的数据是否还算新：没有网络时总是算新；Wi-Fi 下 5 分钟内，手机网络下 1 小时内
     */
    public static boolean isCacheUpToDate(long ageInMilliSeconds) {
        // With no application object or no network, the cache counts as fresh at any age, for
        // example three hours.
        if (SameApplication.sameApp == null || !NetworkUtils.isNetworkAvaliable(SameApplication.sameApp)) {
            return true;
        }
        if (NetworkUtils.isWifi(SameApplication.sameApp)) {
            // Example: an age of 4 minutes (240000 ms) is fresh on Wi-Fi and 6 minutes is not, but
            // 6 minutes still passes the one-hour mobile limit.
            return ageInMilliSeconds < CACHE_WIFI_TIMEOUT;
        }
        return ageInMilliSeconds < CACHE_MOBILE_TIMEOUT;
    }
}
