/*
 * Lets the user replace their password by entering the old one, a new one and a confirmation.
 * Tapping the action bar's right text runs the checks in order, and only when all pass are both
 * passwords posted to the server. Success closes the screen, and finish hides the keyboard first.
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
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.StringUtils;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
	private EditText mOldPswEt;
	private EditText mNewPswEt;
	private EditText mEnsureNewPswEt;
	private TextView mRightTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		initUI();
	}

	private void initUI() {
		mOldPswEt = (EditText) findViewById(R.id.old_psw_et);
		mNewPswEt = (EditText) findViewById(R.id.new_psw_et);
		mEnsureNewPswEt = (EditText) findViewById(R.id.new_ensure_psw_et);

		// The action bar's right text view acts as the submit button, so onClick switches on its
		// id rather than on a layout button.
		mRightTv = getBaseRightTextView();
		mRightTv.setVisibility(View.VISIBLE);
		mRightTv.setText(R.string.tv_commit_psw);
		mRightTv.setOnClickListener(this);
	}

	@Override
	protected String getBaseTitle() {
		return getString(R.string.tv_reset_psw);
	}

	@Override
	public void finish() {
		// All three fields are handled because any of them may hold the keyboard, and this runs
		// before super.finish.
		if (mNewPswEt != null) {
			InputMethodUtils.hideInputMethod(this, mNewPswEt);
		}
		if (mOldPswEt != null) {
			InputMethodUtils.hideInputMethod(this, mOldPswEt);
		}
		if (mEnsureNewPswEt != null) {
			InputMethodUtils.hideInputMethod(this, mEnsureNewPswEt);
		}
		super.finish();
	}

	@Override
	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
			case R.id.action_bar_right_tv:
				// Checks stop at the first failure in this order: old empty, new empty, new
				// shorter than 6 characters (e.g. "abc12" fails), confirmation empty, then
				// confirmation differing from the new password.
				if (mOldPswEt.getEditableText() == null || TextUtils.isEmpty(mOldPswEt.getEditableText().toString())) {
					Toast.makeText(this, R.string.toast_old_psw_empty, Toast.LENGTH_LONG).show();
				} else if (mNewPswEt.getEditableText() == null || TextUtils.isEmpty(mNewPswEt.getEditableText().toString())) {
					Toast.makeText(this, R.string.toast_new_psw_empty, Toast.LENGTH_LONG).show();
				} else if (mNewPswEt.getEditableText() != null && mNewPswEt.getEditableText().toString().length() < 6) {
					Toast.makeText(this, R.string.toast_new_psw_too_short, Toast.LENGTH_SHORT).show();
				} else if (mEnsureNewPswEt.getEditableText() == null || TextUtils.isEmpty(mEnsureNewPswEt.getEditableText().toString())) {
					Toast.makeText(this, R.string.toast_new_psw_ensure_empty, Toast.LENGTH_LONG).show();
				} else if (!mEnsureNewPswEt.getEditableText().toString().equals(mNewPswEt.getEditableText().toString())) {
					Toast.makeText(this, R.string.toast_wrong_ensure_psw, Toast.LENGTH_LONG).show();
				} else {
					// 提交新密码
					mHttp.postEmptyDTOBlocking("/user/set_password", mHttp.map("password", mNewPswEt.getEditableText().toString(), "old_password", mOldPswEt.getEditableText().toString()), new HttpAPI.Listener<BaseDto>() {
						@Override
						public void onSuccess(BaseDto returnObject, String toastMsg) {
							// An empty server message is replaced with the local success string
							// before being passed to the default handler.
							toastMsg = StringUtils.isEmpty(toastMsg) ? SameApplication.sameApp.getString(R.string.toast_change_psw_success) : toastMsg;
							super.onSuccess(returnObject, toastMsg);
							finish();
						}
					});
				}
				break;
		}
	}
}
