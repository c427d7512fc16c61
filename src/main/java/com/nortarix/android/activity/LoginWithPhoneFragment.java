/*
 * Handles sign-in with a zone code, a phone number and a password, using the same login and
 * forgot-password flow as the email variant. The number is sent as the zone code, a hyphen and the
 * number. Zone codes are normally picked from a dialog built from two parallel string arrays, and
 * the chosen code is written into the zone field. A sentinel entry instead makes the field
 * editable, tracked by isEditable, until it loses focus. A TextWatcher puts a leading plus sign
 * back whenever the field is emptied.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ZoneCodeAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.LoginResultDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.SameAnalyticHelper;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.VersionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginWithPhoneFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {
	
	private Button loginBtn;
	
	private EditText usernameEt;
	private EditText mZoneNumEt;
	private EditText passwordEt;
	private TextView mFindPswTv;
	/**
	 * True only while the user is typing a custom zone code; while it is set, clicks on the zone
	 * field do not reopen the chooser.
	 */
	private boolean isEditable = false;

	/**
	 * Created with the looper of the thread that builds the fragment, and used to delay opening
	 * the soft keyboard until the chooser has closed.
	 */
	private Handler mHandler = new Handler();

	private ListView mZoneLv;
	/**
	 * mCountries and mCodes are parallel, so one position gives a country label and its code; both
	 * are reloaded each time the chooser opens.
	 */
	private List<String> mCountries;
	private List<String> mCodes;
	private ZoneCodeAdapter mZoneAdapter;
	private Dialog mZoneCodeDlg;

	@Override
	protected View onLoadView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_login_with_phone, null);
		
		usernameEt = (EditText)contentView.findViewById(R.id.login_username_edittext);
		passwordEt = (EditText)contentView.findViewById(R.id.login_password_edittext);
		passwordEt.setOnEditorActionListener(this);
		
		loginBtn = (Button)contentView.findViewById(R.id.login_loginbtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);

				doLoginAction();
			}
		});

		mFindPswTv = (TextView)contentView.findViewById(R.id.forget_psw_tv);
		mFindPswTv.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);

				showFindPasswordPathDialog();
			}
		});

		mZoneNumEt = (EditText)contentView.findViewById(R.id.phone_number_zone_et);
		// Clicks on the zone field go to this fragment's onClick, which opens the zone chooser.
		mZoneNumEt.setOnClickListener(this);
		mZoneNumEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the field ends custom entry and removes focusability again, so later
				// taps reach the click listener and open the chooser instead of placing a cursor.
				if (!hasFocus) {
					isEditable = false;
					mZoneNumEt.setFocusable(false);
					mZoneNumEt.setFocusableInTouchMode(false);
				}
			}
		});
		mZoneNumEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// keep the "+" prefix in the zone code field
				if (editable == null || TextUtils.isEmpty(editable.toString())) {
					// Writing the plus sign from inside afterTextChanged calls this watcher again,
					// but the text is then not empty, so it stops after one extra pass; the cursor
					// goes after the plus sign.
					mZoneNumEt.setText("+");
					mZoneNumEt.setSelection(1);
				}
			}
		});
		return contentView;
	}

	private void showFindPasswordPathDialog() {
		DialogUtils.showDialog(getActivity(), getString(R.string.tv_choose_find_psw_path), null, new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
			@Override public String getTitle() {
				return getString(R.string.tv_use_email_find_psw);
			}
			@Override public void onClick(Dialog dialog) {
				showEmailFindPassword();
			}
		}, new DialogUtils.DialogButton() {
			@Override public String getTitle() {
				return getString(R.string.tv_use_phone_find_psw);
			}
			@Override public void onClick(Dialog dialog) {
				showPhoneFindPassword();
			}
		}});
	}

	private void showPhoneFindPassword() {
		Intent i = new Intent(getActivity(), FindPasswordUsePhoneActivity.class);
		startActivity(i);
	}

	private void showEmailFindPassword() {
		Intent i = new Intent(getActivity(), FindPasswordUseEmailActivity.class);
		startActivity(i);
	}

	@Override public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
			case R.id.phone_number_zone_et:
				// While a custom code is being typed, the click is ignored so the chooser does not
				// interrupt entry.
				if (isEditable) {
					return;
				}

				// A new dialog, list and adapter are built on every click, and the field is
				// overwritten with the latest dialog.
				View contentView = getLayoutInflater().inflate(R.layout.layout_zone_code_chooser, null);
				mZoneCodeDlg = DialogUtils.createCustomDialog(getActivity(), contentView);
				// The owner activity is recorded so the item listener and the show check below can
				// confirm it is not finishing.
				mZoneCodeDlg.setOwnerActivity(getActivity());

				mZoneLv = (ListView) contentView.findViewById(R.id.zone_code_lv);
				mCountries = Arrays.asList(getResources().getStringArray(R.array.zone_code_countries));
				mCodes = Arrays.asList(getResources().getStringArray(R.array.zone_code_values));
				mZoneAdapter = new ZoneCodeAdapter(getActivity(), mCountries, mCodes);
				mZoneLv.setAdapter(mZoneAdapter);

				mZoneLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Dismisses only when the dialog is still showing and its activity exists
						// and is not finishing.
						if (mZoneCodeDlg != null && mZoneCodeDlg.isShowing()) {
							Activity ownActivity = mZoneCodeDlg.getOwnerActivity();
							if (ownActivity != null && !ownActivity.isFinishing()) {
								mZoneCodeDlg.dismiss();
							}
						}

						// "-1" lets the user type a custom zone code
						if ("-1".equals(mCodes.get(position))) {
							// Custom entry makes the field focusable, resets it to the plus sign
							// and gives it focus; the keyboard is requested 300 ms later, after
							// the dialog has gone.
							isEditable = true;
							mZoneNumEt.setFocusable(true);
							mZoneNumEt.setFocusableInTouchMode(true);
							mZoneNumEt.setText("+");
							mZoneNumEt.requestFocus();
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									InputMethodUtils.showInputMethod(getActivity(), mZoneNumEt);
								}
							}, 300);
						} else {
							// A listed code replaces the field text, and after the same 300 ms
							// delay the keyboard opens on the phone number field instead.
							mZoneNumEt.setText(mCodes.get(position));
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									InputMethodUtils.showInputMethod(getActivity(), usernameEt);
								}
							}, 300);
						}
					}
				});
				// show() is skipped when the owner activity is missing or finishing.
				if (mZoneCodeDlg.getOwnerActivity() != null && !mZoneCodeDlg.getOwnerActivity().isFinishing()) {
					mZoneCodeDlg.show();
				}
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// As in the email variant, only Done triggers login, and other actions return false so
		// they keep their default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			doLoginAction();
			return true;
		}
		return false;
	}

	private void doLoginAction() {
		String username = usernameEt.getText().toString().trim();
		String password = passwordEt.getText().toString().trim();
		
		// The phone number is checked first, then the password, each after trimming; the first
		// empty one shows its toast and no request is sent.
		if (username.equals("")) {
			Toast.makeText(getActivity(), 
					R.string.toast_empty_phone, Toast.LENGTH_SHORT).show();
		} else if (password.equals("")) {
			Toast.makeText(getActivity(),
					R.string.toast_empty_password, Toast.LENGTH_SHORT).show();
		} else {
			Map<String, String> params = new HashMap<>();
			// The zone field already holds the plus sign, so zone "+1" and number 5550100 are sent
			// as "+1-5550100"; the zone text is not trimmed.
			params.put("mobile", mZoneNumEt.getText().toString() + "-" + username);
			params.put("password", password);
			params.put("device", SameApplication.getDeviceId_2());
			params.put("push_token", VersionUtils.getPushToken());
			
			mHttp.postDTOBlocking("/user/login", params, 
					LoginResultDto.class, new HttpAPI.Listener<LoginResultDto>() {
			
				@Override
				public void onSuccess(LoginResultDto loginResultDto, String message) {
					// Unlike the email variant, this choice does not check isAdded(); the success
					// text is used only with a user, a non-null activity and an empty server
					// message.
					super.onSuccess(loginResultDto, loginResultDto.user != null
						&& getActivity() != null && StringUtils.isEmpty(message)
						? getActivity().getString(R.string.login_success_toast)
						: message);
					if (loginResultDto.user != null) {
						// The session is stored and the event sent before the activity check, so a
						// detached fragment still ends logged in.
						SameApplication.sameApp.doLogin(loginResultDto.user.token, loginResultDto.user);
						//login event
						SameAnalyticHelper.sendEvent(true, "app", "\u767b\u5165");

						// The activity is read once into a local, so the null check, startActivity
						// and finish all use the same instance.
						Activity activity = getActivity();
						if (activity == null) {
							return;
						}
						Intent intent = new Intent(activity,
							NewHomepageActivity.class);
						intent.putExtra("is_from_login", true);
						// Clears the existing task so that Back from the home page cannot return
						// to the login screens.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
								Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);

			            /* Finish login process */
						activity.finish();
					}
				}
			});
		}
	}
}
