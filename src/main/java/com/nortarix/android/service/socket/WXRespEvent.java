/*
 * Pairs a WeChat SDK response with whether it answers a login or a bind request, so a single
 * receiver can tell the two flows apart.
 */
package com.nortarix.android.service.socket;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * 微信回调结果：登录授权或绑定授权，resp 为 SendAuth.Resp
 */
public class WXRespEvent {

    public enum WXRespType {
        WX_SEND_AUTH,   // 微信登录
        WX_SEND_BIND    // 绑定微信
    }

    public WXRespType type;
    public BaseResp resp;

    public WXRespEvent(WXRespType type, BaseResp resp) {
        this.type = type;
        this.resp = resp;
    }
}
