// Stand-in for the Sina HTTP-DNS cache library: one server address of a cached host (a row of the
// "ip" table) with its connection record.
package com.sina.util.dnscache.model;

public class IpModel {

    public long id;
    public long d_id;
    public String ip;
    public int port;
    public String sp;
    public String ttl;
    public String priority;
    public String rtt;
    public String success_num;
    public String err_num;
    public String finally_success_time;
    public String finally_fail_time;
}
