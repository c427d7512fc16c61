/*
 * Lets the user withdraw an amount of cash to a chosen bank card. The card arrives through the
 * "bank_card" extra or through a later result carrying "choose_bank_card", and
 * updateUIWithBankCardData stores it and shows its logo, bank name and last four card digits. The
 * text watcher and card updates both call ensureIfNeedHighlightCommitBtn, which attaches the
 * commit click handler only when a card is set and the amount field is non-empty. On commit the
 * typed yuan amount becomes whole fen and is posted as a blocking request; a success closes the
 * screen.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BankCardListDto;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.ToastUtil;

import java.math.BigDecimal;

public class WithdrawCashActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    public static final int REQUEST_CODE_CHOOSE_BANK_CARD = 11;
    private NetworkImageView mBankLogoNiv;
    private TextView mBankNameTv;
    private EditText mCashEt;
    private View mCommitTv;
    public static final int BANK_LOGO_WIDTH = 30; // in dp
    private BankCardListDto.BankCardItemDto mChooseBank;
    /**
     * Amounts are checked against this yuan value, and the fen check below uses the same value
     * times 100.
     */
    public static final int MIN_WITHDRAW_CASH = 0; // 最小的提现金额，单位：元

    public static void start(Context context) {
        context.startActivity(new Intent(context, WithdrawCashActivity.class));
    }

    public static void startWithBankCard(Context context, BankCardListDto.BankCardItemDto data) {
        Intent intent = new Intent(context, WithdrawCashActivity.class);
        intent.putExtra("bank_card", data);
        context.startActivity(intent);
    }

    @Override
    protected String getBaseTitle() {
        return "提现零钱";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw_cash);
        // initUI must run before parseIntent because updating with card data writes into the views
        // bound here.
        initUI();
        parseIntent();
        // Without a "bank_card" extra there is no card to withdraw to, so the screen closes at
        // once.
        if (mChooseBank == null) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodUtils.hideInputMethod(this, mCashEt);
    }

    private void parseIntent() {
        BankCardListDto.BankCardItemDto data = (BankCardListDto.BankCardItemDto) getIntent().getSerializableExtra("bank_card");
        updateUIWithBankCardData(data);
    }

    private void initUI(){
        mBankLogoNiv = (NetworkImageView) findViewById(R.id.bank_logo_niv);
        mBankNameTv = (TextView) findViewById(R.id.bank_name_tv);
        mCashEt = (EditText) findViewById(R.id.withdraw_cash_et);
        mCashEt.addTextChangedListener(this);
        mCommitTv = findViewById(R.id.commit_tv);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for REQUEST_CODE_CHOOSE_BANK_CARD replaces the card; a null card in
        // the result leaves the current one unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_BANK_CARD) {
            BankCardListDto.BankCardItemDto bankCardItemDto = (BankCardListDto.BankCardItemDto) data.getSerializableExtra("choose_bank_card");
            updateUIWithBankCardData(bankCardItemDto);
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Handle item clicks here.
        switch (v.getId()) {
            case R.id.commit_tv:
                // Text that does not parse leaves moneyF at 0, which the check below rejects.
                float moneyF = 0;
                try {
                    moneyF = Float.valueOf(mCashEt.getEditableText().toString());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                // Going through Float.toString uses the float's short decimal form, so "12.34"
                // becomes exactly 1234 fen; intValue truncates, so "1.239" becomes 123.
                int amount = new BigDecimal(Float.toString(moneyF)).movePointRight(2).intValue();
                // Both checks are needed: "0.001" passes moneyF > 0 but gives 0 fen and is
                // rejected.
                if (moneyF <= MIN_WITHDRAW_CASH || amount <= MIN_WITHDRAW_CASH * 100) {
                    // invalid cash
                    ToastUtil.showToast(this, "提现金额必须大于" + MIN_WITHDRAW_CASH + "元", Toast.LENGTH_LONG);
                } else {
                    // push request
                    mHttp.postEmptyDTOBlocking(
                            String.format(":payment:/app/draw_cash.php?type=1&amount=%s&card_id=%s", amount, mChooseBank.id),
                            null,
                            new HttpAPI.Listener<BaseDto>() {
                                @Override
                                public void onSuccess(BaseDto result, String msg) {
                                    // An empty server message gets a local success toast, and a
                                    // non-empty one is passed to the base listener. Either way the
                                    // screen then closes.
                                    if (TextUtils.isEmpty(msg)) {
                                        ToastUtil.showToast(WithdrawCashActivity.this.getActivity(), "提现成功", Toast.LENGTH_LONG);
                                    } else {
                                        super.onSuccess(result, msg);
                                    }
                                    WithdrawCashActivity.this.finish();
                                }

                                @Override
                                public void onFail(int reason, String msg) {
                                    super.onFail(reason, msg);
                                }
                            }
                            );

                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        ensureIfNeedHighlightCommitBtn();
    }

    /**
     * Keeps the button colour and clickability together. It is blue with this activity as the
     * click handler, or gray with no handler, so a gray button ignores taps.
     */
    private void ensureIfNeedHighlightCommitBtn() {
        if (mChooseBank != null && !TextUtils.isEmpty(mCashEt.getEditableText().toString())) {
            mCommitTv.setBackgroundColor(getResources().getColor(R.color.button_blue));
            mCommitTv.setOnClickListener(this);
        } else {
            mCommitTv.setBackgroundColor(getResources().getColor(R.color.button_gray));
            mCommitTv.setOnClickListener(null);
        }
    }

    private void updateUIWithBankCardData(BankCardListDto.BankCardItemDto data) {
        /// update UIs
        if (data != null) {
            mChooseBank = data;
            mBankLogoNiv.setImageUrl(ImageUtils.formateImageUrl(mChooseBank.bank.icon, DisplayUtils.dip2px(this, BANK_LOGO_WIDTH), DisplayUtils.dip2px(this, BANK_LOGO_WIDTH)), VolleyTool.getInstance(this).getmImageLoader());
            // The label shows the bank name followed by the last four characters of the card
            // number, for example "Bank(1234)".
            mBankNameTv.setText(mChooseBank.bank.name + "(" + mChooseBank.card_number.substring(mChooseBank.card_number.length() - 4) + ")");
            // The button state is re-evaluated because a newly set card may be what completes the
            // requirement for an amount already typed.
            ensureIfNeedHighlightCommitBtn();
        }
    }
}
