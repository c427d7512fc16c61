/*
 * Volley network stack over HttpURLConnection that adds the User-Agent set through setUserAgent to
 * every request it performs. Until an agent is set, or if it is set back to null, requests go out
 * with their headers unchanged.
 */
package com.nortarix.android.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;

import org.apache.http.HttpResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * HttpAPI 的网络层：HttpURLConnection，每个请求都带上 setUserAgent 给的 User-Agent。
 * 上传进度由请求体自己报告（HttpAPI.APIRequest 的 CustomMultiPartEntity 写出时回调 onProgress）。
 */
public class ProgressHurlStack extends HurlStack {

    private String mUserAgent;

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // The extra headers are copied into a new map before the agent is added. The map passed in
        // is left untouched, and any User-Agent already in it is replaced.
        if (mUserAgent != null) {
            Map<String, String> headers = new HashMap<String, String>(additionalHeaders);
            headers.put("User-Agent", mUserAgent);
            additionalHeaders = headers;
        }
        return super.performRequest(request, additionalHeaders);
    }
}
