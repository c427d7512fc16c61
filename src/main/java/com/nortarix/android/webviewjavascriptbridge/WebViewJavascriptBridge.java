/*
 * Connects a WebView page to Java handlers and keeps the state that links page loads to messages:
 * the client callbacks on the UI thread write mPageUrl and mError, and the JavaBridge thread reads
 * mPageUrl before dispatching. Handlers must be registered before the page posts messages, and
 * webViewJavascriptConfig must be set before a page finishes loading, because it is read only when
 * the script is injected. Replies from handlers pass through evaluateJavascript, which moves them
 * onto the WebView's thread.
 */
package com.nortarix.android.webviewjavascriptbridge;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.widget.WebViewCommonHandlers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 页面和Java之间的消息桥。
 * <p>
 * 页面加载完后注入window.WebViewJavascriptBridge（并发出document事件'WebViewJavascriptBridgeReady'），
 * 页面这样调用Java注册的handler：
 * <pre>
 * WebViewJavascriptBridge.callHandler('getConfigs', {keys: ['device_id']}, function(responseData) { ... });
 * </pre>
 * 消息以JSON {"handlerName", "data", "callbackId"} 交给@JavascriptInterface，handler收到的data就是
 * 这整条消息（所以handler按"data.xxx"取参数），在JavaBridge线程上执行；
 * WVJBResponseCallback.callback(obj)把obj转成JSON，在UI线程回给页面的回调函数。
 * webViewJavascriptConfig在注入时成为WebViewJavascriptBridge.config。
 */
public class WebViewJavascriptBridge {
    private static final String TAG = "WebViewJavascriptBridge";

    private static final String JS_INTERFACE_NAME = "_WebViewJavascriptBridgeNative";

    /**
     * A format string: its one %s receives the config JSON in onPageFinished, so any literal
     * percent sign added here would break String.format. The early return keeps a second injection
     * into the same page from replacing pending callbacks, and an answered callback is deleted
     * from the table.
     */
    private static final String BRIDGE_JS = "(function() {"
            + "if (window.WebViewJavascriptBridge) { return; }"
            + "var callbacks = {};"
            + "var uniqueId = 1;"
            + "function callHandler(handlerName, data, responseCallback) {"
            + "  if (typeof data === 'function') { responseCallback = data; data = null; }"
            + "  var message = {handlerName: handlerName, data: data};"
            + "  if (responseCallback) {"
            + "    var callbackId = 'cb_' + (uniqueId++) + '_' + new Date().getTime();"
            + "    callbacks[callbackId] = responseCallback;"
            + "    message.callbackId = callbackId;"
            + "  }"
            + "  window." + JS_INTERFACE_NAME + ".postMessage(JSON.stringify(message));"
            + "}"
            + "function _handleMessageFromJava(message) {"
            + "  var responseCallback = callbacks[message.responseId];"
            + "  if (responseCallback) {"
            + "    delete callbacks[message.responseId];"
            + "    responseCallback(message.responseData);"
            + "  }"
            + "}"
            + "window.WebViewJavascriptBridge = {callHandler: callHandler, config: %s,"
            + " _handleMessageFromJava: _handleMessageFromJava};"
            + "var readyEvent = document.createEvent('Events');"
            + "readyEvent.initEvent('WebViewJavascriptBridgeReady');"
            + "readyEvent.bridge = window.WebViewJavascriptBridge;"
            + "document.dispatchEvent(readyEvent);"
            + "})();";

    public interface WVJBHandler {
        void handle(String data, WVJBResponseCallback jsCallback);
    }

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    /**
     * 给页面的配置，页面里是WebViewJavascriptBridge.config
     */
    public HashMap<String, Object> webViewJavascriptConfig;

