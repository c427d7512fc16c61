/*
 * Asks the server to start password recovery for an email address typed by the user. A tap on the
 * commit view checks the field, hides the keyboard and posts the address to "/find/password" with
 * a blocking request. On success the base listener shows the message and the screen closes. On
 * failure it shows a message and stays open so the user can retry.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.text.TextUtils;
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

public class FindPasswordUseEmailActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEmailEt;
    private TextView mFindPswCommitTv;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_psw_use_email);
        initUI();
    }

    private void initUI(){
        mEmailEt = (EditText)findViewById(R.id.find_psw_use_email_et);
        mFindPswCommitTv = (TextView)findViewById(R.id.find_psw_commit_tv);
        mFindPswCommitTv.setOnClickListener(this);
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_find_psw_use_email);
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()){
            case R.id.find_psw_commit_tv:
                // An empty field shows a toast and sends no request, and the address is not
                // checked for format.
                if(mEmailEt.getText() == null || TextUtils.isEmpty(mEmailEt.getText().toString())){
                    Toast.makeText(this, R.string.toast_find_password_email_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The keyboard is hidden before the blocking request starts.
                InputMethodUtils.hideInputMethod(FindPasswordUseEmailActivity.this, mEmailEt);
				mHttp.postEmptyDTOBlocking("/find/password", mHttp.map("email", mEmailEt.getEditableText().toString()), new HttpAPI.Listener<BaseDto>() {
					@Override
					public void onSuccess(BaseDto result, String msg) {
						// An empty server message is replaced by the local success string before
						// the base listener handles it, and the screen closes only on success.
						super.onSuccess(result, StringUtils.isEmpty(msg) ?getResources().getString(R.string.toast_find_password_email_success) : msg);
						finish();
					}

					@Override
					public void onFail(int statusCode, String msg) {
						// The local failure string is used only when the server sends no message,
						// and the activity stays open.
						super.onFail(statusCode, StringUtils.isEmpty(msg) ? getResources().getString(R.string.toast_find_password_email_failed) : msg);
					}
				});
                break;
            case R.id.action_bar_left_tv:
                finish();
                break;
            default:
                break;
        }

    }
}
