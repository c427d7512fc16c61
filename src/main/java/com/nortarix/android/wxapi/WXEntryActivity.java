/*
 * Receives WeChat callbacks: each intent, from onCreate or onNewIntent, is handed to the WeChat
 * API, which calls back into onResp, and the activity finishes without showing anything. Login and
 * bind results go out as EventBus events, web-page auth results go to WebViewCommonHandlers as an
 * activity result, and share results go to ShareData or to a failed ShareResultEvent.
 */
package com.nortarix.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nortarix.android.bean.WXJSRespDto;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.service.socket.WXRespEvent;
import com.nortarix.android.tencent.WechatApi;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.widget.WebViewCommonHandlers;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

/**
 * 微信把授权和分享的结果交给这个页面。授权按 state 的前缀分给登录、绑定和网页（js），
 * 分享的结果交给 ShareData。处理完马上关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = WXEntryActivity.class.getSimpleName();

    /**
     * 和 WechatApi 注册的是同一个
     */
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The api is created only here; onNewIntent reuses it.
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer intent.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtils.d(TAG, "onResp type:" + resp.getType() + " errCode:" + resp.errCode);
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            String state = ((SendAuth.Resp) resp).state;
            // A response without a state cannot be routed and is dropped, as is a state matching
            // none of the prefixes below.
            if (state == null) {
                return;
            }
            // Prefixes are tested in this order, so the first match wins.
            if (state.startsWith(WechatApi.STATE_LOGIN)) {
                EventBus.getDefault().post(new WXRespEvent(WXRespEvent.WXRespType.WX_SEND_AUTH, resp));
            } else if (state.startsWith(WechatApi.STATE_BANDIND)) {
                EventBus.getDefault().post(new WXRespEvent(WXRespEvent.WXRespType.WX_SEND_BIND, resp));
            } else if (state.startsWith(WechatApi.STATE_JS)) {
                Intent data = new Intent();
                // The app id travels with the response; errCode is not checked on this path and
                // stays inside the wrapped response.
                data.putExtra("wx_resp", new WXJSRespDto((SendAuth.Resp) resp, WX_APP_ID));
                WebViewCommonHandlers.onActivityResult(null, WebViewCommonHandlers.REQUEST_CODE_REQUEST_WXAUTH,
                        Activity.RESULT_OK, data);
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // Only success reaches ShareData; cancel and every other error code post a failed
            // ShareResultEvent instead.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                ShareData.onShareDone();
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                EventBus.getDefault().post(new ShareResultEvent(false, "用户取消"));
            } else {
                EventBus.getDefault().post(new ShareResultEvent(false, "分享失败"));
            }
        }
    }
}
