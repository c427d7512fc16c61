/*
 * Builds a short text report of one failed request off the main thread, then logs it and sends it
 * as an api_error analytics event in onPostExecute. The report comes only from the stored error;
 * the execute parameters are ignored.
 */
package com.nortarix.android.http;

import android.os.AsyncTask;

import com.android.volley.VolleyError;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.SameAnalyticHelper;

import java.io.UnsupportedEncodingException;

/**
 * 把一次失败的请求上报到服务器（统计接口的 api_error 事件）：事件名是请求地址，
 * 内容是 HTTP 状态和返回内容的开头。
 */
public class ReportErrorTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "ReportErrorTask";

    /**
     * Caps how much of the response body goes into the report. For example, a 350-character body
     * is cut to its first 200 characters.
     */
    private static final int MAX_BODY_LENGTH = 200;

    private final VolleyError mError;
    private final String mUrl;

    public ReportErrorTask(VolleyError error, String url) {
        mError = error;
        mUrl = url;
    }

    @Override
    protected String doInBackground(String... params) {
        StringBuilder sb = new StringBuilder();
        // With a server response, the report is the status code plus the body, for example "500
        // <body start>". Without one, it is the error's class name and message, or "unknown" when
        // there is no error.
        if (mError != null && mError.networkResponse != null) {
            sb.append(mError.networkResponse.statusCode);
            if (mError.networkResponse.data != null) {
                String body;
                try {
                    body = new String(mError.networkResponse.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Falls back to the platform default charset if UTF-8 is unavailable.
                    body = new String(mError.networkResponse.data);
                }
                sb.append(' ').append(body.length() > MAX_BODY_LENGTH ? body.substring(0, MAX_BODY_LENGTH) : body);
            }
        } else {
            sb.append(mError == null ? "unknown" : mError.getClass().getSimpleName() + " " + mError.getMessage());
        }
        return sb.toString();
    }

    @Override
    protected void onPostExecute(String report) {
        LogUtils.e(TAG, "report error: " + mUrl + " " + report);
        // String.valueOf turns a null URL into the text "null", so the event is still sent.
        SameAnalyticHelper.sendEvent(false, "api_error", String.valueOf(mUrl), report);
    }
}
