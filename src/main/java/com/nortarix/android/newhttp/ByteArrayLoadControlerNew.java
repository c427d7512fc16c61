/*
 * Adapts Volley's byte-array callbacks to a LoadListenerNew, tagging each result with the request
 * URL and a string action. bindRequest must run before Volley delivers a callback, because both
 * paths read the URL from the bound request. On failure it reports the error remotely and may show
 * a toast built from the server's JSON error body. It then always hands the listener a message and
 * a status code.
 */
package com.nortarix.android.newhttp;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ErrorDto;
import com.nortarix.android.http.ReportErrorTask;
import com.nortarix.android.utils.GsonHelper;

class ByteArrayLoadControlerNew extends AbsLoadControler implements Response.Listener<byte[]>, Response.ErrorListener {


    private LoadListenerNew mOnLoadListener;
    /**
     * Replaced by the constructor argument and echoed back unchanged in every callback, so one
     * listener can tell requests apart.
     */
    private String mAction = "0";

    public ByteArrayLoadControlerNew(LoadListenerNew requestListener, String action) {
        this.mOnLoadListener = requestListener;
        this.mAction = action;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A non-null exception message wins. Otherwise the status is folded in, so a 500 with no
        // message gives "Server Response Error (500)". Without a network response, the catch keeps
        // the plain default.
        String errorMessage = "Server Response Error";
        if (error.getMessage() != null) {
            errorMessage = error.getMessage();
        } else {
            try {
                errorMessage = "Server Response Error (" + error.networkResponse.statusCode
                        + ")";
            } catch (Exception e) {
            }
        }

        // Stays 0 when no HTTP response arrived, as on a timeout or a lost connection.
        int errorCode = 0;
        if (error != null && error.networkResponse != null) {
            errorCode = error.networkResponse.statusCode;
        }

        // Reporting runs before any toast or listener call, whatever kind of error it is.
        sendErrorToServer(error);

        if (error != null && error.networkResponse != null) {
            errorCode = error.networkResponse.statusCode;
            Log.i("httpbasenew", "return status code " + errorCode);

            // The body is decoded as UTF-8 JSON into ErrorDto, and only a non-empty detail is
            // shown. A body that cannot be parsed is just printed.
            if (error.networkResponse.data != null) {
                try {
                    ErrorDto errorDto = GsonHelper.getGson().fromJson(new String(error.networkResponse.data, "UTF-8"), ErrorDto.class);
                    if (errorDto != null && !TextUtils.isEmpty(errorDto.getDetail())) {
                        Toast.makeText(SameApplication.sameApp, errorDto.getDetail(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With no body, only POST requests get the fixed failure toast, and GET failures
                // stay silent.
                try {
                    int method = mRequest.getMethod();
                    if (method == Request.Method.POST) {
                        Toast.makeText(SameApplication.sameApp, "服务器连接失败...", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        mOnLoadListener.onError(errorMessage, errorCode, getOriginUrl(), mAction);
    }


    @Override
    public void onResponse(byte[] response) {
        mOnLoadListener.onSuccess(response, getOriginUrl(), mAction);
    }


    private void sendErrorToServer(VolleyError error) {
        try {
            new ReportErrorTask(error, getOriginUrl()).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
