/*
 * Holds one shared Volley request queue, a BitmapCache and an image loader built on both, so image
 * requests reuse one queue and one bitmap cache.
 */
package com.nortarix.android.cache;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.nortarix.android.http.DefaultVolleyImageLoader;

/** 
 * 工具类 used for ImageLoader
 */  
public class VolleyTool {  
    private static VolleyTool mInstance = null;  
  
    //定义一个Volley请求队列  
    private RequestQueue mRequestQueue;  
  
    //定义一个ImageLoader对象  
    private ImageLoader mImageLoader;  
  
    private BitmapCache mBitmapCache;

    private VolleyTool(Context ctx){  
        mRequestQueue = Volley.newRequestQueue(ctx);  
        mBitmapCache = new BitmapCache();
    	mImageLoader = new DefaultVolleyImageLoader(mRequestQueue, mBitmapCache);  
    }  
      
    /**
     * The context is used only when no instance exists; later calls ignore ctx and return the
     * existing tool.
     */
    public static VolleyTool getInstance(Context ctx){  
        if(null == mInstance){  
            mInstance = new VolleyTool(ctx);  
        }  
        return mInstance;  
    }  
  
    public ImageLoader getmImageLoader() {  
        return mImageLoader;  
    }

    public BitmapCache getBitmapCache() {
        return mBitmapCache;
    }

    /**
     * Stops the queue and drops the instance, so the next getInstance builds a new queue, cache
     * and loader.
     */
    public void release() {
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
        mImageLoader = null;
        mRequestQueue = null;
        mInstance = null;
    }
  
}
