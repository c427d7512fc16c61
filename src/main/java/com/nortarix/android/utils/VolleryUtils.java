/*
 * Builds started Volley request queues that share one disk cache, created on first use in a
 * "volley" folder under the app cache directory, so getDiskBasedCache returns the cache those
 * queues use.
 */
package com.nortarix.android.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * 老接口（HttpBase、RequestManager）用的 Volley 队列。所有队列共用一个磁盘缓存，
 * 清缓存时用 getDiskBasedCache() 取到它。
 */
public class VolleryUtils {

    private static final String DEFAULT_CACHE_DIR = "volley";

    private static DiskBasedCache sDiskBasedCache;

    /**
     * 建一个已经启动的队列
     */
    public static synchronized RequestQueue newRequestQueue(Context context) {
        // Both methods are synchronized on the class, so concurrent first calls create only one
        // cache.
        if (sDiskBasedCache == null) {
            sDiskBasedCache = new DiskBasedCache(new File(context.getApplicationContext().getCacheDir(), DEFAULT_CACHE_DIR));
        }
        // Each call returns a separate queue with its own network stack, and start() launches its
        // dispatcher threads before it is returned.
        RequestQueue queue = new RequestQueue(sDiskBasedCache, new BasicNetwork(new HurlStack()));
        queue.start();
        return queue;
    }

    /**
     * 第一次 newRequestQueue 之前为 null
     */
    public static synchronized DiskBasedCache getDiskBasedCache() {
        return sDiskBasedCache;
    }
}
