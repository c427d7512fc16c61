/*
 * Puts a WebView under the pull-to-refresh container; config wires a pull to reload and starts the
 * page load.
 */
package com.nortarix.android.widget.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.nortarix.android.webviewjavascriptbridge.WebViewJavascriptBridge;

/**
 * 下拉刷新的WebView：下拉重新载入页面；页面加载完成时由页面的WebChromeClient停止转圈
 */
public class SwipeRefreshWebView extends SwipeRefreshBase<WebView> {

    public SwipeRefreshWebView(Context context) {
        super(context);
    }

    public SwipeRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected WebView createRefreshableView(Context context, AttributeSet attrs) {
        return new WebView(context);
    }

    /**
     * 通过bridge载入url；能下拉刷新的页面在载入时就显示转圈
     */
    public void config(WebViewJavascriptBridge bridge, String url) {
        // Each call replaces the listener; reload re-requests whatever page is loaded at that
        // time.
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRefreshableView().reload();
            }
        });
        // With pulling disabled, no spinner appears for the first load.
        if (isEnabled()) {
            setRefreshing(true);
        }
        bridge.loadUrl(url);
    }
}
