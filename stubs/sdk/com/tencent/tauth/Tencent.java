// Stand-in for the Tencent QQ open SDK (share to QQ / Qzone): sends nothing. A share is answered
// at once through the listener: done when the QQ app is on the device, else an error.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final Context mContext;

    private Tencent(Context context) {
        mContext = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(context);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(listener);
    }

    /**
     * Shares are answered directly, so no activity result is ever waiting here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    private void share(IUiListener listener) {
        if (listener == null) {
            return;
        }
        if (!isQQInstalled()) {
            listener.onError(new UiError(-1, "未安装QQ", null));
            return;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onComplete(result);
    }

    private boolean isQQInstalled() {
        try {
            mContext.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
