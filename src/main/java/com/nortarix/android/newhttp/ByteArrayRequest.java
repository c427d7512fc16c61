/*
 * Volley request whose response is the raw body bytes, with a cache entry built from the response
 * headers. Subclasses can read mBody to send a body in some other form.
 */
package com.nortarix.android.newhttp;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

/**
 * 返回原始字节的请求。body 为 Map 时作为表单参数发送；headers 为 null 时不加请求头。
 */
class ByteArrayRequest extends Request<byte[]> {

    protected final Object mBody;
    private final Map<String, String> mHeaders;
    private final Response.Listener<byte[]> mListener;

    public ByteArrayRequest(int method, String url, Object body, Map<String, String> headers,
                            Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mBody = body;
        mHeaders = headers;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // When null, Volley's own default headers are used instead.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // A body that is not a Map yields null params, so Volley sends no form body. The cast is
        // unchecked, so a Map holding non-String values fails only later, when the params are
        // encoded.
        return mBody instanceof Map ? (Map<String, String>) mBody : null;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The bytes are passed on without decoding, and the cache headers decide how long the
        // entry stays fresh.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
