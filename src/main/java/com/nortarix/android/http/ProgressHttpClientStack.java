package com.nortarix.android.http;

import com.android.volley.toolbox.HttpClientStack;

import org.apache.http.client.HttpClient;

/**
 * Android 2.3 以前的网络层（HttpClient），User-Agent 由传入的 client 决定。
 * 上传进度同 ProgressHurlStack，由请求体自己报告。
 */
public class ProgressHttpClientStack extends HttpClientStack {

    public ProgressHttpClientStack(HttpClient client) {
        super(client);
    }
}
