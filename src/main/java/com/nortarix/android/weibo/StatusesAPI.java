package com.nortarix.android.weibo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.nortarix.android.utils.LogUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * 微博 OpenAPI 的发微博接口：纯文字（update）、带本地图片（upload）、带网络图片（uploadUrlText）。
 * 这里的微博 SDK 没有可以发送请求的网络服务，请求不会发出；结果照 SDK 的约定在主线程交给
 * RequestListener：没有授权或没有服务时都是 onWeiboException。
 */
public class StatusesAPI {

    private static final String TAG = "StatusesAPI";

    private final Oauth2AccessToken mAccessToken;

    public StatusesAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * 发一条文字微博，lat/lon 为位置（"0.0" 表示不带）
     */
    public void update(String content, String lat, String lon, RequestListener listener) {
        request("statuses/update", content, listener);
    }

    /**
     * 发一条带图片的微博
     */
    public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
        request("statuses/upload", content, listener);
    }

    /**
     * 发一条带网络图片的微博：imageUrl 为图片地址，picId 为已上传图片的 id（可为空）
     */
    public void uploadUrlText(String status, String imageUrl, String picId, String lat, String lon, RequestListener listener) {
        request("statuses/upload_url_text", status, listener);
    }

    private void request(final String api, String content, final RequestListener listener) {
        LogUtils.d(TAG, api + ": " + content);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (mAccessToken == null || !mAccessToken.isSessionValid()) {
                    listener.onWeiboException(new WeiboException("微博授权无效"));
                } else {
                    listener.onWeiboException(new WeiboException("没有可用的微博服务：" + api));
                }
            }
        });
    }
}
