/*
 * Collects a country zone code and a phone number, checks the number's format against the chosen
 * zone, asks the server to send a bind code, then opens BandingUserPhoneIdentifyActivity for a
 * result. Clicking the zone field while it is not in manual mode opens a dialog built from two
 * parallel string arrays. Picking the "-1" entry switches the field to hand entry until it loses
 * focus, and the isEditable flag carries that mode between the click handler, the dialog's item
 * listener and the focus listener. After a code is sent, the zone and number are cached in shared
 * preferences. When the identify screen returns RESULT_OK, that cache is cleared and this screen
 * also finishes with RESULT_OK.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ZoneCodeAdapter;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BandingUserPhoneActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher {

	private TextView mIdentifyCodeTv;
	private EditText mBandingEt;
	private EditText mZoneNumEt;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	/**
	 * Both ways of opening the identify screen use this request code, and onActivityResult only
	 * acts when it comes back with RESULT_OK.
	 */
	public static final int REQUEST_CODE_IDENTIFY_PHONE = 11;

	// 国家地区码准备
	private ListView mZoneLv;
	private ZoneCodeAdapter mZoneAdapter;
	private Dialog mZoneCodeDlg;
	/**
	 * mCountries and mCodes are read as parallel lists: the item listener takes mCodes by list
	 * position, so both arrays must keep the same length and order.
	 */
	private List<String> mCountries;
	private List<String> mCodes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banding_user_phone);
		mPrefs = PreferencesUtils.getPrefs(this);
		mEditor = mPrefs.edit();
		initUI();
		// isChangingPhone is true when the local user already has a mobile, so the title asks for
		// a new number instead.
		if (isChangingPhone()) {
			((TextView) findViewById(R.id.phone_nummber_title_tv))
					.setText(R.string.tv_input_your_new_phone_number);
		}
	}

	@Override
	protected String getBaseTitle() {
		return getString(R.string.tv_banding_phone);
	}

	private void initUI() {
		mBandingEt = (EditText) findViewById(R.id.banding_phone_number_et);
		mBandingEt.addTextChangedListener(this);
		mZoneNumEt = (EditText) findViewById(R.id.phone_number_zone_et);
		mZoneNumEt.setOnClickListener(this);
		// When focus leaves the field, hand-entry mode ends and the field becomes non-focusable,
		// so the next tap reaches onClick and reopens the chooser dialog instead of editing.
		mZoneNumEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// 监听焦点变化，只有用户直接点击zone码编辑框时，才全屏获得焦点
				// 焦点变为拉取地区码列表获得
				if (!hasFocus) {
					isEditable = false;
					mZoneNumEt.setFocusable(false);
					mZoneNumEt.setFocusableInTouchMode(false);
				}
			}
		});
		mZoneNumEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1,
					int i2) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i,
					int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// +号在这里是地区码里的一部分，当zone码为空时，将+号输入框里面
				if (editable == null
						|| TextUtils.isEmpty(editable.toString())) {
					mZoneNumEt.setText("+");
					mZoneNumEt.setSelection(1);
				}
			}
		});
		mIdentifyCodeTv = (TextView) findViewById(R.id.receive_identifying_code_tv);
		mIdentifyCodeTv.setOnClickListener(this);
		// Starts disabled; onResume and afterTextChanged decide when it becomes clickable.
		mIdentifyCodeTv.setClickable(false);
	}

	boolean isChangingPhone() {
		return LocalUserInfoUtils.getSharedInstance() != null
				&& StringUtils.isNotEmpty(LocalUserInfoUtils.getSharedInstance()
						.getUserMobile());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the button to its gray disabled look first, then enables it whenever the number
		// field is non-empty; this path uses no format check, unlike afterTextChanged, which
		// reapplies the check on the next edit.
		mIdentifyCodeTv.setClickable(false);
		mIdentifyCodeTv.setBackgroundResource(R.drawable.button_gray_bg);
		mIdentifyCodeTv.setTextColor(getResources().getColor(R.color.dark_gray));
		mIdentifyCodeTv.setText(R.string.tv_get_identifying_code);
		if (mBandingEt != null && mBandingEt.getEditableText() != null
				&& !TextUtils.isEmpty(mBandingEt.getEditableText().toString())) {
			mIdentifyCodeTv.setClickable(true);
			mIdentifyCodeTv.setBackgroundResource(R.drawable.blue_bg);
			mIdentifyCodeTv.setTextColor(getResources().getColor(R.color.white));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_IDENTIFY_PHONE:
				// finish() does not leave the method, so the cached number below is still removed
				// after the result is set.
				setResult(RESULT_OK);
				finish();
				// 绑定手机号成功，删除保存的手机号
				mEditor.remove("key_identify_number_phone")
						.remove("key_identify_number_zone_code")
						.commit();
				break;
			}
		}
	}


	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.phone_number_zone_et:
			// 如果点击的时候就不是可编辑的，就去获取dialog显示
			//如果已经是可编辑的就直接让他可编辑
			if(!isEditable) {
                // The dialog, adapter and both lists are rebuilt on every click outside hand-entry
                // mode.
                View dlgV = LayoutInflater.from(this).inflate(R.layout.layout_zone_code_chooser, null);
                mZoneCodeDlg = DialogUtils.createCustomDialog(this, dlgV);
                // Setting the owner lets the show and dismiss calls below be skipped while the
                // activity is finishing.
                mZoneCodeDlg.setOwnerActivity(this);
                mZoneLv = (ListView) dlgV.findViewById(R.id.zone_code_lv);
                mCountries = Arrays.asList(getResources().getStringArray(R.array.zone_code_countries));
                mCodes = Arrays.asList(getResources().getStringArray(R.array.zone_code_values));
                mZoneAdapter = new ZoneCodeAdapter(this, mCountries, mCodes);
                mZoneLv.setAdapter(mZoneAdapter);
                mZoneLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            int position, long id) {
                        if (mZoneCodeDlg != null && mZoneCodeDlg.isShowing()) {
                            Activity activity = mZoneCodeDlg.getOwnerActivity();
                            if (activity != null && !activity.isFinishing()) {
                                mZoneCodeDlg.dismiss();
                            }
                        }
                        // A code of "-1" marks the manual entry item: the field becomes focusable,
                        // is reset to "+", takes focus, and the keyboard is raised after a 300 ms
                        // delay.
                        if ("-1".equals(mCodes.get(position))) {
                            isEditable = true;
                            mZoneNumEt.setFocusable(true);
                            mZoneNumEt.setFocusableInTouchMode(true);
                            mZoneNumEt.setText("+");
                            mZoneNumEt.requestFocus();
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    InputMethodUtils.showInputMethod(
                                            BandingUserPhoneActivity.this,
                                            mZoneNumEt);
                                }
                            }, 300);
                        } else {
                            // Writing the code fires only the zone field's "+" watcher.
                            // afterTextChanged is attached to the number field alone, so the
                            // button state is not rechecked for the new zone until the number is
                            // edited.
                            mZoneNumEt.setText(mCodes.get(position));
                            // 如果不是手动输入的，就让录入手机号的输入法弹出
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    InputMethodUtils.showInputMethod(
                                            BandingUserPhoneActivity.this,
                                            mBandingEt);
                                }
                            }, 300);
                        }
                    }
                });
                if (mZoneCodeDlg.getOwnerActivity() != null
                        && !mZoneCodeDlg.getOwnerActivity().isFinishing()) {
                    mZoneCodeDlg.show();
                }
            }
			break;
		case R.id.receive_identifying_code_tv:
			Map<String, String> params = new HashMap<String, String>();
			// The server gets zone and number joined by "-": zone "+44" with number "7700900000"
			// becomes "+44-7700900000".
			String phone = mZoneNumEt.getText().toString() + "-"
					+ mBandingEt.getText().toString();
			params.put("mobile", phone);
			// On success this shows a toast, caches both fields and opens the identify screen;
			// onFail only hands off to the base listener.
			mHttp.postEmptyDTOBlocking(
					String.format("/mobile/get/auth/code?action=%s", "bind"),
					params, new HttpAPI.Listener<BaseDto>() {
						@Override
						public void onSuccess(BaseDto response,
								String message) {
							super.onSuccess(response, message);
							Toast.makeText(BandingUserPhoneActivity.this,
									R.string.tv_message_send_success,
									Toast.LENGTH_SHORT).show();
							// 缓存手机号
							mEditor.putString(
									"key_identify_number_zone_code",
									mZoneNumEt.getText().toString());
							mEditor.putString(
									"key_identify_number_phone",
									mBandingEt.getText().toString());
							mEditor.commit();
							Intent identIntent = new Intent(
									BandingUserPhoneActivity.this,
									BandingUserPhoneIdentifyActivity.class);
							identIntent.putExtra("zone", mZoneNumEt.getText().toString());
							identIntent.putExtra("phone",
									mBandingEt.getText().toString());
							startActivityForResult(identIntent,
									REQUEST_CODE_IDENTIFY_PHONE);
						}

						@Override
						public void onFail(int responseCode,
								String errorMessage) {
							super.onFail(responseCode, errorMessage);
						}
					});
			break;
		case R.id.action_bar_left_tv:
			finish();
			break;
		case R.id.action_bar_right_tv:
			// The right action-bar item opens the identify screen straight away with the current
			// fields, without asking for a code first.
			Intent intent = new Intent(this,
					BandingUserPhoneIdentifyActivity.class);
			intent.putExtra("zone", mZoneNumEt.getText().toString());
			intent.putExtra("phone", mBandingEt.getText().toString());
			startActivityForResult(intent, REQUEST_CODE_IDENTIFY_PHONE);
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1,
			int i2) {

	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

	}

	/**
	 * True only while the zone field is in hand-entry mode: the "-1" dialog item sets it and
	 * losing focus clears it.
	 */
	private boolean isEditable = false;

	@Override
	public void afterTextChanged(Editable editable) {
		// Reads the zone code, or "" when the field is empty, to choose the validator for the
		// number. With zone "+86" the number must pass isChineseMobile, and with any other zone,
		// even "", it must pass isForeignMobile. Passing makes the button clickable in blue and
		// white; otherwise it is disabled and gray.
		String zoneCode = "";
		if (mZoneNumEt.getText() != null
				&& !TextUtils.isEmpty(mZoneNumEt.getText().toString())) {
			zoneCode = mZoneNumEt.getText().toString();
		}
		if (editable != null
				&& !TextUtils.isEmpty(editable.toString())
				&& "+86".equals(zoneCode)
						&& StringUtils.isChineseMobile(editable.toString())) {
			// 如果是中文手机号，退行校验，返回true才可以点击获取
			mIdentifyCodeTv.setClickable(true);
			mIdentifyCodeTv.setBackgroundResource(R.drawable.blue_bg);
			mIdentifyCodeTv.setTextColor(getResources().getColor(R.color.white));
		} else if (editable != null
				&& !TextUtils.isEmpty(editable.toString())
				&& !"+86".equals(zoneCode)
						&& StringUtils.isForeignMobile(editable.toString())) {
			// 如果是非中文手机号，验证为国际通用格式
			mIdentifyCodeTv.setClickable(true);
			mIdentifyCodeTv.setBackgroundResource(R.drawable.blue_bg);
			mIdentifyCodeTv.setTextColor(getResources().getColor(R.color.white));
		} else {
			mIdentifyCodeTv.setClickable(false);
			mIdentifyCodeTv.setBackgroundResource(R.drawable.button_gray_bg);
			mIdentifyCodeTv.setTextColor(getResources().getColor(
					R.color.dark_gray));
		}
	}
}
