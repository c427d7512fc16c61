/*
 * Handles sign-in with an email address and password. The login button and the keyboard's Done
 * action on the password field both run doLoginAction, which checks the trimmed fields and posts
 * them with the device id and push token to /user/login. When a user comes back, it stores the
 * session and replaces the task with the home screen. The forgot-password link opens a two-choice
 * dialog that starts either the email or the phone recovery activity.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.LoginResultDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.SameAnalyticHelper;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.VersionUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginWithEmailFragment extends BaseFragment implements TextView.OnEditorActionListener {

	private Button loginBtn;
	
	private EditText usernameEt;
	private EditText passwordEt;
	private TextView mFindPswTv;

	@Override
	protected View onLoadView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_login_with_email, null);
		usernameEt = (EditText) contentView.findViewById(R.id.login_username_edittext);
		passwordEt = (EditText) contentView.findViewById(R.id.login_password_edittext);
		// Registering this fragment as the editor listener is what sends the keyboard's Done
		// action on the password field into onEditorAction.
		passwordEt.setOnEditorActionListener(this);
		loginBtn = (Button) contentView.findViewById(R.id.login_loginbtn);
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
		return contentView;
	}

	private void showFindPasswordPathDialog() {
		// Offers two recovery paths, email first and then phone; each button's click starts the
		// matching activity through the helpers below.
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

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only IME_ACTION_DONE is consumed; returning false for any other action leaves it to the
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			doLoginAction();
			return true;
		}
		return false;
	}

	private void doLoginAction() {
		// Both values are trimmed, so a field holding only spaces counts as empty, and leading or
		// trailing spaces in the password are never sent.
		String username = usernameEt.getText().toString().trim();
		String password = passwordEt.getText().toString().trim();

		// Email is checked before password, so with both empty only the email toast appears and no
		// request is made.
		if (username.equals("")) {
			Toast.makeText(getActivity(),
				R.string.toast_empty_email, Toast.LENGTH_SHORT).show();
		} else if (password.equals("")) {
			Toast.makeText(getActivity(),
				R.string.toast_empty_password, Toast.LENGTH_SHORT).show();
		} else {
			// Form keys are email, password, device and push_token; the phone variant sends the
			// same request with mobile in place of email.
			Map<String, String> params = new HashMap<>();
			params.put("email", username);
			params.put("password", password);
			params.put("device", SameApplication.getDeviceId_2());
			params.put("push_token", VersionUtils.getPushToken());

			mHttp.postDTOBlocking("/user/login", params,
				LoginResultDto.class, new HttpAPI.Listener<LoginResultDto>() {

					@Override
					public void onSuccess(LoginResultDto loginResultDto,
						String message) {
						// Shows the localized success text only when a user came back, the
						// fragment is still attached and the server message is empty; otherwise
						// the server message is passed through unchanged.
						super.onSuccess(loginResultDto,
							loginResultDto.user != null
								&& getActivity() != null && isAdded() && StringUtils.isEmpty(message)
								? getActivity().getString(
								R.string.login_success_toast)
								: message);
						// The session is stored and the event sent before the activity check, so
						// the login persists even if the fragment was detached while the request
						// ran.
						if (loginResultDto.user != null) {
							SameApplication.sameApp.doLogin(
								loginResultDto.user.token,
								loginResultDto.user);
							//login event
							SameAnalyticHelper.sendEvent(true, "app", "\u767b\u5165");
							if (getActivity() == null) {
								return;
							}

							Intent intent = new Intent(getActivity(),
								NewHomepageActivity.class);
							intent.putExtra("is_from_login", true);
							// CLEAR_TASK together with NEW_TASK drops the login screens from the
							// back stack, so Back from the home page cannot return here.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
								Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().startActivity(intent);

			                /* Finish login process */
							getActivity().finish();
						}
					}
				});
		}
	}
}
