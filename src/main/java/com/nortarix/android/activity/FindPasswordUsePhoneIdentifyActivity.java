/*
 * Second step of the phone reset: shows the zone and number passed in the extras, checks the code
 * and both password fields locally, then posts them to the server. On success it sets RESULT_OK
 * and finishes, which the first screen reads to close itself as well.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;

public class FindPasswordUsePhoneIdentifyActivity extends BaseActivity
        implements View.OnClickListener {
    /**
     * Read from the "phone" and "zone" extras in onCreate. If an extra is absent the field is
     * null, and string concatenation then inserts "null".
     */
    private String mPhoneNumber;
    private String mZoneCode;
    private TextView mIdentifyPromptTv;
    private EditText mIdentifyNumEt;
    EditText mIdentifyPasswordEt;
    EditText mIdentifyPassword2Et;
    private TextView mIdentifyDoneTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password_by_phone);
        mPhoneNumber = getIntent().getStringExtra("phone");
        mZoneCode = getIntent().getStringExtra("zone");
        initUI();
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_find_psw_use_phone);
    }

    private void initUI() {
        // The prompt shows zone and number with no separator, e.g. "+1" and "5550100" become
        // "+15550100". The request uses a dash instead.
        String prompt = getString(R.string.tv_input_identifying_code_prompt, mZoneCode + mPhoneNumber);
        mIdentifyPromptTv = (TextView) findViewById(R.id.banding_identify_tips_tv);
        mIdentifyPromptTv.setText(prompt);

        mIdentifyNumEt = (EditText) findViewById(R.id.banding_identify_number_et);
        mIdentifyPasswordEt = (EditText) findViewById(R.id.banding_identify_password_et);
        mIdentifyPassword2Et = (EditText) findViewById(R.id.banding_identify_password2_et);
        mIdentifyDoneTv = (TextView) findViewById(R.id.identifying_done_tv);
        mIdentifyDoneTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.identifying_done_tv:
                // The checks run in order: code, password, confirmation, match. The first failure
                // shows its toast and returns, so no request is sent.
                if (StringUtils.isEmpty(mIdentifyNumEt.getText().toString())) {
                    ToastUtil.showToast(this, R.string.toast_input_identifying_code, Toast.LENGTH_LONG);
                    return;
                }
                if (StringUtils.isEmpty(mIdentifyPasswordEt.getText().toString())) {
                    ToastUtil.showToast(this, R.string.toast_user_password_empty, Toast.LENGTH_LONG);
                    return;
                }
                if (StringUtils.isEmpty(mIdentifyPassword2Et.getText().toString())) {
                    ToastUtil.showToast(this, R.string.hint_ensure_new_psw, Toast.LENGTH_LONG);
                    return;
                }
                // Compares the two passwords as exact strings, with no trimming, so trailing
                // spaces make them differ.
                if (!mIdentifyPasswordEt.getText().toString().equals(mIdentifyPassword2Et.getText().toString())) {
                    ToastUtil.showToast(this, R.string.toast_wrong_ensure_psw, Toast.LENGTH_LONG);
                    return;
                }
                // The mobile value uses the same zone-dash-number form the first screen sent when
                // requesting the code. There is no onFail override, so failures go to the base
                // listener and the screen stays open.
                mHttp.postEmptyDTOBlocking("/find/password/by/mobile",
                        mHttp.map("mobile", mZoneCode + "-" + mPhoneNumber,
                                "code", mIdentifyNumEt.getText().toString(),
                                "password", mIdentifyPasswordEt.getText().toString()),
                        new HttpAPI.Listener<BaseDto>() {
                            @Override
                            public void onSuccess(BaseDto result, String message) {
                                // Passes the server message to the base listener, or a default
                                // success text when the message is empty.
                                super.onSuccess(result, StringUtils.isEmpty(message) ? getString(R.string.tv_phone_reset_psw_success) : message);
                                InputMethodUtils.hideInputMethod(FindPasswordUsePhoneIdentifyActivity.this, mIdentifyNumEt);
                                // RESULT_OK is what the first screen waits for under
                                // REQUEST_CODE_IDENTIFY_PHONE before it finishes and clears its
                                // saved keys.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                );
                break;
            default:
                break;
        }
    }
}
