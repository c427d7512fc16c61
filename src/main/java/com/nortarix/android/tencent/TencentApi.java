/*
 * Wraps the Tencent QQ SDK behind a lazily created singleton that holds one SDK instance, a
 * main-looper handler and one result listener shared by all shares. Both share calls are posted to
 * the main thread. Results come back through onActivityResultData, which hands the activity result
 * to the SDK together with that listener. The listener turns outcomes into app events: a zero
 * "ret" in the completion JSON calls ShareData.onShareDone, while failures and cancels post a
 * ShareResultEvent with false on the EventBus.
 */
package com.nortarix.android.tencent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ToastUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentApi {
    public static final String TAG = TencentApi.class.getSimpleName();
    public static final String APP_ID_TENCENT = "YOUR_TENCENT_APP_ID";
    public static final int REQUESTCODE_SHARE_QQ = 10103;
    public static final int REQUESTCODE_SHARE_QZONE = 10104;

    private Tencent mTencent;
    private QQShareListener mListener;
    private Handler mManinHandler;
    /**
     * Created on the first getInstance call; getInstance is synchronized, so concurrent first
     * calls build only one instance.
     */
    private static TencentApi mTencentApi;

    private TencentApi() {
        // Built with the application context, so the singleton holds no Activity.
        mTencent = Tencent.createInstance(APP_ID_TENCENT, SameApplication.getAppContext());
        mManinHandler = new Handler(Looper.getMainLooper());
        mListener = new QQShareListener(SameApplication.getAppContext());
    }

    public synchronized static TencentApi getInstance() {
        if (mTencentApi == null) {
            mTencentApi = new TencentApi();
        }
        return mTencentApi;
    }

    public void shareToQQ(final Activity activity, final Bundle params) {
        // Posted rather than run directly, so the SDK call runs on the main thread whichever
        // thread calls this. mTencent is checked when the runnable runs.
        mManinHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTencent != null) {
                    // Writes cflag into the caller's own Bundle before handing it to the SDK, so a
                    // Bundle reused later still carries it.
                    params.putInt("cflag", 3);
                    mTencent.shareToQQ(activity, params, mListener);
                }
            }
        });
    }

    public void shareToQzone(final Activity activity, final Bundle params) {
        mManinHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTencent != null) {
                    mTencent.shareToQzone(activity, params, mListener);
                }
            }
        });
    }

    /**
     * Passes the activity result and the shared listener to the SDK; this is the route by which
     * the listener below receives share outcomes.
     */
    public void onActivityResultData(int requestCode, int resultCode, Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, mListener);
    }

    class QQShareListener implements IUiListener {

        private Context context;

        public QQShareListener(Context context) {
            this.context = context;
        }

        @Override
        public void onComplete(Object result) {
            LogUtils.d(TAG, "onComplete");

            // A result that lacks an integer ret throws JSONException, which is only printed, so
            // neither success nor a failure event is signalled.
            JSONObject json = (JSONObject) result;
            try {
                if (json.getInt("ret") == 0) {
                    ShareData.onShareDone();
                } else {
                    EventBus.getDefault().post(
                            new ShareResultEvent(false, "分享失败"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError uiError) {
            // Shows the SDK's error message to the user and also posts the failure event.
            ToastUtil.showToast(context, "分享失败："
                    + uiError.errorMessage, Toast.LENGTH_SHORT);
            EventBus.getDefault().post(
                    new ShareResultEvent(false, "分享失败"));
        }

        @Override
        public void onCancel() {
            // A cancel posts a failure event with a cancel message and shows no toast.
            EventBus.getDefault().post(
                    new ShareResultEvent(false, "用户取消"));
        }

    }

}
