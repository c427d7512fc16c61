// Stand-in for the Sina HTTP-DNS cache library: one server address for a host, as the request URL
// rewritten to that address.
package com.sina.util.dnscache;

public class DomainInfo {

    public String url;
}
