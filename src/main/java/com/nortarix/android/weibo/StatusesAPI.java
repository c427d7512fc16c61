/*
 * Posts Weibo statuses through the Weibo SDK: each public method builds a parameter set from the
 * text and location with statusParams, adds its own extras, and hands it to request. request
 * attaches the access token and sends an asynchronous POST to the statuses endpoint that the
 * method names. The token is fixed at construction and shared by every call.
 */
package com.nortarix.android.weibo;

import android.graphics.Bitmap;

import com.nortarix.android.utils.LogUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 微博 OpenAPI 的发微博接口：纯文字（update）、带本地图片（upload）、带网络图片（uploadUrlText）。
 * 请求交给微博 SDK 发出，结果在主线程交给 RequestListener
 */
public class StatusesAPI {

    private static final String TAG = "StatusesAPI";
    /**
     * Endpoint names such as update.json are appended directly, so the trailing slash is needed.
     */
    private static final String API_SERVER = "https://api.weibo.com/2/statuses/";

    private final Oauth2AccessToken mAccessToken;

    public StatusesAPI(Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * 发一条文字微博，lat/lon 为位置（"0.0" 表示不带）
     */
    public void update(String content, String lat, String lon, RequestListener listener) {
        request("update.json", statusParams(content, lat, lon), listener);
    }

    /**
     * 发一条带图片的微博
     */
    public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
        WeiboParameters params = statusParams(content, lat, lon);
        params.put("pic", bitmap);
        request("upload.json", params, listener);
    }

    /**
     * 发一条带网络图片的微博：imageUrl 为图片地址，picId 为已上传图片的 id（可为空）
     */
    public void uploadUrlText(String status, String imageUrl, String picId, String lat, String lon, RequestListener listener) {
        WeiboParameters params = statusParams(status, lat, lon);
        params.put("url", imageUrl);
        // pic_id is sent only when given, while url is put unconditionally.
        if (picId != null) {
            params.put("pic_id", picId);
        }
        request("upload_url_text.json", params, listener);
    }

    private WeiboParameters statusParams(String status, String lat, String lon) {
        WeiboParameters params = new WeiboParameters();
        params.put("status", status);
        params.put("lat", lat);
        // Longitude goes under the key long, not lon.
        params.put("long", lon);
        return params;
    }

    private void request(String api, WeiboParameters params, RequestListener listener) {
        LogUtils.d(TAG, api + ": " + params.get("status"));
        // A null token sends the request without access_token rather than failing here.
        if (mAccessToken != null) {
            params.put("access_token", mAccessToken.getToken());
        }
        AsyncWeiboRunner.request(API_SERVER + api, params, "POST", listener);
    }
}
