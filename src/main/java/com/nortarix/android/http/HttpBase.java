/*
 * Base for old-style requests: a subclass sets a URL, params and headers, calls connectionHttp for
 * GET or connectionHttpPost for POST, and implements parsePackage. Both calls show a loading
 * dialog through HttpProcess, queue a Volley request, and read a reply shaped as an object with
 * code, detail and data. Parseable JSON with code 0 sends data's JSON text to parsePackage and
 * posts SUCCESS to the Handler; anything else stores the detail and posts FAILED. The data is also
 * cached under a key built from the URL and the user token, and getUrlCache reads it back into
 * parsePackage.
 */
package com.nortarix.android.http;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nortarix.android.bean.ErrorDto;
import com.nortarix.android.cache.ConfigCache;
import com.nortarix.android.newhttp.RequestManager;

import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public abstract class HttpBase {

    private final String TAG = "HttpBase";

    /**
     * SUCCESS and FAILED are the Message.what values that setHttpState sends to the Handler.
     */
    public static final int SUCCESS = 1;

    public static final int FAILED = 0;

    public Context context;// 定义上下文对象

    private HttpProcess httpprocess = null;

    /**
     * Also used as the base of the cache key and as the URL passed to error reports.
     */
    private String httpUrl;

    /**
     * code and detail are written only through parseCode and parseDetail, which the response
     * listeners call; the listeners' local variables with the same names shadow these fields.
     */
    protected int code;

    protected String detail;

    /**
     * May be null; setHttpState then sends nothing, and the subclass sees the result through
     * parsePackage and the stored code and detail.
     */
    private Handler mHandler;

    /**
     * params is handed to each request as it is built, so setParams must be called before
     * connectionHttp or connectionHttpPost.
     */
    private Map<String, String> params = new HashMap<String, String>();

    private Map<String, String> headers = new HashMap<String, String>();

    /**
     * Milliseconds; see the retry policy in connectionHttp.
     */
    private static final int TIME_OUT = 10000;

    protected RequestQueue requestQueue;

    /**
     * The Handler-only constructor leaves context null until setContext is called. The toasts
     * below use that context; requests without a given queue go to the app's shared one.
     */
    public HttpBase(final Context context, Handler handles) {
        mHandler = handles;
        this.context = context;

    }

    public HttpBase(Context context, Handler handles, RequestQueue queue) {
        mHandler = handles;
        this.context = context;
        this.requestQueue = queue;
    }

    public HttpBase( Handler handles) {
        mHandler = handles;
    }

    public static String getBaseUrl() {
        return Urls.getBaseUrl();
    }

    public static String getChatBaseUrl() {
        return Urls.getChatBaseUrl();
    }

    /**
     * connection服务器
     */
    public void connectionHttp(boolean isVisible) {
        // The HttpProcess is created once per instance and reused, so repeated calls drive the
        // same dialog; isVisible false shows nothing.
        if (httpprocess == null)
            httpprocess = new HttpProcess(this);
        httpprocess.showProcess(isVisible);
        // A queue given to the constructor is used; otherwise the shared one is fetched once and
        // kept in the field.
        if (requestQueue == null)
            requestQueue = RequestManager.getInstance().getRequestQueue();
        // Headers from HttpAPI.getHeaders(httpUrl) are merged over values given to setHeaders on
        // every call.
        headers = HttpAPI.getHeaders(httpUrl, headers);
        // The header result replaces the field, so getHeaders afterwards returns the merged map
        // and the next call merges on top of it.
        SameStringRequest sameRequest = new SameStringRequest(Method.GET,
                httpUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // code starts at 0. If the body is not JSON or has no "code", the reply is treated
                // as failed.
                int code = 0;
                // parsed becomes true only after code is read, so {"detail":"x"} fails with an
                // empty detail, because getInt throws before detail is read.
                boolean parsed = false;
                String detail = "";
                JSONObject dataJsonOb = null;
                JSONArray dataJsonArray = null;
                try {
                    JSONObject resultJsonOb = new JSONObject(s);
                    code = resultJsonOb.getInt("code");
                    parsed = true;
                    // detail is optional; if it is missing, parseDetail receives the empty string
                    // on failure.
                    try {
                        detail = resultJsonOb.getString("detail");
                    } catch (Exception e) {
                    }
                    // data is tried as an object first and then as an array; for
                    // {"code":0,"data":[1,2]} the first lookup throws, and parsePackage later gets
                    // "[1,2]".
                    try {
                        dataJsonOb = resultJsonOb.getJSONObject("data");
                    } catch (Exception e) {
                        try {
                            dataJsonArray = resultJsonOb.getJSONArray("data");
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 解析code
                parseCode(code);
                // 判断状态
                if (!parsed || code != 0) {
                    // parseCode has already stored code, so for a body that is not JSON, getCode
                    // returns 0 even though the request failed.
                    parseDetail(detail);
                    setHttpState(FAILED);
                } else {
                    // 如果是ＪＳＯＮＯＢＪＥＣＴ则直接解析
                    if (dataJsonOb != null) {
                        parsePackage(dataJsonOb.toString());
                    }// 否则是个数组，则解析数据
                    else if (dataJsonArray != null) {
                        parsePackage(dataJsonArray.toString());
                    }
                    // SUCCESS is sent even when data is absent or is neither an object nor an
                    // array; in that case parsePackage is not called.
                    setHttpState(SUCCESS);
                }

                // 关闭加载框
                endConnection();
                // Caching depends only on data being present, not on code, and stores just the
                // data's JSON text rather than the whole reply.
                if (dataJsonOb != null) {
                    setUrlCache(httpUrl, dataJsonOb.toString());
                }// 否则是个数组，则解析数据
                else if (dataJsonArray != null) {
                    setUrlCache(httpUrl, dataJsonArray.toString());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                setHttpState(FAILED);
                //关闭加载框
                endConnection();
                //上传错误到服务器
                sendErrorToServer(volleyError);

                // When there is no network response, this GET path shows nothing; a toast appears
                // only when the body parses into an ErrorDto with a non-empty detail.
                if(volleyError != null && volleyError.networkResponse != null) {
                    int status = volleyError.networkResponse.statusCode;
                    Log.i(TAG, "return status code " + status);
                    if (volleyError.networkResponse.data != null) {
                        try {
                            Gson gson = GsonHelper.getGson();
                            // The body is decoded as UTF-8; any decoding or Gson failure is
                            // printed and swallowed.
                            String error = new String(volleyError.networkResponse.data, "UTF-8");
                            ErrorDto dto = gson.fromJson(error, ErrorDto.class);
                            if (dto != null && !TextUtils.isEmpty(dto.getDetail())) {
                                Toast.makeText(context, dto.getDetail(), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, getParams(), headers);
        // A 10 s timeout, one retry and multiplier 1.0: on a retry Volley adds the timeout times
        // the multiplier, so the retry waits up to 20 s.
        sameRequest.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, 1, 1.0f));
        requestQueue.add(sameRequest);
    }

    /**
     * Same flow as connectionHttp but with POST; the response handling differs as noted below.
     */
    public void connectionHttpPost(boolean isVisible) {
        if (httpprocess == null)
            httpprocess = new HttpProcess(this);
        httpprocess.showProcess(isVisible);

        if (requestQueue == null)
            requestQueue = RequestManager.getInstance().getRequestQueue();
        headers = HttpAPI.getHeaders(httpUrl, headers);
        SameStringRequest sameRequest = new SameStringRequest(Method.POST, httpUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        int code = 0;
                        boolean parsed = false;
                        String detail = "";
                        JSONObject dataJsonOb = null;
                        JSONArray dataJsonArray = null;
                        Log.i("same", "url = " + getHttpUrl() + ", data = " + s);

                        try {
                            JSONObject resultJsonOb = new JSONObject(s);
                            code = resultJsonOb.getInt("code");
                            parsed = true;

                            //Details
                            try {
                                detail = resultJsonOb.getString("detail");
                            }catch (Exception e){

                            }
                            //Data
                            try {
                                // Unlike GET, data is looked up only when present. If
                                // getJSONObject fails, getJSONArray runs outside any inner try, so
                                // data that is neither an object nor an array throws into the
                                // outer catch, where code and parsed are already set and the
                                // outcome follows code.
                                if (resultJsonOb.has("data")) {
                                    dataJsonOb = resultJsonOb.getJSONObject("data");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                dataJsonArray = resultJsonOb.getJSONArray("data");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // 解析code
                        parseCode(code);
                        // 判断状态
                        if (!parsed || code != 0) {
                            parseDetail(detail);
                            setHttpState(FAILED);
                        } else {
                            // 如果是ＪＳＯＮＯＢＪＥＣＴ则直接解析
                            if (dataJsonOb != null) {
                                parsePackage(dataJsonOb.toString());
                            }// 否则是个数组，则解析数据
                            else if (dataJsonArray != null) {
                                parsePackage(dataJsonArray.toString());
                            }
                            setHttpState(SUCCESS);
                        }

                        // 关闭加载框
                        endConnection();
                        if (dataJsonOb != null) {
                            setUrlCache(httpUrl, dataJsonOb.toString());
                        }// 否则是个数组，则解析数据
                        else if (dataJsonArray != null) {
                            setUrlCache(httpUrl, dataJsonArray.toString());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                setHttpState(FAILED);
                //关闭加载框
                endConnection();
                //上传错误到服务器
                sendErrorToServer(volleyError);

                // Unlike GET, this path also shows a fixed toast when there is no response and
                // when the response has no body.
                if (volleyError != null && volleyError.networkResponse != null) {
                    int status = volleyError.networkResponse.statusCode;
                    Log.i(TAG, "return status code " + status);
                    if (volleyError.networkResponse.data != null) {
                        try {
                            Gson gson = GsonHelper.getGson();
                            String error = new String(volleyError.networkResponse.data, "UTF-8");
                            ErrorDto dto = gson.fromJson(error, ErrorDto.class);
                            if (dto != null && !TextUtils.isEmpty(dto.getDetail())) {
                                Toast.makeText(context, dto.getDetail(), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(context, "服务器连接失败...", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "服务器连接失败...", Toast.LENGTH_LONG).show();
                }
            }
        }, getParams(), headers);
        sameRequest.setRetryPolicy(new DefaultRetryPolicy(TIME_OUT, 1, 1.0f));
        requestQueue.add(sameRequest);
    }

    // 关闭加载框
    public void endConnection() {
        // Does nothing if no dialog was ever created; stopConnection does the same.
        if (httpprocess != null) {
            httpprocess.colseProcess();
        }

    }

    /**
     * 获得context
     */
    public Context getContext() {
        return context;
    }

    /**
     * HttpProcess reads this context each time it builds a new dialog, and the error toasts use
     * it, so it must be set before a visible or failing connection call.
     */
    public Context setContext(Context context) {
        this.context = context;
        return this.context;
    }

    // 1.获取HttpUrl
    public String getHttpUrl() {
        return httpUrl;
    }

    // 2.设置HttpUrl
    public void setHttpUrl(String url) {
        httpUrl = url;
    }

    // 3.解析返回的数据
    public abstract int parsePackage(String pack);

    // 4.进行code的解析。
    public void parseCode(int code) {
        this.code = code;
    }

    // 5.获取code值
    public int getCode() {
        return code;
    }

    // 6.进行detail的解析,失败才调用
    public void parseDetail(String detail) {
        this.detail = detail;
    }

    // 7.获取detail，失败才有，程序默认调用
    public String getDetail() {
        return detail;
    }

    // 8.设置失败或成功状态
    public void setHttpState(int state) {
        // A new Message is built on each call, with what set to SUCCESS or FAILED and no payload,
        // so the state is all the Handler receives.
        Message message = new Message();
        message.what = state;
        if (mHandler != null)
            mHandler.sendMessage(message);
    }

    // 9.关闭加载框
    public void stopConnection() {
        if (httpprocess != null)
            httpprocess.colseProcess();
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

    /**
     * The cache key is the URL plus an Authorization query parameter of "Token " and the user
     * token, added when a token is set, so cached data is kept per user. For "/a?x=1" and token
     * abc, the key is "/a?x=1&Authorization=Token%20abc". getUrlCache builds the same key, so the
     * two must change together.
     */
    private void setUrlCache(String url, String result) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        Map<String, String> headersTemp = new HashMap<String, String>();
        if (!TextUtils.isEmpty(LocalUserInfoUtils.getSharedInstance().getUserToken()))
            headersTemp.put("Authorization",
                    "Token " + LocalUserInfoUtils.getSharedInstance().getUserToken());
        // headersTemp holds at most the one Authorization entry, so this loop appends once or not
        // at all.
        if (headersTemp != null && headersTemp.size() > 0) {
            Iterator<Entry<String, String>> ite = headersTemp.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<String, String> entry = ite.next();
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        String parseUrl = builder.build().toString();

        ConfigCache.setCache(result, parseUrl);
    }

    /**
     * Reads what setUrlCache stored for the current httpUrl and token. It returns true only when a
     * non-empty entry exists and parsePackage does not throw, ignoring parsePackage's return
     * value. It sends no Handler message and leaves code and detail untouched.
     */
    public boolean getUrlCache() {
        Uri.Builder builder = Uri.parse(httpUrl).buildUpon();
        Map<String, String> headersTemp = new HashMap<String, String>();
        if (!TextUtils.isEmpty(LocalUserInfoUtils.getSharedInstance().getUserToken()))
            headersTemp.put("Authorization",
                    "Token " + LocalUserInfoUtils.getSharedInstance().getUserToken());
        if (headersTemp != null && headersTemp.size() > 0) {
            Iterator<Entry<String, String>> ite = headersTemp.entrySet().iterator();
            while (ite.hasNext()) {
                Map.Entry<String, String> entry = ite.next();
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        String parseUrl = builder.build().toString();
        String resultStr = ConfigCache.getCache(parseUrl);
        if (resultStr != null && !"".equals(resultStr)) {
            try {
                parsePackage(resultStr);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        } else {
            return false;

        }

    }

    /**
     * 发送错误到服务器
     * @param volleyError
     */
    private void sendErrorToServer(VolleyError volleyError) {
        try {
            // Any exception while creating or starting the report is printed and swallowed, so the
            // toast handling after it still runs.
            new ReportErrorTask(volleyError, httpUrl).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
