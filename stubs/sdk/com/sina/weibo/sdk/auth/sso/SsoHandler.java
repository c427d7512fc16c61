// Stand-in for the Sina Weibo SDK's single sign-on: plays an installed Weibo app that grants every
// sign-in at once with a fresh token (valid one day); without the Weibo app on the device
// (package com.sina.weibo) the sign-in fails. Answers on the main thread; sends nothing anywhere.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.Random;
import java.util.UUID;

public class SsoHandler {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final long TOKEN_LIFETIME_SECONDS = 24 * 3600;

    private final Activity mActivity;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        mActivity = activity;
    }

    public void authorize(final WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isWeiboInstalled()) {
                    listener.onWeiboException(new WeiboException("未安装微博客户端"));
                    return;
                }
                Bundle values = new Bundle();
                values.putString(Oauth2AccessToken.KEY_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""));
                values.putString(Oauth2AccessToken.KEY_UID, String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
                values.putString(Oauth2AccessToken.KEY_EXPIRES_IN, String.valueOf(TOKEN_LIFETIME_SECONDS));
                listener.onComplete(values);
            }
        });
    }

    /**
     * Sign-ins are answered directly, so no activity result is ever waiting here.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    private boolean isWeiboInstalled() {
        try {
            mActivity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
