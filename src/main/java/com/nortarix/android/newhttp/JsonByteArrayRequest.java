/*
 * ByteArrayRequest variant that sends its body as UTF-8 JSON rather than as form parameters.
 */
package com.nortarix.android.newhttp;

import com.android.volley.Response;
import com.nortarix.android.utils.GsonHelper;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 请求体是 JSON 的 ByteArrayRequest：字符串和 org.json 对象原样发送，其他对象用 Gson 转成 JSON
 */
class JsonByteArrayRequest extends ByteArrayRequest {

    public JsonByteArrayRequest(int method, String url, Object body, Map<String, String> headers,
                                Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(method, url, body, headers, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body sends no request body at all.
        if (mBody == null) {
            return null;
        }
        // Strings and org.json objects are sent via toString, so a String must already hold JSON
        // text. Any other object goes through Gson; for example, a Map with key a and value 1
        // becomes {"a":1}.
        String json = mBody instanceof String || mBody instanceof JSONObject || mBody instanceof JSONArray
                ? mBody.toString() : GsonHelper.getGson().toJson(mBody);
        try {
            return json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is unavailable.
            return json.getBytes();
        }
    }
}
