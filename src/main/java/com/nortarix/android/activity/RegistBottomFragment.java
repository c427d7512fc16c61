/*
 * Registration variant of the login bottom panel. It reuses the parent's view and hides its type
 * label. As the watched text fills or empties, it swaps the WeChat button and the "or" row for the
 * next-step button and the password field. On the action it validates phone and password, requests
 * an auth code with action "bind" for "zone-phone", stores zone and phone in preferences, clears
 * any stored password, and opens RegisterAfterBandingActivity with zone, phone and password as
 * extras.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;

public class RegistBottomFragment extends LoginBottomFragment {
    public static final int REQUEST_CODE_IDENTIFY_PHONE = 11;
    /**
     * RegisterActivity also uses this limit for its email sign-up check, so changing it changes
     * both flows; after trimming, a 5-character password is rejected and a 6-character one is
     * accepted.
     */
    public static final int PASSWORD_MIN_LENGTH = 6; // 密码最小长度(包含)

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences and their editor are fetched once here, and the request callback writes
        // through the editor later, so onCreate must have run before doLoginAction.
        mPrefs = PreferencesUtils.getPrefs(getActivity());
        mEditor = mPrefs.edit();
    }

    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View containerView = super.onLoadView(inflater, container, savedInstanceState);
        // Only the parent's type label is hidden; the rest of the parent layout and its fields are
        // used unchanged.
        mTypeTv.setVisibility(View.GONE);
        return containerView;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Non-empty text switches to code-request mode, relabelling the next-step button and
        // showing the password field with the set-password hint. Empty text brings back the WeChat
        // and "or" options and hides the password field again.
        if (s.length() > 0) {
            mNextStepTv.setText("获取验证码");
            mWechatTv.setVisibility(View.GONE);
            mNextStepTv.setVisibility(View.VISIBLE);
            mNextStepTv.setVisibility(View.VISIBLE);
            mOrLl.setVisibility(View.GONE);
            mPasswordEt.setVisibility(View.VISIBLE);
            mPasswordEt.setHint(R.string.set_account_password);
        } else {
            mWechatTv.setVisibility(View.VISIBLE);
            mNextStepTv.setVisibility(View.GONE);
            mOrLl.setVisibility(View.VISIBLE);
            mPasswordEt.setVisibility(View.GONE);
        }
    }

    @Override
    protected void doLoginAction() {
        final String username = mUsernameEt.getText().toString().trim();
        final String password = mPasswordEt.getText().toString().trim();
        // A blank zone falls back to "+86", so a blank zone with phone "5551234" is sent as mobile
        // "+86-5551234".
        final String zoneNum;
        if(TextUtils.isEmpty(mZoneNumEt.getText().toString().trim())) {
            zoneNum="+86";
        } else {
            zoneNum = mZoneNumEt.getText().toString().trim();

        }
        // The checks run in this order and only the first failure shows a toast; no request is
        // sent unless all of them pass.
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(getActivity(), R.string.toast_empty_phone, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), R.string.toast_empty_password, Toast.LENGTH_SHORT).show();
        } else if (password.length() < PASSWORD_MIN_LENGTH) {
            Toast.makeText(getActivity(), R.string.toast_password_not_enough, Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            String mobile = zoneNum + "-" + username;
            params.put("mobile", mobile);
            mHttp.postEmptyDTOBlocking(String.format("/mobile/get/auth/code?action=%s", "bind"), params, new HttpAPI.Listener<BaseDto>() {
                @Override
                public void onSuccess(BaseDto result, String headers) {
                    super.onSuccess(result, headers);
                    // The fragment may be detached when the response arrives, so a null activity
                    // skips the toast, the preference writes and the navigation.
                    if (getActivity() == null) {
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.tv_message_send_success,
                            Toast.LENGTH_SHORT).show();

                    // Zone and phone are saved and any stored password is removed, so the password
                    // travels only as an intent extra; commit writes synchronously before the next
                    // screen starts.
                    mEditor.putString("key_identify_number_zone_code", zoneNum);
                    mEditor.putString("key_identify_number_phone", username);
                    mEditor.remove("key_identify_password");
                    mEditor.commit();
                    Intent i = new Intent(getActivity(), RegisterAfterBandingActivity.class);
                    i.putExtra("zone", zoneNum);
                    i.putExtra("phone", username);
                    i.putExtra("password", password);
                    startActivity(i);

                }

                @Override
                public void onFail(int status, String response) {
                    super.onFail(status, response);
                    if (getActivity() == null) {
                        return;
                    }
                    // Non-empty server response text is shown as is; otherwise the generic
                    // fetch-code failure message is used.
                    Toast.makeText(getActivity(), TextUtils.isEmpty(response) ? getString(R.string.fetch_identify_code_fail) : response,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
