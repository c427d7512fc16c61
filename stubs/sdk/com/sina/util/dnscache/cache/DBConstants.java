// Stand-in for the Sina HTTP-DNS cache library: the constants of its cache database. The app's
// DNSCacheProvider names its tables and columns itself and reads none of them.
package com.sina.util.dnscache.cache;

public interface DBConstants {
}
