// Stand-in for the Sina Weibo SDK's request runner: plays the Weibo open API on this device and
// sends nothing. A status update (statuses/update, statuses/upload, statuses/upload_url_text) with a
// live access_token and a text of at most 140 characters is posted to this device's timeline and
// answered with the new status as JSON; any other request, a missing token, or a longer
// text is refused with a WeiboException. Answers on the main thread, as the SDK does.
package com.sina.weibo.sdk.net;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncWeiboRunner {

    private static final int MAX_STATUS_LENGTH = 140;

    /** Statuses posted from this device, oldest first (the answers sent, as JSON). */
    public static final List<String> TIMELINE = Collections.synchronizedList(new ArrayList<String>());

    public static void request(final String url, final WeiboParameters params, final String httpMethod,
                               final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    String answer = answer(url, params, httpMethod);
                    TIMELINE.add(answer);
                    if (listener != null) {
                        listener.onComplete(answer);
                    }
                } catch (WeiboException e) {
                    if (listener != null) {
                        listener.onWeiboException(e);
                    }
                }
            }
        });
    }

    private static String answer(String url, WeiboParameters params, String httpMethod) {
        if (url == null || !"POST".equals(httpMethod) || !(url.endsWith("statuses/update.json")
                || url.endsWith("statuses/upload.json") || url.endsWith("statuses/upload_url_text.json"))) {
            throw new WeiboException("不支持的请求：" + url);
        }
        Object token = params.get("access_token");
        if (!(token instanceof String) || TextUtils.isEmpty((String) token)) {
            throw new WeiboException("invalid_access_token");
        }
        Object status = params.get("status");
        if (!(status instanceof String) || TextUtils.isEmpty((String) status)) {
            throw new WeiboException("内容为空");
        }
        if (((String) status).length() > MAX_STATUS_LENGTH) {
            throw new WeiboException("text too long");
        }
        if (url.endsWith("statuses/upload.json") && params.get("pic") == null) {
            throw new WeiboException("没有图片");
        }
        try {
            JSONObject o = new JSONObject();
            o.put("id", TIMELINE.size() + 1);
            o.put("text", status);
            Object pic = params.get("url");
            if (pic instanceof String) {
                o.put("original_pic", pic);
            }
            return o.toString();
        } catch (JSONException e) {
            throw new WeiboException(e.getMessage());
        }
    }
}
