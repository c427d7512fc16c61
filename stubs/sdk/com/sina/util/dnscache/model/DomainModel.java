// Stand-in for the Sina HTTP-DNS cache library: a cached host (a row of the "domain" table) with
// its server addresses.
package com.sina.util.dnscache.model;

import java.util.ArrayList;

public class DomainModel {

    public long id;
    public String domain;
    public String sp;
    public String ttl;
    public String time;
    public ArrayList<IpModel> ipModelArr = new ArrayList<IpModel>();
}
