/*
 * Holds a lazily created WeChat SDK handle, registered with the app id once when the singleton is
 * built, and sends user-info authorization requests. login, banding and requestUserInfoByJS differ
 * only in the state string: one of the STATE_ prefixes followed by the current time in
 * milliseconds, for example "js:12345". Each request first goes through checkSupport, which shows
 * a toast and refuses when WeChat is missing or lacks API support. Only requestUserInfoByJS
 * returns that outcome to its caller.
 */
package com.nortarix.android.tencent;

import android.content.Context;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.utils.ToastUtil;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WechatApi {
    private final static String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    public final static String STATE_LOGIN = "login:";
    public final static String STATE_BANDIND = "banding:";
    public final static String STATE_JS = "js:";

    /**
     * Created on the first getInstanse call and kept in this static field afterwards.
     */
    private static WechatApi mInstance;

    private IWXAPI mWXApi;

    private WechatApi() {
        // The handle is built from the application context, so it holds no Activity.
        mWXApi = WXAPIFactory.createWXAPI(SameApplication.getAppContext(), WX_APP_ID, true);
        mWXApi.registerApp(WX_APP_ID);
    }

    public static WechatApi getInstanse() {
        if (mInstance == null) {
            mInstance = new WechatApi();
        }
        return mInstance;
    }

    public void login(Context context) {
        sendUserInfoReq(context, STATE_LOGIN + String.valueOf(System.currentTimeMillis()));
    }

    public void banding(Context context) {
        sendUserInfoReq(context, STATE_BANDIND + String.valueOf(System.currentTimeMillis()));
    }

    public boolean requestUserInfoByJS(Context context) {
        return sendUserInfoReq(context, STATE_JS + String.valueOf(System.currentTimeMillis()));
    }

    private boolean sendUserInfoReq(Context context, String state) {
        if (!checkSupport(context)) {
            return false;
        }
        SendAuth.Req req = new SendAuth.Req();
        // Asks for the user-info scope; the state string goes out with the request unchanged.
        req.scope = "snsapi_userinfo";
        req.state = state;
        mWXApi.sendReq(req);
        return true;
    }

    /**
     * Returns true only when WeChat is installed and supports the API. Otherwise it shows a toast
     * for the first failing check and returns false.
     */
    public boolean checkSupport(Context context) {
        if (!mWXApi.isWXAppInstalled()) {
            ToastUtil.showToast(context, R.string.weixin_not_install, Toast.LENGTH_SHORT);

        } else if (!mWXApi.isWXAppSupportAPI()) {
            ToastUtil.showToast(context, R.string.weixin_not_support, Toast.LENGTH_SHORT);
        } else {
            return true;
        }
        return false;
    }
}
