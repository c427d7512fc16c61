package com.nortarix.android.newhttp;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 让 HttpsURLConnection 接受任何主机名（接口域名会被换成 IP 访问，主机名对不上），证书仍按系统默认信任校验
 */
public class HTTPSTrustManager {

    private static boolean sAllowed = false;

    public static synchronized void allowAllSSL() {
        if (sAllowed) {
            return;
        }
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
        sAllowed = true;
    }
}
