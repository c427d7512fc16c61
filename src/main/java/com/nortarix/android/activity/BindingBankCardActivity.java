/*
 * Collects a name, ID number, bank card number and bank, then submits them as a card binding to
 * the payment service. The bank list is requested as soon as the screen is created, and a list
 * dialog lets the user pick a bank from it. One text watcher plus the agreement checkbox decide
 * whether the next-step button is active, so it can be tapped only while all four fields are
 * filled and the agreement is checked. After a successful bind the screen either closes or, when
 * started with direct_to_withdraw, looks up the user's cards and opens withdrawal with the one
 * card before closing.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BankCardListDto;
import com.nortarix.android.bean.BankInfoDto;
import com.nortarix.android.bean.BankListDto;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.RecyclerItemClickListener;

import java.util.List;

/**
 * Acts as its own TextWatcher so that edits in any watched field run the same button-state check.
 */
public class BindingBankCardActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private EditText mNameEt;
    private EditText mIDCardEt;
    private EditText mBankCardNumberEt;
    private View mBankNameLl;
    private TextView mBankNameTv;
    private TextView mNextStepTv;

    private Dialog mChooseBankDlg;
    private RecyclerView mChooseBankRv;
    private BanksAdapter mChooseBankAdapter;

    private View mAgreementLl;
    private CheckBox mAgreementCb;
    private TextView mAgreementTv;

    /**
     * The bank chosen in the dialog; null until the first pick. Its bank_id is sent in the bind
     * request.
     */
    private BankInfoDto mChooseBankInfo;

    /**
     * The bank list request is fired by initProtocol and again by the retry dialog. Its result is
     * kept by the protocol and read through getData() when the chooser opens, so success needs no
     * UI work here. A failure shows the retry dialog.
     */
    private HttpAPI.Protocol<BankListDto> mBanksProtocol = mHttp.createGetDTOProtocol(
            ":payment:/app/bank.php?action=get",
            BankListDto.class,
            new HttpAPI.Listener<BankListDto>() {
                @Override
                public void onSuccess(BankListDto data, String message) {
                    super.onSuccess(data, message);
                }

                @Override
                public void onFail(int status, String message) {
                    super.onFail(status, message);
                    showFetchBanksErrorDialog();
                }
            }
    );
    /** 绑定好银行卡之后是否直接跳转到提现页. */
    private boolean mDirectToWithdraw = false;

    /**
     * Logo size in dp, turned into pixels for both the width and height of the requested icon.
     */
    public static int BANK_LOGO_WIDTH = 33;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BindingBankCardActivity.class));
    }

    /**
     * Starts whatever intent the caller built; prepareIntent gives one aimed at this screen, and
     * the caller can add direct_to_withdraw to it.
     */
    public static void startForResult(Activity context, int requestCode, Intent i) {
        context.startActivityForResult(i, requestCode);
    }

    public static Intent prepareIntent(Context context) {
        return new Intent(context, BindingBankCardActivity.class);
    }

    @Override
    protected String getBaseTitle() {
        return "绑定银行卡";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_bank_card);
        parseIntent();
        initUI();
        initProtocol();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard for each of the three input fields when the screen is paused.
        InputMethodUtils.hideInputMethod(this, mNameEt);
        InputMethodUtils.hideInputMethod(this, mIDCardEt);
        InputMethodUtils.hideInputMethod(this, mBankCardNumberEt);
    }

    private void  parseIntent() {
        Intent i = getIntent();
        // Defaults to false, which makes a successful bind simply close the screen.
        mDirectToWithdraw = i.getBooleanExtra("direct_to_withdraw", false);
    }

    private void initUI() {
        mNameEt = (EditText) findViewById(R.id.name_et);
        mNameEt.addTextChangedListener(this);
        mIDCardEt = (EditText) findViewById(R.id.id_card_et);
        mIDCardEt.addTextChangedListener(this);
        mBankCardNumberEt = (EditText) findViewById(R.id.bank_card_number_et);
        mBankCardNumberEt.addTextChangedListener(this);
        mBankNameLl = findViewById(R.id.choose_bank_ll);
        mBankNameLl.setOnClickListener(this);
        mBankNameTv = (TextView) findViewById(R.id.bank_name_tv);
        // The bank name view is watched too, so picking a bank re-runs the button check through
        // afterTextChanged.
        mBankNameTv.addTextChangedListener(this);
        // The next-step view gets no listener here; ensureIfNeedHighlightCommitBtn attaches it
        // once the form is complete.
        mNextStepTv = (TextView) findViewById(R.id.next_step_tv);

        mAgreementLl = findViewById(R.id.user_agreement_ll);
        mAgreementLl.setOnClickListener(this);
        mAgreementCb = (CheckBox) findViewById(R.id.user_agreement_cb);
        mAgreementTv = (TextView) findViewById(R.id.user_agreement_tv);
        mAgreementTv.setOnClickListener(this);
    }

    private void initProtocol() {
        mBanksProtocol.request();
    }

    /**
     * A single button re-requests the bank list. If that fails as well, onFail shows this dialog
     * again.
     */
    private void showFetchBanksErrorDialog() {
        DialogUtils.showDialog(this, "获取银行列表失败", null, new DialogUtils.DialogButton[]{
                new DialogUtils.DialogButton() {
                    @Override
                    public String getTitle() {
                        return "重新获取";
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                        mBanksProtocol.request();
                    }
                }
        });
    }

    private void showChooseBankDialog() {
        // 银行列表为空时提示重新获取
        if (mBanksProtocol.getData() == null
                || mBanksProtocol.getData().banks == null
                || mBanksProtocol.getData().banks.size() == 0) {
            showFetchBanksErrorDialog();
            return;
        }

        // The dialog, adapter and click handling are built once, on the first opening with a
        // non-empty list, and are reused afterwards.
        if (mChooseBankDlg == null) {
            View chooseBankRootView = LayoutInflater.from(this).inflate(R.layout.dialog_common_list_choose, null);
            TextView dialogTitleTv = (TextView) chooseBankRootView.findViewById(R.id.dialog_title_tv);
            dialogTitleTv.setText("请选择银行");
            mChooseBankRv = (RecyclerView) chooseBankRootView.findViewById(R.id.dialog_rv);
            mChooseBankAdapter = new BanksAdapter(this, mBanksProtocol.getData().banks);
            mChooseBankRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            mChooseBankRv.setAdapter(mChooseBankAdapter);
            mChooseBankRv.addOnItemTouchListener(new RecyclerItemClickListener(mChooseBankRv, new RecyclerItemClickListener.SimpleOnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Closes the dialog, keeps the chosen bank and shows its name. Setting the
                    // text also triggers the button check.
                    DialogUtils.dismissDialog(mChooseBankDlg);
                    // 银行被选中
                    mChooseBankInfo = mChooseBankAdapter.getItem(position);
                    mBankNameTv.setText(mChooseBankInfo.name);
                }
            }));
            mChooseBankDlg = DialogUtils.createCustomDialog(this, chooseBankRootView);
            // The owner lets the check below skip show() once the activity is finishing, so no
            // dialog window is shown for an activity that is going away.
            mChooseBankDlg.setOwnerActivity(this);
        }

        if (mChooseBankDlg.getOwnerActivity() != null
                && !mChooseBankDlg.getOwnerActivity().isFinishing()) {
            mChooseBankDlg.show();
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.choose_bank_ll:
                showChooseBankDialog();
                break;
            case R.id.user_agreement_ll:
                // The whole row toggles the checkbox. The button check is called directly because
                // the checkbox has no watcher.
                mAgreementCb.setChecked(!mAgreementCb.isChecked());
                ensureIfNeedHighlightCommitBtn();
                break;
            case R.id.user_agreement_tv:
                WebViewActivity.start(this, "http://help.example/faq/?page_id=145#no-control", "用户协议");
                break;
            case R.id.next_step_tv:
                // Each value is URL-encoded on its own before it goes into the query string. The
                // numeric bank_id is turned into a string first. A name with spaces or Chinese
                // characters therefore reaches the server escaped.
                String url = String.format(":payment:/app/card.php?action=bind&id_number=%s&bank_id=%s&bankcard_number=%s&id_name=%s",
                        StringUtils.encodeUrlKeyword(mIDCardEt.getEditableText().toString()),
                        StringUtils.encodeUrlKeyword(String.valueOf(mChooseBankInfo.bank_id)),
                        StringUtils.encodeUrlKeyword(mBankCardNumberEt.getEditableText().toString()),
                        StringUtils.encodeUrlKeyword(mNameEt.getEditableText().toString()));
                // The empty-result post carries its data in the URL and has no body.
                mHttp.postEmptyDTOBlocking(url, null, new HttpAPI.Listener<BaseDto>() {
                    @Override
                    public void onSuccess(BaseDto dto, String message) {
                        super.onSuccess(dto, message);
                        if (mDirectToWithdraw) {
                            doWithdrawDirectly();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                    }
                });
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        ensureIfNeedHighlightCommitBtn();
    }

    private void ensureIfNeedHighlightCommitBtn() {
        // Example: with all four fields filled and the box checked the button turns blue and
        // clickable; clearing the card number turns it gray and removes the listener, so taps do
        // nothing.
        if (!TextUtils.isEmpty(mNameEt.getEditableText().toString())
                && !TextUtils.isEmpty(mIDCardEt.getEditableText().toString())
                && !TextUtils.isEmpty(mBankCardNumberEt.getEditableText().toString())
                && !TextUtils.isEmpty(mBankNameTv.getText().toString())
                && mAgreementCb.isChecked()) {
            mNextStepTv.setBackgroundColor(getResources().getColor(R.color.button_blue));
            mNextStepTv.setOnClickListener(this);
        } else {
            mNextStepTv.setBackgroundColor(getResources().getColor(R.color.button_gray));
            mNextStepTv.setOnClickListener(null);
        }
    }

    /**
     * Fetches the user's cards after binding. Exactly one card opens withdrawal with that card.
     * Zero cards, more than one, or a failed fetch just close this screen; for example, two cards
     * only closes it.
     */
    private void doWithdrawDirectly() {
        mHttp.getDTOBlocking(":payment:/app/card.php?action=mycard", BankCardListDto.class, new HttpAPI.Listener<BankCardListDto>() {
            @Override
            public void onSuccess(BankCardListDto data, String message) {
                super.onSuccess(data, message);
                if (data.cards != null && data.cards.size() == 1) {
                    WithdrawCashActivity.startWithBankCard(getActivity(), data.cards.get(0));
                }
                finish();
            }

            @Override
            public void onFail(int status, String message) {
                super.onFail(status, message);
                finish();
            }
        });
    }

    /**
     * Static, so it holds the context itself for inflating rows and converting dp to pixels.
     */
    private static class BanksAdapter extends RecyclerView.Adapter<BankViewHolder> {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<BankInfoDto> mBanks;

        public BanksAdapter(Context context, List<BankInfoDto> banks) {
            mContext = context;
            mBanks = banks;
            mInflater = LayoutInflater.from(mContext);
        }

        public void setData(List<BankInfoDto> banks) {
            mBanks = banks;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BankViewHolder holder, int position) {
            // A null entry is skipped and the holder is left as it was.
            BankInfoDto bank = mBanks.get(position);
            if (bank != null) {
                holder.mBankTv.setText(bank.name);
                // The icon URL is formatted for a square of BANK_LOGO_WIDTH dp in pixels and
                // loaded through the shared image loader.
                holder.mBankNiv.setImageUrl(ImageUtils.formateImageUrl(bank.icon, DisplayUtils.dip2px(mContext, BANK_LOGO_WIDTH), DisplayUtils.dip2px(mContext, BANK_LOGO_WIDTH)),
                        VolleyTool.getInstance(mContext).getmImageLoader());
            }
        }

        @Override
        public BankViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = mInflater.inflate(R.layout.layout_bank_item, null);
            return new BankViewHolder(item);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return mBanks == null ? 0 : mBanks.size();
        }

        /**
         * No bounds check; positions come from clicks on rows that exist.
         */
        public BankInfoDto getItem(int position) {
            return mBanks.get(position);
        }
    }

    /**
     * Caches the row's logo and name views so binding does not look them up again.
     */
    private static class BankViewHolder extends RecyclerView.ViewHolder {
        public View mRootView;
        public NetworkImageView mBankNiv;
        public TextView mBankTv;

        public BankViewHolder(View parentView) {
            super(parentView);
            mRootView = parentView;
            mBankNiv = (NetworkImageView) parentView.findViewById(R.id.bank_logo_niv);
            mBankTv = (TextView) parentView.findViewById(R.id.bank_name_tv);
        }
    }
}
