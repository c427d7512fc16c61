/*
 * Base for request objects that collect a URL, form params, headers and an optional body, then
 * start a Volley request through the RequestManager singleton. Which listener is set depends on
 * the constructor used, and each connection method forwards one specific listener. A caller must
 * therefore pair the constructor with the matching method, or a null listener is passed on.
 * Subclasses turn a response string into state with parsePackage, which getUrlCache also runs on a
 * cached copy. setHttpState lets a state value reach a Handler as a Message.
 */
package com.nortarix.android.newhttp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.cache.ConfigCache;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.ReportErrorTask;
import com.nortarix.android.http.Urls;
import com.nortarix.android.utils.LocalUserInfoUtils;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public abstract class HttpBaseNew {

    protected RequestQueue requestQueue;
    private final String TAG = HttpBaseNew.class.getSimpleName();

    private String httpUrl;

    /**
     * Both maps start empty and can be replaced wholesale through their setters. headers is also
     * reassigned by every connection call.
     */
    private Map<String, String> params = new HashMap<String, String>();
    private Map<String, String> headers = new HashMap<String, String>();
    private Object bodyObject;
    protected int code;

    protected String detail;

    public static String getBaseUrl() {
        return Urls.getBaseUrl();
    }

    public static String getChatBaseUrl() {
        return Urls.getChatBaseUrl();
    }

    /**
     * Each constructor fills exactly one of these three fields or mHandler, so the others stay
     * null.
     */
    private RequestManager.RequestListener requestListener;
    private RequestManager.JsonRequestListener jsonRequestListener;
    private RequestManager.RequestListenerNew requestListenerNew;

    private Handler mHandler;

    public HttpBaseNew(Handler handler) {
        this.mHandler = handler;

    }

    public HttpBaseNew(RequestManager.RequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public HttpBaseNew(RequestManager.JsonRequestListener jsonRequestListener) {
        this.jsonRequestListener = jsonRequestListener;
    }

    public HttpBaseNew(RequestManager.RequestListenerNew requestListener) {
        this.requestListenerNew = requestListener;
    }

    /**
     * Merges the default headers for the URL into the stored map first, then sends a GET tagged
     * with the int action. The returned controller can cancel it.
     */
    public LoadControler connectionHttp(int action) {
        headers = HttpAPI.getHeaders(httpUrl, headers);
        return RequestManager
                .getInstance().get(httpUrl, headers,
                        requestListener, action);
    }

    public LoadControler connectionHttpPost(int action) {
        headers = HttpAPI.getHeaders(httpUrl, headers);
        return RequestManager
                .getInstance().post(httpUrl, params, headers,
                        requestListener, action);
    }

    /**
     * Same POST as above, but routed to the RequestListenerNew, whose action is a string.
     */
    public LoadControler connectionHttpPostNew(String action) {

        headers = HttpAPI.getHeaders(httpUrl, headers);
        return RequestManager
                .getInstance().post(httpUrl, params, headers,
                        requestListenerNew, action);
    }


    /**
     * Sends bodyObject as the request body instead of params, and delivers to the JSON listener.
     */
    public LoadControler connectionHttpPostJson(String action) {

        headers = HttpAPI.getHeaders(httpUrl, headers);
        return RequestManager.getInstance().postJson(httpUrl, bodyObject, headers, jsonRequestListener, action);

    }

    /**
     * Fetches through the int-action listener. The false flag is passed to RequestManager as is.
     */
    public LoadControler connectionHttpMsgpack(int action) {
        headers = HttpAPI.getHeaders(httpUrl, headers);
        return RequestManager
                .getInstance().getForMsgpack(httpUrl, headers,
                        requestListener, false, action);
    }

    public abstract int parsePackage(String response);


    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    /**
     * parseCode and parseDetail only store values, which getCode and getDetail then return.
     */
    public void parseCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    public void parseDetail(String detail) {
        this.detail = detail;

    }

    public String getDetail() {
        return this.detail;
    }

    public static final int SUCCESS = 1;
    public static final int FAILED = 0;

    private static final int TIME_OUT = 10 * 1000;


    /**
     * Does nothing unless the Handler constructor was used. Otherwise the state arrives as the
     * Message's what field.
     */
    public void setHttpState(int state) {
        Message message = new Message();
        message.what = state;
        if (mHandler != null)
            mHandler.sendMessage(message);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Object getBodyObject() {
        return bodyObject;
    }

    public void setBodyObject(Object bodyObject) {
        this.bodyObject = bodyObject;
    }

    private void urlCache(String url, String requestUrl) {
    }


    /**
     * Returns true only when a non-empty cached string exists for the built key and parsePackage
     * runs on it without throwing. A missing entry or a parse exception gives false.
     */
    public boolean getUrlCache() {

        Uri.Builder builder = Uri.parse(httpUrl).buildUpon();

        // The auth token is part of the cache key
        Map<String, String> tmpHeaders = new HashMap<>();
        if (!TextUtils.isEmpty(LocalUserInfoUtils.getSharedInstance().getUserToken()))
            tmpHeaders.put("Authorization", "Token " + LocalUserInfoUtils.getSharedInstance().getUserToken());

        if (tmpHeaders != null && tmpHeaders.size() > 0) {
            for (Map.Entry<String, String> entry : tmpHeaders.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        String requestUrl = builder.build().toString();

        String json = ConfigCache.getCache(requestUrl);
        if (json == null || "".equals(json)) {
            return false;
        } else {
            try {
                parsePackage(json);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }
        return true;

    }


    /**
     * Builds a pipe-separated device string from: android, the app versionCode, android plus the
     * OS release, the model, the device id, and the screen width and height in pixels, e.g.
     * android|120|android9|Pixel 3|id|1080|2160.
     */
    public String getMachineInfo() {
        String androidVer = "android" + android.os.Build.VERSION.RELEASE;
        String brandModel, displayWidth, displayHeight, sameVer;

        brandModel = android.os.Build.MODEL;
        displayWidth = SameApplication.sameApp.getResources()
                .getDisplayMetrics().widthPixels + "";
        displayHeight = SameApplication.sameApp.getResources()
                .getDisplayMetrics().heightPixels + "";

        // Stays empty if the package lookup fails, which leaves an empty field, as in
        // android||android9|...
        sameVer = "";

        try {
            PackageInfo pkgInfo = SameApplication.sameApp
                    .getPackageManager()
                    .getPackageInfo(
                            SameApplication.sameApp
                                    .getPackageName(), 0);
            sameVer = pkgInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();

        sb.append("android|");

        if (sameVer != null) {
            sb.append(sameVer + "|");
        }
        if (androidVer != null) {
            sb.append(androidVer + "|");
        }
        if (brandModel != null) {
            sb.append(brandModel + "|");
        }

        sb.append(SameApplication.getDeviceId_2() + "|");
        if (displayWidth != null) {
            sb.append(displayWidth + "|");
        }
        if (displayHeight != null) {
            sb.append(displayHeight + "|");
        }

        // Drop the trailing separator
        String text = sb.toString();
        // The first append always runs and every append ends in a pipe, so the text is never empty
        // here and the character removed is always that trailing pipe.
        if (!"".equals(text)) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Starts a ReportErrorTask for the error and the stored URL. Any exception while starting it
     * is only logged.
     */
    private void sendErrorToServer(VolleyError error) {
        try {
            new ReportErrorTask(error, httpUrl).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a string channel entry from the app's manifest meta-data. If the package is not found,
     * it returns "unknow".
     */
    private String getAppChannelName(Context context) {
        String channelName = null;

        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            channelName = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            channelName = "unknow";
        }

        return channelName;
    }
}
