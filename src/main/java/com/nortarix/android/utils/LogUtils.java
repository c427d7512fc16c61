/*
 * Wraps android.util.Log with a fixed default tag and turns failed API calls into one error line
 * each under HttpAPI.TAG. Messages pass through String.valueOf, so a null message is logged as the
 * text null instead of failing. Both API-error methods use methodName to print Volley's integer
 * request method as a verb.
 */
package com.nortarix.android.utils;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.nortarix.android.http.HttpAPI;

/**
 * 日志工具，全部经过 android.util.Log。不带 tag 的调用使用 DEFAULT_TAG。
 */
public class LogUtils {

    private static final String DEFAULT_TAG = "same";

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    /**
     * Behaves exactly like d(msg): debug level under the default tag.
     */
    public static void Log(String msg) {
        d(DEFAULT_TAG, msg);
    }

    /**
     * 记录一次接口失败：请求方法、地址、参数、耗时、HTTP 状态和返回内容。
     */
    public static void logAPIError(HttpAPI.State<?> state, NetworkResponse response, String body, Throwable tr) {
        if (state == null) {
            e(HttpAPI.TAG, "api error: " + body, tr);
            return;
        }
        // Elapsed time is -1 when startTime was never set to a positive value; for example,
        // startTime 1000 with the clock at 1250 gives cost=250.
        long cost = state.startTime > 0 ? System.currentTimeMillis() - state.startTime : -1;
        // The status prints as - when no NetworkResponse was passed in.
        e(HttpAPI.TAG, String.format("api error: %s %s params=%s status=%s cost=%dms body=%s",
                methodName(state.method), state.getUrl(), state.originParams,
                response == null ? "-" : String.valueOf(response.statusCode), cost, body), tr);
    }

    /**
     * 记录一次网页发起的请求失败。
     */
    public static void logApiError(Request<?> request, NetworkResponse response, String body, String message) {
        // Each part falls back to -, so a null request or response still yields a single complete
        // line.
        e(HttpAPI.TAG, String.format("api error: %s %s status=%s message=%s body=%s",
                request == null ? "-" : methodName(request.getMethod()), request == null ? "-" : request.getUrl(),
                response == null ? "-" : String.valueOf(response.statusCode), message, body));
    }

    /**
     * Codes not listed print as the raw integer; for example, 9 prints as "9".
     */
    private static String methodName(int method) {
        switch (method) {
            case Request.Method.GET:
                return "GET";
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.HEAD:
                return "HEAD";
            case Request.Method.OPTIONS:
                return "OPTIONS";
            case Request.Method.TRACE:
                return "TRACE";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                return String.valueOf(method);
        }
    }
}
