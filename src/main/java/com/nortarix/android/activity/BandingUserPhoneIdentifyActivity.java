/*
 * Takes the zone and number from the intent and lets the user enter the code they received, then
 * posts it to bind the number. On success it stores the number in the local user info, hides the
 * keyboard, sets RESULT_OK and finishes. When the local user already has a mobile, it shows a
 * password field, hides the voice-code button, and posts to the change endpoint with the password.
 * In the shown requests the mobile is always sent as zone, "-", number.
 */
package com.nortarix.android.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class BandingUserPhoneIdentifyActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher {

	private EditText mIdentifyNumEt;
	private TextView mIdentifyPromptTv, mIdentifyDoneTv;
	private TextView mReFetchIdentifyCodeTv;
	private Button mRegActionBtn;
	private String mPhoneNumber;
	private String mZoneCode;
	private EditText mIdentifyPasswordEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unbanding_user_phone_identify);
		// Both extras are read once here and reused by every request below.
		mPhoneNumber = getIntent().getStringExtra("phone");
		mZoneCode = getIntent().getStringExtra("zone");
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The voice-code button's listener is rebuilt on each resume. When changing phone the
		// button stays GONE from initUI, because this method never changes visibility.
		initRegisterActionButton();
	}

	@Override
	protected String getBaseTitle() {
		return getString(R.string.tv_banding_phone);
	}

	private void initUI() {
		findViewById(R.id.chat_room_avatar_rl).setVisibility(View.INVISIBLE);
		mIdentifyNumEt = (EditText) findViewById(R.id.banding_identify_number_et);
		mIdentifyNumEt.addTextChangedListener(this);
		mIdentifyNumEt.setHint(R.string.toast_input_identifying_code);
		mIdentifyPasswordEt = (EditText) findViewById(R.id.banding_identify_password_et);
		if (isChangingPhone()) {
			mIdentifyPasswordEt.setVisibility(View.VISIBLE);
		}
		mIdentifyDoneTv = (TextView) findViewById(R.id.identifying_done_tv);
		mIdentifyDoneTv.setOnClickListener(this);
		// Stays disabled until afterTextChanged sees any text in the code field; no length or
		// digit check is made.
		mIdentifyDoneTv.setClickable(false);
		mReFetchIdentifyCodeTv = (TextView) findViewById(R.id.re_fetch_identify_code_tv);
		// setFlags replaces the paint's existing flags with only the underline flag.
		mReFetchIdentifyCodeTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mReFetchIdentifyCodeTv.setVisibility(View.GONE);
		mReFetchIdentifyCodeTv.setOnClickListener(this);
		mRegActionBtn = (Button) findViewById(R.id.register_action_btn);
		mRegActionBtn.setClickable(false);
		if (isChangingPhone()) {
			mRegActionBtn.setVisibility(View.GONE);
		}
	}

	boolean isChangingPhone() {
		return LocalUserInfoUtils.getSharedInstance() != null
				&& StringUtils.isNotEmpty(LocalUserInfoUtils.getSharedInstance()
						.getUserMobile());
	}

	private void initRegisterActionButton() {
		if (mRegActionBtn != null) {
			mRegActionBtn.setClickable(true);
			mRegActionBtn.setBackgroundResource(R.drawable.blue_bg);
			mRegActionBtn.setTextColor(getResources().getColor(R.color.white));
			mRegActionBtn.setText(R.string.audio_identify);

			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					Map<String, String> params = new HashMap<String, String>();
					// The voice-code request sends the same "zone-number" value; only success is
					// handled, with a toast.
					String phone = mZoneCode + "-" + mPhoneNumber;
					params.put("mobile", phone);
					mHttp.postEmptyDTOTransparent("/mobile/get/voice/auth/code",
							params, new HttpAPI.Listener<BaseDto>() {
								@Override
								public void onSuccess(BaseDto response,
										String message) {
									super.onSuccess(response, message);
									ToastUtil.showToast(getActivity(),
											R.string.toast_request_audio_success,
											Toast.LENGTH_SHORT);
								}
							});
				}
			};
			mRegActionBtn.setOnClickListener(listener);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1,
			int i2) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any non-empty code, even a single character, enables the done button.
		if (s != null && !TextUtils.isEmpty(s.toString())) {
			mIdentifyDoneTv.setClickable(true);
			mIdentifyDoneTv.setBackgroundResource(R.drawable.blue_bg);
			mIdentifyDoneTv.setTextColor(getResources().getColor(R.color.white));
		} else {
			mIdentifyDoneTv.setClickable(false);
			mIdentifyDoneTv.setBackgroundResource(R.drawable.button_gray_bg);
			mIdentifyDoneTv.setTextColor(getResources().getColor(
					R.color.dark_gray));
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.identifying_done_tv:
			// Checked again at click time, so the endpoint follows the local user's current
			// mobile, not the state at onCreate.
			if (isChangingPhone()) {
				if (StringUtils.isEmpty(mIdentifyPasswordEt.getText()
						.toString())) {
					ToastUtil.showToast(getActivity(),
							R.string.toast_user_password_empty,
							Toast.LENGTH_LONG);
				} else {
					// Posts the mobile, the trimmed code and the untrimmed password to the change
					// endpoint.
					mHttp.postEmptyDTOBlocking(
							"/mobile/bind/change",
							mHttp.map("mobile", mZoneCode + "-" + mPhoneNumber,
									"code",
									mIdentifyNumEt.getText().toString().trim(),
									"password", mIdentifyPasswordEt.getText()
											.toString()),
							new HttpAPI.Listener<BaseDto>() {

								@Override
								public void onSuccess(BaseDto response,
										String message) {
									// An empty server message is replaced with the local "bind
									// success" text before passing to the base listener.
									super.onSuccess(
											response,
											StringUtils
													.isEmpty(message) ? getString(R.string.tv_banding_phone_success)
													: message);
									InputMethodUtils
											.hideInputMethod(BandingUserPhoneIdentifyActivity.this);
									// Only the bare number, without the zone, is stored locally,
									// and only when it is non-empty.
									if (!TextUtils.isEmpty(mPhoneNumber)) {
										LocalUserInfoUtils
												.getSharedInstance()
												.setUserMobile(mPhoneNumber);
									}
									// RESULT_OK tells BandingUserPhoneActivity to finish too and
									// clear its cached number.
									setResult(RESULT_OK);
									finish();
								}
							});
				}
			} else {
				// A first-time bind sends only the mobile and the trimmed code.
				mHttp.postEmptyDTOBlocking(
						"/mobile/bind",
						mHttp.map("mobile", mZoneCode + "-" + mPhoneNumber,
								"code", mIdentifyNumEt.getText().toString()
										.trim()),
						new HttpAPI.Listener<BaseDto>() {

							@Override
							public void onSuccess(BaseDto dto, String message) {
								super.onSuccess(dto, StringUtils
										.isEmpty(message) ? getString(R.string.tv_banding_phone_success)
										: message);
								InputMethodUtils
										.hideInputMethod(BandingUserPhoneIdentifyActivity.this,
												mIdentifyNumEt);
								if (!TextUtils.isEmpty(mPhoneNumber)) {
									LocalUserInfoUtils.getSharedInstance()
											.setUserMobile(mPhoneNumber);
								}
								setResult(RESULT_OK);
								finish();
							}
						});
			}
			break;
		// Resending uses the same "bind" action as the first screen but does not update the cached
		// number.
		case R.id.re_fetch_identify_code_tv:
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", mZoneCode + "-" + mPhoneNumber);
			mHttp.postEmptyDTOBlocking(
					String.format("/mobile/get/auth/code?action=%s", "bind"),
					params, new HttpAPI.Listener<BaseDto>() {
						@Override
						public void onSuccess(BaseDto response,
								String message) {
							super.onSuccess(response, message);
							Toast.makeText(BandingUserPhoneIdentifyActivity.this,
									R.string.tv_message_send_success,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFail(int responseCode,
								String errorMessage) {
							super.onFail(responseCode, errorMessage);
						}
					});
			break;
		}
	}
}
