/*
 * Adapts the web-view string request to separate Volley success and error listeners, then sets the
 * form parameters and headers on the fields inherited from the parent request.
 */
package com.nortarix.android.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nortarix.android.widget.WebViewCommonHandlers;

import java.util.Map;

/**
 * 老接口（HttpBase）的字符串请求：带表单参数和请求头，返回内容按 UTF-8 读。
 * 与网页发起的请求是同一种请求，只是成功和失败分开回调。
 */
public class SameStringRequest extends WebViewCommonHandlers.WebViewStringRequest {

    public SameStringRequest(int method, String url, final Response.Listener<String> listener,
                             final Response.ErrorListener errorListener, Map<String, String> params, Map<String, String> headers) {
        // Each callback is passed straight to the matching listener. Both listeners must therefore
        // be non-null, or the callback that fires will throw.
        super(method, url, new WebViewStringRequestListener() {
            @Override
            public void onResponse(String response) {
                listener.onResponse(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.onErrorResponse(error);
            }
        });
        // These are assigned after super() returns, so they are in place before the request is
        // queued.
        requestParams = params;
        reqeustHeaders = headers;
    }
}
