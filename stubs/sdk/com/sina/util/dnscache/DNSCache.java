// Stand-in for the Sina HTTP-DNS cache library: resolves no host to a fixed server address, so
// every URL is used as it is (no answer); asks no DNS server.
package com.sina.util.dnscache;

public class DNSCache {

    private static final DNSCache sInstance = new DNSCache();

    public static DNSCache getInstance() {
        return sInstance;
    }

    private DNSCache() {
    }

    /**
     * The server addresses known for the URL's host, each as the URL rewritten to it: none.
     */
    public DomainInfo[] getDomainServerIp(String url) {
        return new DomainInfo[0];
    }
}
