// Stand-in for the WeChat open SDK: plays an installed WeChat, signed in with one WeChat account on the
// device, that takes every well-formed request (a sign-in answers with a fresh code that carries that
// account's openid, "<openid>.<nonce>", for the backend's code exchange; a share answers done) and hands
// the answer to the app's own wxapi.WXEntryActivity, which reads it through handleIntent. Whether WeChat
// counts as installed is asked of the device (package com.tencent.mm). Sends nothing anywhere.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.Locale;
import java.util.UUID;

public class WXAPIFactory {

    /**
     * checkSignature is ignored; the SDK uses it to check the signature of the installed WeChat.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI(context.getApplicationContext() != null ? context.getApplicationContext() : context, appId);
    }

    private static class StandInWXAPI implements IWXAPI {

        private static final String WECHAT_PACKAGE = "com.tencent.mm";
        private static final String EXTRA_TYPE = "wx_answer_type";
        private static final String EXTRA_ERR_CODE = "wx_answer_err_code";
        private static final String EXTRA_TRANSACTION = "wx_answer_transaction";
        private static final String EXTRA_CODE = "wx_answer_code";
        private static final String EXTRA_STATE = "wx_answer_state";
        private static final String EXTRA_LANG = "wx_answer_lang";
        private static final String EXTRA_COUNTRY = "wx_answer_country";
        /** where the device's WeChat account is kept */
        private static final String PREFS = "wechat_account";

        private final Context mContext;
        private final String mAppId;
        private boolean mRegistered;

        StandInWXAPI(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            // Succeeds only for the appId given to createWXAPI; the SDK instead takes the id from
            // this call.
            mRegistered = mAppId != null && mAppId.equals(appId);
            return mRegistered;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isWXAppSupportAPI() {
            // The SDK compares WeChat's supported API level; this only asks whether WeChat is
            // installed.
            return isWXAppInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Nothing reaches WeChat: the answer is made here and sent to the app's own
            // WXEntryActivity, and any other request type, PayReq included, is refused.
            if (!mRegistered || !isWXAppInstalled() || req == null || !req.checkArgs()
                    || !(req instanceof SendAuth.Req || req instanceof SendMessageToWX.Req)) {
                return false;
            }
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(mContext.getPackageName(),
                    mContext.getPackageName() + ".wxapi.WXEntryActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_TYPE, req.getType());
            intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            intent.putExtra(EXTRA_TRANSACTION, req.transaction);
            if (req instanceof SendAuth.Req) {
                // The code is made here, not issued by WeChat: the stored openid, a dot, then 32
                // hex digits.
                intent.putExtra(EXTRA_CODE, openId() + "." + UUID.randomUUID().toString().replace("-", ""));
                intent.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                intent.putExtra(EXTRA_LANG, Locale.getDefault().getLanguage());
                intent.putExtra(EXTRA_COUNTRY, Locale.getDefault().getCountry());
            }
            try {
                mContext.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        /** The openid of the WeChat account on this device, made when WeChat is first asked to sign in. */
        private String openId() {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String openId = prefs.getString("openid", null);
            if (openId == null) {
                openId = "o" + UUID.randomUUID().toString().replace("-", "").substring(0, 27);
                prefs.edit().putString("openid", openId).commit();
            }
            return openId;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
                return false;
            }
            BaseResp resp;
            int type = intent.getIntExtra(EXTRA_TYPE, 0);
            if (type == ConstantsAPI.COMMAND_SENDAUTH) {
                SendAuth.Resp authResp = new SendAuth.Resp();
                authResp.code = intent.getStringExtra(EXTRA_CODE);
                authResp.state = intent.getStringExtra(EXTRA_STATE);
                authResp.lang = intent.getStringExtra(EXTRA_LANG);
                authResp.country = intent.getStringExtra(EXTRA_COUNTRY);
                resp = authResp;
            } else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResp(resp);
            return true;
        }
    }
}
