/*
 * Shows the user's wallet balance and runs the recharge flow: a amount dialog, a server recharge
 * order, payment, then a status check. The balance is re-read on every resume, after each payment
 * result and after a failed read when the user asks to retry. A separate request, sent once in
 * onCreate, fills in the labels and decides whether the reward link and its divider are shown.
 * Money is carried in hundredths everywhere except the text the user types, which is in yuan. A
 * pay-done hook inherited from the base activity routes payment outcomes back into a status query
 * or a pending-price lookup.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

import com.nortarix.android.R;
import com.nortarix.android.bean.HongbaoActivityDto;
import com.nortarix.android.bean.MyBalanceDto;
import com.nortarix.android.bean.QueryPaymentStatusDto;
import com.nortarix.android.bean.RechargeBalanceDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PaymentLogic;
import com.nortarix.android.utils.PaymentUtils;
import com.nortarix.android.utils.ToastUtil;

public class MyBalanceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MyBalanceActivity.class.getSimpleName();
    private TextView mMyBalanceNumTv;
    private TextView mRechargeTv;
    private TextView mRechargeSubtitleTv;
    private TextView mWithdrawTv;
    private TextView mCopyrightTv;
    private TextView mQATv;

    private View mWithdrawFl;
    private View mRechargeFl;
    private Dialog mChooseRechargeDlg;
    private TextView mHongbaoActivityTv;
    private View mDivideLineV;


    /**
     * Built in a field initializer, so it uses the superclass mHttp field, which the superclass
     * constructor has already run for. onCreate sends this request once. Only success touches the
     * UI; on failure the server-supplied labels and the reward link's visibility are left as they
     * are.
     */
    private HttpAPI.Protocol<HongbaoActivityDto> mHongbaoActivityProtocol
            = mHttp.createGetDTOProtocol("/activity/recharge-status", HongbaoActivityDto.class, new HttpAPI.Listener<HongbaoActivityDto>() {
        @Override
        public void onSuccess(HongbaoActivityDto result, String message) {
            super.onSuccess(result, message);
            updateUIWithHongbaoData(result);
        }

        @Override
        public void onFail(int status, String message) {
            super.onFail(status, message);
        }
    });

    public static void start(Context context) {
        context.startActivity(new Intent(context, MyBalanceActivity.class));
    }

    /**
     * amount is in hundredths and is read back by parseIntent to open the recharge dialog
     * prefilled, so start(context, 1250) opens it showing 12.50.
     */
    public static void start(Context context, int amount) {
        Intent intent = new Intent(context, MyBalanceActivity.class);
        intent.putExtra("amount", amount);
        context.startActivity(intent);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        // The custom view, the left and right titles and the divider all exist only when an action
        // bar exists. The right title routes its clicks to onClick under action_bar_right_tv.
        if (getActionBar() != null) {
            final View actionBarV = getActionBar().getCustomView();
            actionBarV.setBackgroundColor(getResources().getColor(R.color.white));
            TextView leftTv = (TextView) actionBarV.findViewById(R.id.action_bar_left_tv);
            leftTv.setText("零钱");
            leftTv.setTextColor(getResources().getColor(R.color.text_blue));

            TextView rightTv = (TextView) actionBarV.findViewById(R.id.action_bar_right_tv);
            rightTv.setVisibility(View.VISIBLE);
            rightTv.setText("明细");
            rightTv.setTextColor(getResources().getColor(R.color.text_blue));
            rightTv.setOnClickListener(this);

            actionBarV.findViewById(R.id.ab_divide_line).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_balance);

        // parseIntent may open the recharge dialog before initUI runs. That dialog uses only its
        // own inflated view, so the order is harmless.
        parseIntent();
        initUI();
        mHongbaoActivityProtocol.request();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reading the balance here instead of in onCreate refreshes it whenever the user comes
        // back from a payment or a web page.
        fetchMyBalance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the payment dialog stored by doRechargeAction's success callback is dismissed here.
        // The recharge input dialog is a local variable and is not tracked.
        DialogUtils.dismissDialog(mChooseRechargeDlg);
    }

    private void parseIntent() {
        // Without the extra the default is -1, which showRechargeDialog ignores, so a plain start
        // opens no dialog. An extra of 0 opens it empty.
        int amount = getIntent().getIntExtra("amount", -1);
        showRechargeDialog(amount);
    }

    private void initUI() {
        mMyBalanceNumTv = (TextView) findViewById(R.id.my_balance_number_tv);
        mRechargeFl = findViewById(R.id.my_balance_recharge_fl);
        mRechargeFl.setOnClickListener(this);
        mRechargeTv = (TextView) findViewById(R.id.my_balance_recharge_tv);
        mRechargeSubtitleTv = (TextView) findViewById(R.id.my_balance_recharge_subtitle_tv);
        mWithdrawFl = findViewById(R.id.my_balance_withdraw_fl);
        mWithdrawFl.setOnClickListener(this);
        mWithdrawTv = (TextView) findViewById(R.id.my_balance_withdraw_tv);
        mQATv = (TextView) findViewById(R.id.my_balance_qa_tv);
        mQATv.setOnClickListener(this);
        mHongbaoActivityTv = (TextView) findViewById(R.id.hongbao_tv);
        mHongbaoActivityTv.setOnClickListener(this);
        mDivideLineV = findViewById(R.id.divide_line);
        mCopyrightTv = (TextView) findViewById(R.id.my_balance_tips_tv);
    }

    private void fetchMyBalance() {
        PaymentUtils.fetchMyBalance(this, new PaymentUtils.OnMyBalanceListener() {
            @Override
            public void onGetSuccessed(MyBalanceDto balance) {
                // formatMyBalance turns the server value into display text. Failures fall through
                // to onGetFailed.
                mMyBalanceNumTv.setText(formatMyBalance(balance));
            }

            @Override
            public void onGetFailed(String error) {
                // "?" goes through the same format string, so the layout keeps its unit text even
                // when the amount is unknown.
                mMyBalanceNumTv.setText(getString(R.string.my_balance_number, "?"));

                DialogUtils.showDialog(getActivity(), "获取零钱失败", null,
                        new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
                            @Override
                            public String getTitle() {
                                return "再次获取";
                            }

                            @Override
                            public void onClick(Dialog dialog) {
                                // Retry just calls the same method again. A further failure opens
                                // another dialog and can repeat without limit.
                                fetchMyBalance();
                            }
                        }}
                );
            }
        });
    }

    private String formatMyBalance(MyBalanceDto balanceDto) {
        // Example: a balance of 1234 shows as 12.34. A null DTO or a balance of exactly 0 shows
        // "0" instead of "0.00".
        String myBalanceStr = getString(R.string.my_balance_number,
                balanceDto != null && balanceDto.balance != 0 ? String.format("%.2f", balanceDto.balance / 100f) : "0");
        return myBalanceStr;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_balance_recharge_fl:
                // Recharging requires a bound mobile number. Without one the user gets the binding
                // prompt and no amount dialog.
                if (TextUtils.isEmpty(LocalUserInfoUtils.getUserInfo().getUserMobile())) {
                    showBandingDialog("为了确保安全，你只有先绑定手机号才能进行充值，是否现在去绑定？");
                } else {
                    // Passing 0 passes the amount >= 0 check but skips the prefill, so the dialog
                    // opens empty.
                    showRechargeDialog(0);  // 显示充值dialog
                }
                break;
            case R.id.my_balance_withdraw_fl:
                WebViewActivity.start(this, "https://site.example/payment/payment-withdraw.html", "微信提现");
                break;
            case R.id.hongbao_tv:
                WebViewActivity.start(this, "https://site.example/payment/event-list.html#no-control", "红包活动");
                break;
            case R.id.my_balance_qa_tv:
                WebViewActivity.start(this, "http://help.site.example/faq/?page_id=138#no-control", "常见问题");
                break;
            case R.id.action_bar_right_tv:
                WebViewActivity.start(this, "https://site.example/payment/payment-purse-detail-list.html#no-control", "明细");
                break;
        }
    }

    private void showRechargeDialog(int amount) {
        // Negative amounts, such as parseIntent's -1 default, open nothing.
        if (amount >= 0) {
            View dialogContentV = LayoutInflater.from(this).inflate(R.layout.dialog_my_balance_recharge, null);
            final Dialog dialog = DialogUtils.createCustomDialog(this, dialogContentV);
            dialog.setOwnerActivity(this);

            final EditText rechargeEt = (EditText) dialogContentV.findViewById(R.id.dialog_input_et);
            if (amount > 0) {
                // Whole-yuan amounts drop the decimals. Example: 1250 has 50 left over, so it
                // shows as 12.50, while 1200 shows as 12.
                if (isFloatMoney(amount)) {
                    rechargeEt.setText(String.format("%.2f", amount / 100f));
                } else {
                    rechargeEt.setText(String.valueOf(amount / 100));
                }
            }
            final TextView confirmTv = (TextView) dialogContentV.findViewById(R.id.dialog_input_sure);
            confirmTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The keyboard is hidden and the dialog closed before the input is checked, so
                    // even an empty or invalid amount closes the dialog. The user has to reopen it
                    // from the recharge button.
                    InputMethodUtils.hideInputMethod(getActivity(), rechargeEt);
                    DialogUtils.dismissDialog(dialog);

                    if (rechargeEt != null) {
                        String numStr = rechargeEt.getEditableText().toString();
                        if (TextUtils.isEmpty(numStr)) {
                            ToastUtil.showToast(getActivity(), "充值金额不能为空", Toast.LENGTH_SHORT);
                        } else {
                            // The yuan text is converted to hundredths. Text that does not
                            // parse leaves 0, which doRechargeAction answers with the "must be
                            // greater than 0" toast.
                            int rechargeNum = 0;
                            try {
                                // Example: "12.5" becomes 1250. "12.345" becomes 1234.5, which
                                // intValueExact rejects with ArithmeticException, so the result
                                // stays 0. A value too large for an int is rejected the same way.
                                rechargeNum = new BigDecimal(numStr).movePointRight(2).intValueExact();
                            } catch (NumberFormatException | ArithmeticException e) {
                                e.printStackTrace();
                            }
                            doRechargeAction(rechargeNum);
                        }
                    }
                }
            });
            // A dialog is shown only while its owner activity is still alive and not finishing.
            // When this check fails, the keyboard request below still runs.
            if (dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isFinishing()) {
                dialog.show();
            }
            InputMethodUtils.showInputMethod(this, rechargeEt, 100);
        }
    }

    @Override
    protected boolean onPayDoneResult(String action, long orderId, final long paymentId) {
        boolean handled = false;
        // Success and failure take the same path: the final state and message come from the server
        // query, not from the action string.
        if ("com.nortarix.android.PAY_SUCCEED".equals(action) || "com.nortarix.android.PAY_FAILED".equals(action)) {
            queryPaymentStateAndShowResult(paymentId);
            handled = true;
        } else if ("com.nortarix.android.PAY_PENDING".equals(action)) {
            // In the pending case the charged price is read with a blocking call, so it runs on a
            // background thread. The dialog and the balance refresh happen back on the UI thread
            // in onPostExecute.
            new AsyncTask<Void, Void, Long>() {

                @Override
                protected Long doInBackground(Void... params) {
                    long realPrice = 0;
                    try {
                        String url = String.format(":v3_base_url:/wallet/recharges/%s", paymentId);
                        QueryPaymentStatusDto statusDto = mHttp.getDTOBlocking(url, QueryPaymentStatusDto.class, null);
                        if (statusDto != null) {
                            realPrice = statusDto.price;
                        }
                    } catch (HttpAPI.HttpError httpError) {
                        // An HTTP error returns 0, so onPostExecute refreshes the balance but
                        // shows no result dialog.
                        return realPrice;
                    }
                    return realPrice;
                }

                @Override
                protected void onPostExecute(Long realPayAmount) {
                    fetchMyBalance();
                    if (realPayAmount != 0) {
                        // realPayAmount is a Long in hundredths, and the division by 100 is
                        // integer division on it.
                        String withdrawRequest = String.format("%s元", realPayAmount / 100);
                        DialogUtils.showWithdrawResultDialog(getActivity(), true, withdrawRequest);
                    }
                }
            }.execute();
            handled = true;
        } else {
            // Actions this screen does not recognise go to the base activity, whose return value
            // is passed through.
            handled = super.onPayDoneResult(action, orderId, paymentId);
        }
        return handled;
    }

    /**
     * The amount is in hundredths and is sent as is, so 12 yuan is amount=1200. Returning
     * true only means the request was issued. The outcome arrives through the listener.
     */
    private boolean doRechargeAction(int money) {
        if (money <= 0) {
            ToastUtil.showToast(getActivity(), "充值金额必须大于0元", Toast.LENGTH_SHORT);
            return false;
        }
        // The amount goes into the query string. On success the server's recharge id starts the
        // payment, and the returned dialog is kept so that onPause can dismiss it.
        mHttp.postDTOBlocking(String.format(":payment:/app/recharge.php?amount=%s", money), null,
                RechargeBalanceDto.class, new HttpAPI.Listener<RechargeBalanceDto>() {
                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                        LogUtils.d(TAG, "Urls.RECHARGE_BALANCE post fail:" + status + " , " + message);
                        String toastMsg;
                        // A server message is shown when there is one. An empty message falls back
                        // to a generic failure text.
                        if (TextUtils.isEmpty(message)) {
                            toastMsg = "充值失败";
                        } else {
                            toastMsg = message;
                        }
                        ToastUtil.showToast(MyBalanceActivity.this, toastMsg, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onSuccess(RechargeBalanceDto result, String message) {
                        super.onSuccess(result, message);
                        mChooseRechargeDlg = PaymentLogic.startRechargePay(MyBalanceActivity.this, result.id);
                    }
                });
        return true;
    }

    final void queryPaymentStateAndShowResult(long paymentId) {
        // Ids of zero or less send no request and show nothing.
        if (paymentId > 0) {
            mHttp.withForceHandleActions(true).getDTOBlocking(String.format(":v3_base_url:/wallet/recharges/%s",
                    paymentId), QueryPaymentStatusDto.class, new HttpAPI.Listener<QueryPaymentStatusDto>() {
                @Override
                public void onSuccess(QueryPaymentStatusDto result, String message) {
                    super.onSuccess(result, message);
                    // A dialog appears only if the HTTP layer has not already handled actions in
                    // the response, which withForceHandleActions(true) asks it to do. The balance
                    // refresh below runs either way.
                    if (getState() != null && !getState().mHasHandledActions) {
                        // The server's description takes priority. Only when it is empty is a text
                        // chosen from status: 0 means success, 1 means awaiting confirmation, and
                        // any other value means failure.
                        if (!TextUtils.isEmpty(result.description)) {
                            DialogUtils.showDialog(getActivity(), result.description, null,
                                    new DialogUtils.DialogButton[0]);
                        } else {
                            String description;
                            if(result.status == 0){
                                description = "充值成功";
                            } else if(result.status == 1){
                                description = "充值结果待确认";
                            } else {
                                description = "充值失败";
                            }
                            DialogUtils.showDialog(getActivity(), description, null,
                                    new DialogUtils.DialogButton[0]);
                        }
                    }
                    fetchMyBalance();
                }
            });
        }
    }

    private boolean isFloatMoney(int amount) {
        // Assumes a positive hundredths amount, for example 1250 % 100 = 50 gives true. A negative
        // amount's remainder is never above 0, so it counts as whole.
        return (amount % 100 > 0);
    }

    private void updateUIWithHongbaoData(HongbaoActivityDto data) {
        // A null DTO changes nothing. A non-null one overwrites all six labels, even with null
        // fields.
        if (data != null) {
            mRechargeTv.setText(data.recharge_copy);
            mRechargeSubtitleTv.setText(data.recharge_subtitle_copy);
            mWithdrawTv.setText(data.withdraw_copy);
            mCopyrightTv.setText(data.powered_by_copy);
            mHongbaoActivityTv.setText(data.awards_copy);
            mQATv.setText(data.qa_copy);
            // The reward link and its divider are shown or hidden together, so the divider never
            // appears on its own.
            if (data.has_recharge_award) {
                mHongbaoActivityTv.setVisibility(View.VISIBLE);
                mDivideLineV.setVisibility(View.VISIBLE);
            } else {
                mHongbaoActivityTv.setVisibility(View.GONE);
                mDivideLineV.setVisibility(View.GONE);
            }
        }
    }


    /**
     * copy becomes the dialog body and the title is null. The single button opens the
     * phone-binding page in a web view, and the user returns to this screen afterwards, where
     * onResume refreshes the balance.
     */
    private void showBandingDialog(String copy) {
        DialogUtils.showDialog(this, null, copy, new DialogUtils.DialogButton[]{
                new DialogUtils.DialogButton() {
                    @Override
                    public String getTitle() {
                        return "去绑定";
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                        WebViewActivity.start(getActivity(), "https://site.example/login/bind_tel.html", "");
                    }
                }
        });
    }
}