    private final WebViewCommonHandlers.WebViewPage mPage;
    private final WebView mWebView;
    /**
     * A concurrent map because registerHandler runs on the caller's thread while dispatchMessage
     * reads from the JavaBridge thread.
     */
    private final Map<String, WVJBHandler> mHandlers = new ConcurrentHashMap<String, WVJBHandler>();
    private final Gson mGson = GsonHelper.getGson();
    /**
     * Written only by the WebViewClient callbacks on the UI thread.
     */
    private boolean mError = false;
    /**
     * Volatile because the UI thread writes it and postMessage reads it on the JavaBridge thread.
     */
    private volatile String mPageUrl;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebViewJavascriptBridge(WebViewCommonHandlers.WebViewPage page, WebView webView, WebChromeClient chromeClient) {
        mPage = page;
        mWebView = webView;
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The interface is added before any loadUrl, so it is already there for the first page.
        mWebView.addJavascriptInterface(new JsInterface(), JS_INTERFACE_NAME);
        // This replaces any WebViewClient set earlier; the bridge depends on its own client to
        // track the URL and inject the script.
        mWebView.setWebViewClient(new BridgeWebViewClient());
        mWebView.setWebChromeClient(chromeClient);
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        mHandlers.put(handlerName, handler);
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * 载入页面（先按url重置页面的标题栏按钮和主题）
     */
    public void loadUrl(String url) {
        WebViewCommonHandlers.webViewBeginLoad(mPage, url);
        mWebView.loadUrl(url);
    }

    /**
     * 最近一次载入的主页面是否出错
     */
    public boolean isError() {
        return mError;
    }

    private void dispatchMessage(String message) {
        String handlerName = null;
        String callbackId = null;
        try {
            // Text that is not JSON, not an object, or has non-string names throws a
            // RuntimeException from Gson; the message is only logged, and the page's callback is
            // never answered.
            JsonObject object = new JsonParser().parse(message).getAsJsonObject();
            JsonElement name = object.get("handlerName");
            // A JSON null counts the same as a missing key.
            handlerName = name == null || name.isJsonNull() ? null : name.getAsString();
            JsonElement id = object.get("callbackId");
            callbackId = id == null || id.isJsonNull() ? null : id.getAsString();
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "bad message from page: " + message, e);
            return;
        }
        WVJBHandler handler = handlerName == null ? null : mHandlers.get(handlerName);
        // An unknown or missing handler name drops the message, leaving the page callback
        // unanswered.
        if (handler == null) {
            LogUtils.e(TAG, "no handler for message: " + message);
            return;
        }
        // A ResponseCallback is built even without a callbackId; calling it then does nothing.
        handler.handle(message, new ResponseCallback(callbackId));
    }

    private void evaluateJavascript(final String script) {
        // Posting moves the script to the WebView's thread, where it must run, since callbacks may
        // come from any thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // evaluateJavascript exists only from KitKat on; older versions run the script
                    // as a javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mWebView.evaluateJavascript(script, null);
                    } else {
                        mWebView.loadUrl("javascript:" + script);
                    }
                } catch (Exception e) {
                    // the WebView was destroyed meanwhile
                    LogUtils.e(TAG, "evaluateJavascript failed", e);
                }
            }
        });
    }

    /**
     * 回调只回给发消息时带了callbackId的页面回调，一个回调只生效一次
     */
    private class ResponseCallback implements WVJBResponseCallback {
        private final String mCallbackId;

        ResponseCallback(String callbackId) {
            mCallbackId = callbackId;
        }

        @Override
        public void callback(Object data) {
            // A null id means the page called callHandler without a response function.
            if (mCallbackId == null) {
                return;
            }
            JsonObject response = new JsonObject();
            response.addProperty("responseId", mCallbackId);
            // toJsonTree accepts any object; null becomes JSON null. A map {"device_id": "x"}
            // yields {"responseId": "cb_3_...", "responseData": {"device_id": "x"}}.
            response.add("responseData", mGson.toJsonTree(data));
            // The response JSON is placed directly into the script as an object literal; the guard
            // skips the call when the page that sent the message has already been replaced.
            evaluateJavascript("window.WebViewJavascriptBridge && window.WebViewJavascriptBridge._handleMessageFromJava("
                    + response.toString() + ");");
        }
    }

    class JsInterface {
        @JavascriptInterface
        public void postMessage(String message) {
            // The JavaScript interface is attached to every page, so this check against the latest
            // started or finished URL keeps pages that isSameUrl rejects away from the handlers.
            if (!WebViewCommonHandlers.isSameUrl(mPageUrl)) {
                LogUtils.e(TAG, "message from page not allowed: " + mPageUrl);
                return;
            }
            dispatchMessage(message);
        }
    }

    private class BridgeWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mPageUrl = url;
            // Each new main page load clears the error flag, which then stays true after a load
            // error until the next start.
            mError = false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtils.e(TAG, "load error " + errorCode + " " + description + ": " + failingUrl);
            mError = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Set again because a redirect can leave a different URL here than the one seen in
            // onPageStarted.
            mPageUrl = url;
            // The bridge, its config, login state and request headers go only to the app's own pages.
            if (WebViewCommonHandlers.isSameUrl(url)) {
                // A null config becomes an empty object; a map {"device_id": "x"} makes
                // WebViewJavascriptBridge.config equal {"device_id": "x"} in the page.
                String config = webViewJavascriptConfig == null ? "{}" : mGson.toJson(webViewJavascriptConfig);
                evaluateJavascript(String.format(BRIDGE_JS, config));
                WebViewCommonHandlers.putSameSettingsToWebView(view, mPage);
            }
        }

        /**
         * 网页链接留在WebView里打开，其他scheme（same2.0://、samewebview-…、tel:等）交给SameUrlHandler
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            if (scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
                    || scheme.equals("about") || scheme.equals("data") || scheme.equals("javascript")) {
                return false;
            }
            // With no activity the link is dropped, but true is still returned so the WebView does
            // not try to load it.
            if (mPage.getActivity() != null) {
                SameUrlHandler.handleUrl(mPage.getActivity(), uri, true);
            }
            return true;
        }
    }
}
