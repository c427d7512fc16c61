/*
 * Replaces the process-wide default HTTPS hostname verifier once. For a hostname that the Urls
 * lookup maps back to an API host, it verifies against that host; every other hostname goes to the
 * previous default verifier unchanged.
 */
package com.nortarix.android.newhttp;

import com.nortarix.android.http.Urls;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 接口域名会被换成 IP 访问：这时按解析出该 IP 的域名校验主机名，其余主机照常校验；证书仍按系统默认信任校验
 */
public class HTTPSTrustManager {

    /**
     * Guarded by the synchronized method so that repeated or concurrent calls never wrap the
     * verifier twice.
     */
    private static boolean sAllowed = false;

    public static synchronized void allowAllSSL() {
        if (sAllowed) {
            return;
        }
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                String host = Urls.getInstance().getSameApiHostOfIPAddress(hostname);
                // A port suffix is stripped before checking, so "host:8443" is verified as "host".
                return defaultVerifier.verify(host != null ? host.replaceAll("\\:\\d+", "") : hostname, session);
            }
        });
        sAllowed = true;
    }
}
