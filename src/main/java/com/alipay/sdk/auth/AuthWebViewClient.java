/*
 * Routes WebView callbacks for the auth activity: loads with certificate errors are cancelled, the
 * activity decides per URL whether to intercept, and each page start posts a delayed task that
 * page finish removes.
 */
package com.alipay.sdk.auth;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

class AuthWebViewClient extends NBSWebViewClient {

	final AuthActivity activity;

	AuthWebViewClient(AuthActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
		// Refuse to load pages with certificate errors
		handler.cancel();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// When the activity's check returns true, loading stops and returning true tells the
		// WebView this URL is handled here.
		if (this.activity.b(url)) {
			webView.stopLoading();
			return true;
		} else {
			return super.shouldOverrideUrlLoading(webView, url);
		}
	}

	@Override
	public void onPageStarted(WebView webView, String url, Bitmap favicon) {
		this.activity.b();
		// Schedule the activity's timeout task for pages that take longer than 30 seconds
		this.activity.f.postDelayed(this.activity.g, 30000L);
		super.onPageStarted(webView, url, favicon);
	}

	@Override
	public void onPageFinished(WebView webView, String url) {
		this.activity.c();
		// Removing the task posted at page start stops it from running once the page finishes
		// within 30 seconds.
		this.activity.f.removeCallbacks(this.activity.g);
	}

}
