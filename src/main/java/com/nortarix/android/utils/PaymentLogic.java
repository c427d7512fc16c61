/*
 * Carries a payment from choosing a method to a broadcast result. startPay fetches the balance and
 * then shows a dialog of method buttons. A button calls startRealPay, which posts to the payment
 * server and hands the returned parameters to the WeChat SDK or to Alipay's PayTask on a worker
 * thread; for balance payment it reports success at once. Each outcome ends in payDone, a
 * broadcast limited to this package. Static state spans calls: the lazily created IWXAPI, and
 * mWXPayingIds, which onAppResume reads to report an unanswered WeChat payment as pending.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.annotations.SerializedName;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.MyBalanceDto;
import com.nortarix.android.constants.Constants;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.Urls;
import com.nortarix.android.widget.WebViewCommonHandlers;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 支付：选支付方式，向支付服务器要支付参数，再交给微信支付、支付宝，或由服务器直接扣余额。
 * 结果以广播 PAY_SUCCEED / PAY_FAILED / PAY_PENDING（extras order_id、payment_id）交给
 * BaseActivity.onPayDoneResult；付没付款以服务器为准，页面收到广播后自己去服务器查。
 */
public class PaymentLogic {

    private static final String TAG = "PaymentLogic";

    /**
     * These are the action strings of the broadcasts that payDone sends; receivers must match them
     * exactly.
     */
    private static final String ACTION_PAY_SUCCEED = "com.nortarix.android.PAY_SUCCEED";
    private static final String ACTION_PAY_FAILED = "com.nortarix.android.PAY_FAILED";
    private static final String ACTION_PAY_PENDING = "com.nortarix.android.PAY_PENDING";

    /**
     * toString() 就是服务器用的支付方式名（"weixin"、"alipay"、"same"）
     */
    public enum PayMethod {
        /**
         * No dialog built here offers none. startRealPay treats any name other than weixin or
         * alipay as a balance payment.
         */
        none, weixin, alipay, same
    }

    /**
     * Created on the first getWXAPI call, registered with the app id, then reused by every later
     * call.
     */
    private static IWXAPI mWXAPI;

    /**
     * 已经交给微信、还没有拿到结果的支付：{orderId, paymentId}
     */
    private static long[] mWXPayingIds;

    public static IWXAPI getWXAPI() {
        if (mWXAPI == null) {
            mWXAPI = WXAPIFactory.createWXAPI(SameApplication.getAppContext(), Constants.WX_APP_ID, true);
            mWXAPI.registerApp(Constants.WX_APP_ID);
        }
        return mWXAPI;
    }

