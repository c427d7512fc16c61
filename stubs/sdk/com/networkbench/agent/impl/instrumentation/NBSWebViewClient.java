// Stand-in for the Tingyun (networkbench) monitoring agent's WebViewClient: a plain WebViewClient, measures and sends nothing.
package com.networkbench.agent.impl.instrumentation;

import android.webkit.WebViewClient;

public class NBSWebViewClient extends WebViewClient {
}
