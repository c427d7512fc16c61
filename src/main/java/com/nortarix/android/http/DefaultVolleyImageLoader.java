/*
 * Volley ImageLoader subclass that adds no behaviour of its own; loading and caching go through
 * the given queue and cache.
 */
package com.nortarix.android.http;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * 应用里 NetworkImageView 共用的 Volley 图片加载器
 */
public class DefaultVolleyImageLoader extends ImageLoader {

    public DefaultVolleyImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
    }
}
