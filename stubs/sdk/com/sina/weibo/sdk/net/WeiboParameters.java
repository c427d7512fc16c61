// Stand-in for the Sina Weibo SDK: the parameters of a Weibo open API request (text values and
// pictures by name).
package com.sina.weibo.sdk.net;

import java.util.LinkedHashMap;
import java.util.Map;

import android.graphics.Bitmap;

public class WeiboParameters {

    private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    public void put(String key, Bitmap picture) {
        mValues.put(key, picture);
    }

    public Object get(String key) {
        return mValues.get(key);
    }
}