    /**
     * 网页里的订单（JS payOrder），只有订单号；JS 的回调不一定在主线程，弹框放到主线程
     */
    public static void startPay(WebViewCommonHandlers.WebViewPage page, final long orderId) {
        final Activity activity = page.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passing -1 as paymentId sends startRealPay down the order_pay path, because only
                // positive ids use pay.php.
                startPay(activity, orderId, -1);
            }
        });
    }

    /**
     * 弹出支付方式：微信、支付宝、余额；先向服务器取余额，取不到时余额一行显示上次取到的
     */
    public static void startPay(final Activity activity, final long orderId, final long paymentId) {
        // The fetched result is not used directly. Both outcomes show the same three methods, and
        // the balance button's title reads the balance later through PaymentUtils.getMyBalance.
        PaymentUtils.fetchMyBalance(activity, new PaymentUtils.OnMyBalanceListener() {
            @Override
            public void onGetSuccessed(MyBalanceDto result) {
                showPayMethodDialog(activity, orderId, paymentId, PayMethod.weixin, PayMethod.alipay, PayMethod.same);
            }

            @Override
            public void onGetFailed(String msg) {
                showPayMethodDialog(activity, orderId, paymentId, PayMethod.weixin, PayMethod.alipay, PayMethod.same);
            }
        });
    }

    /**
     * 充值只能用微信或支付宝；返回的对话框由页面在离开时关掉
     */
    public static Dialog startRechargePay(Activity activity, long rechargeId) {
        // A positive rechargeId routes startRealPay to the pay.php request, so the -1 order id
        // only travels in the broadcast extras.
        return showPayMethodDialog(activity, -1, rechargeId, PayMethod.weixin, PayMethod.alipay);
    }

    private static Dialog showPayMethodDialog(final Activity activity, final long orderId, final long paymentId, PayMethod... methods) {
        // Builds one button per method, in argument order; each button captures its own method and
        // title.
        DialogUtils.DialogButton[] payBtns = new DialogUtils.DialogButton[methods.length];
        for (int i = 0; i < methods.length; i++) {
            final PayMethod method = methods[i];
            final String title;
            if (method == PayMethod.weixin) {
                title = "微信支付";
            } else if (method == PayMethod.alipay) {
                title = "支付宝";
            } else {
                String balance = activity.getString(R.string.my_balance_number,
                        PaymentUtils.formatMyBalance(PaymentUtils.getMyBalance(activity)));
                title = activity.getString(R.string.dialog_balance_pay, balance);
            }
            payBtns[i] = new DialogUtils.DialogButton() {
                @Override
                public void onClick(Dialog dialog) {
                    // The enum name itself is the method string sent to the server and compared in
                    // startRealPay.
                    startRealPay(activity, orderId, method.toString(), paymentId);
                }

                @Override
                public String getTitle() {
                    return title;
                }
            };
        }
        return DialogUtils.showDialog(activity, "选择支付方式", null, payBtns);
    }

    /**
     * 有 paymentId 的（点歌、图标、充值）走 pay.php，商品订单走 order_pay；
     * 请求失败按没付款处理
     */
    public static void startRealPay(final Activity activity, final long orderId, final String method, final long paymentId) {
        // Checking for the client first skips a server request that could not be completed; the
        // page still receives PAY_FAILED.
        if (PayMethod.weixin.toString().equals(method) && !getWXAPI().isWXAppInstalled()) {
            ToastUtil.showToast(activity, R.string.weixin_not_install, Toast.LENGTH_LONG);
            payDone(activity, ACTION_PAY_FAILED, orderId, paymentId);
            return;
        }
        HttpAPI.Listener<PayOrderDto> listener = new HttpAPI.Listener<PayOrderDto>() {
            @Override
            public void onSuccess(PayOrderDto result, String message) {
                super.onSuccess(result, message);
                if (PayMethod.weixin.toString().equals(method)) {
                    payByWeixin(activity, result.weixin, orderId, paymentId);
                } else if (PayMethod.alipay.toString().equals(method)) {
                    payByAlipay(activity, result.alipay, orderId, paymentId);
                } else {
                    // 余额支付由支付服务器直接扣款，它答应了就是付过了
                    payDone(activity, ACTION_PAY_SUCCEED, orderId, paymentId);
                }
            }

            @Override
            public void onFail(int code, String message) {
                super.onFail(code, message);
                // Any HTTP or server failure is reported as PAY_FAILED, with no retry.
                payDone(activity, ACTION_PAY_FAILED, orderId, paymentId);
            }
        };
        HttpAPI.HttpAPIShortcuts http = new HttpAPI.HttpAPIShortcuts(activity);
        // paymentId picks the endpoint. A positive id posts payment_id and method as form values;
        // otherwise the order id and method are formatted into the order_pay URL and no body is
        // sent. For example, paymentId 7 with alipay posts payment_id=7 and method=alipay.
        if (paymentId > 0) {
            http.postDTOBlocking(Urls.PAYMENT_NEW_PAY_ORDER,
                    http.map("payment_id", String.valueOf(paymentId), "method", method), PayOrderDto.class, listener);
        } else {
            http.postDTOBlocking(String.format(Urls.PAYMENT_PAY_ORDER, orderId, method), null, PayOrderDto.class, listener);
        }
    }

    private static void payByWeixin(Activity activity, WXPayDto params, long orderId, long paymentId) {
        PayReq req = new PayReq();
        // Null params still produce a request object, just with no fields filled in.
        if (params != null) {
            req.appId = params.appid;
            req.partnerId = params.partnerid;
            req.prepayId = params.prepayid;
            req.nonceStr = params.noncestr;
            req.timeStamp = params.timestamp;
            req.packageValue = params.packageValue;
            req.sign = params.sign;
        }
        // Only the latest WeChat payment is remembered; a new one overwrites the ids of an earlier
        // payment that has not been reported.
        if (getWXAPI().sendReq(req)) {
            // 微信的结果没有回来时，回到页面按结果未知处理（onAppResume）
            mWXPayingIds = new long[]{orderId, paymentId};
        } else {
            LogUtils.d(TAG, "weixin refused pay request, order " + orderId);
            ToastUtil.showToast(activity, "微信支付未完成", Toast.LENGTH_SHORT);
            payDone(activity, ACTION_PAY_FAILED, orderId, paymentId);
        }
    }

    private static void payByAlipay(final Activity activity, final String orderInfo, final long orderId, final long paymentId) {
        // PayTask 会等支付宝的结果，不能在主线程调用
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return new PayTask(activity).pay(orderInfo, true);
            }

            @Override
            protected void onPostExecute(String payResult) {
                // A missing or malformed resultStatus yields null, which falls through to the
                // failure branch.
                String status = getAlipayResultStatus(payResult);
                LogUtils.d(TAG, "alipay result " + status + ", order " + orderId);
                // Only 9000 counts as success and only 8000 as pending; any other status is a
                // failure and shows a toast.
                if ("9000".equals(status)) {
                    payDone(activity, ACTION_PAY_SUCCEED, orderId, paymentId);
                } else if ("8000".equals(status)) {
                    // 支付宝还在处理，结果等服务器确认
                    payDone(activity, ACTION_PAY_PENDING, orderId, paymentId);
                } else {
                    ToastUtil.showToast(activity, "支付未完成", Toast.LENGTH_SHORT);
                    payDone(activity, ACTION_PAY_FAILED, orderId, paymentId);
                }
            }
        }.execute();
    }

    /**
     * "resultStatus={6001};memo={...};result={...}" 中的 6001
     */
    private static String getAlipayResultStatus(String payResult) {
        // Takes the text between resultStatus={ and the next }. For "resultStatus={9000};memo={}",
        // start is 14 and end is 18, giving "9000"; with no closing brace, the result is null.
        String key = "resultStatus={";
        if (payResult == null || !payResult.contains(key)) {
            return null;
        }
        int start = payResult.indexOf(key) + key.length();
        int end = payResult.indexOf("}", start);
        return end < 0 ? null : payResult.substring(start, end);
    }

    /**
     * 从微信支付回到页面时调用：交给微信的支付没有拿到结果（例如直接返回），按结果未知通知页面
     */
    public static void onAppResume(Activity activity) {
        // The field is cleared before broadcasting, so each parked payment is reported at most
        // once, even if onAppResume runs again.
        if (mWXPayingIds != null) {
            long[] ids = mWXPayingIds;
            mWXPayingIds = null;
            payDone(activity, ACTION_PAY_PENDING, ids[0], ids[1]);
        }
    }

    private static void payDone(Context context, String action, long orderId, long paymentId) {
        Intent intent = new Intent(action);
        // Limiting the broadcast to this package means only this app's receivers get the payment
        // result.
        intent.setPackage(context.getPackageName());
        // In either extra, -1 means that id did not apply; for example, a recharge carries
        // order_id -1.
        intent.putExtra("order_id", orderId);
        intent.putExtra("payment_id", paymentId);
        context.sendBroadcast(intent);
    }

    /**
     * 支付服务器返回的支付参数，只有所选方式那一项
     */
    static class PayOrderDto {
        /** 交给支付宝的订单串 */
        public String alipay;
        /** 调起微信支付的参数 */
        public WXPayDto weixin;
    }

    /**
     * Field names match the server's JSON keys for Gson, except package, a Java keyword, which is
     * mapped onto packageValue.
     */
    static class WXPayDto {
        public String appid;
        public String partnerid;
        public String prepayid;
        public String noncestr;
        public String timestamp;
        @SerializedName("package")
        public String packageValue;
        public String sign;
    }
}
