/*
 * Copies a WeChat SDK authorisation response, plus an app id, into plain fields.
 */
package com.nortarix.android.bean;

import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXJSRespDto extends BaseDto {

    private static final long serialVersionUID = 2105841468972154491L;

    public String appid;

    public String code;

    public String country;

    public int errCode;

    public String lang;

    public String state;

    public String url;

    /**
     * A null resp leaves every field at its default, including appid, which is set only together
     * with the response fields.
     */
    public WXJSRespDto(SendAuth.Resp resp, String appID) {

        if (resp != null) {
            code = resp.code;
            state = resp.state;
            url = resp.url;
            lang = resp.lang;
            country = resp.country;
            errCode = resp.errCode;
            appid = appID;
        }
    }
}
