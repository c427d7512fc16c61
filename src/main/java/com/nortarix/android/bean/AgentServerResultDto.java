/*
 * Response holding the public ip and a socket endpoint; only server has a getter, while ip is read
 * as a public field.
 */
package com.nortarix.android.bean;

public class AgentServerResultDto extends BaseDto {

    private static final long serialVersionUID = 7653507098585928485L;

    // 本机的外网 ip，同 IPAddressDto.ip
    public String ip;
    // socket 地址，格式 host:port
    private String server;

    public String getServer() {
        return server;
    }
}
