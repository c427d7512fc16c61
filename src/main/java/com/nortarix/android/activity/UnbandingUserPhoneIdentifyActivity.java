/*
 * Second step of unbinding the phone: the user types the received verification code. Tapping the
 * done button posts that code with the stored mobile number through UnbandingPhoneProtocol. The
 * activity is its own TextWatcher, and afterTextChanged enables the done button only while the
 * field holds text. On success it hides the keyboard, sets RESULT_OK and finishes. On error it
 * only shows the message and stays open so the user can try again.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.UnbandingPhoneProtocol;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Desc  : 解绑手机 验证码确认
 */
public class UnbandingUserPhoneIdentifyActivity extends BaseActivity implements View.OnClickListener, TextWatcher{
    /**
     * Action id passed to connectionHttpPost; the listener callbacks receive it back as actionId.
     */
    public static final int ACTION_ID_DO_IDENTIFY = 11;

    private TextView mLeftTv;
    private TextView mTitleTv;
    private TextView mRightTv;
    private TextView mIdentifyPromptTv;
    private EditText mIdentifyNumEt;
    private TextView mIdentifyDoneTv;

    private UnbandingPhoneProtocol mUnbandProtocol;
    private RequestManager.RequestListener mUnbandListener;

    private String mPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbanding_user_phone_identify);

        mPhoneNumber = LocalUserInfoUtils.getSharedInstance().getUserMobile();
        initUI();
        initProtocol();
    }

    private void initUI() {
        mLeftTv = (TextView) findViewById(R.id.action_bar_left_tv);
        mLeftTv.setText(R.string.tv_unbanding_phone);
        mLeftTv.setOnClickListener(this);

        mTitleTv = (TextView) findViewById(R.id.action_bar_title_tv);
        mTitleTv.setVisibility(View.GONE);

        mRightTv = (TextView) findViewById(R.id.action_bar_right_tv);
        mRightTv.setVisibility(View.GONE);

        mIdentifyPromptTv = (TextView) findViewById(R.id.banding_identify_tips_tv);

        mIdentifyNumEt = (EditText) findViewById(R.id.banding_identify_number_et);
        mIdentifyNumEt.addTextChangedListener(this);

        mIdentifyDoneTv = (TextView) findViewById(R.id.identifying_done_tv);
        mIdentifyDoneTv.setText(R.string.tv_unbanding_phone);
        mIdentifyDoneTv.setOnClickListener(this);
        // Starts disabled, and only afterTextChanged enables it, on the first non-empty input.
        mIdentifyDoneTv.setClickable(false);
    }

    private void initProtocol() {
        mUnbandListener = new RequestManager.RequestListener() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(String json, String requestUrl, int actionId) {
                //解绑成功
                Toast.makeText(UnbandingUserPhoneIdentifyActivity.this, R.string.tv_unbanding_phone_success, Toast.LENGTH_SHORT).show();
                // Hides the soft keyboard tied to the code field before the activity closes.
                InputMethodUtils.hideInputMethod(UnbandingUserPhoneIdentifyActivity.this,mIdentifyNumEt);
                // RESULT_OK is delivered to the caller's onActivityResult under
                // REQUEST_CODE_IDENTIFY_PHONE.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onError(String errorMsg, int status, String requestUrl, int actionId) {
                Toast.makeText(UnbandingUserPhoneIdentifyActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        };
        mUnbandProtocol = new UnbandingPhoneProtocol(mUnbandListener);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only emptiness is checked: any non-empty text, for example a single digit, enables the
        // button, and no length or digit rule applies.
        if (null == editable || TextUtils.isEmpty(editable.toString())) {
            mIdentifyDoneTv.setClickable(false);
            mIdentifyDoneTv.setBackgroundResource(R.drawable.button_gray_bg);
            mIdentifyDoneTv.setTextColor(getResources().getColor(R.color.dark_gray));
        } else {
            mIdentifyDoneTv.setClickable(true);
            mIdentifyDoneTv.setBackgroundResource(R.drawable.button_bg);
            mIdentifyDoneTv.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.identifying_done_tv :
                Map<String,String> params = new HashMap<>();
                // Sends the field text exactly as typed; the button can only be clicked while the
                // field holds text.
                params.put("code",mIdentifyNumEt.getText().toString());
                params.put("mobile",mPhoneNumber);
                // Params are replaced on each click, so a retry after an error sends the current
                // code.
                mUnbandProtocol.setParams(params);
                mUnbandProtocol.connectionHttpPost(ACTION_ID_DO_IDENTIFY);
                break;
            case R.id.action_bar_left_tv :
                finish();
                break;
        }
    }
}
