// Stand-in for the Alipay SDK's payment call. There is no Alipay app or server here: every payment
// ends unpaid, answered as cancelled by the user (resultStatus 6001) in the SDK's result format.
// Sends nothing anywhere.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Runs the payment for an order string signed by the app's server; call it off the main
     * thread. Answers "resultStatus={…};memo={…};result={…}".
     */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
