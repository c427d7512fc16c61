/*
 * Shows a login form that switches between phone and email modes and posts the credentials to
 * "/user/login". The mLoginType field is shared state: the type toggle flips it, and doLoginAction
 * reads it to choose the request key and the zone prefix. Typing into the username field shows the
 * password and next-step controls and hides the WeChat and "or" row. The zone field starts
 * untappable for typing; a tap opens a chooser dialog, and only its "-1" entry makes the field
 * typeable. A next-step tap or IME Done on the password field runs the login; on success the user
 * is logged in and the task is replaced by NewHomepageActivity.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ZoneCodeAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.LoginResultDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.tencent.WechatApi;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.SameAnalyticHelper;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.VersionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own click listener for the zone field, next step, type toggle and WeChat
 * views, its own editor-action listener for the password field, and its own text watcher for the
 * username field.
 */
public class LoginBottomFragment extends BaseFragment implements View.OnClickListener
        , TextView.OnEditorActionListener, TextWatcher {

    protected TextView mWechatTv;
    protected LinearLayout mOrLl;
    protected TextView mTypeTv;
    protected TextView mFindPswTv;
    protected EditText mUsernameEt, mPasswordEt;
    protected TextView mNextStepTv;
    /**
     * Holds TYPE_LOGIN_PHONE or TYPE_LOGIN_EMAIL; onLoadView sets it to phone and each tap on
     * mTypeTv flips it.
     */
    protected int mLoginType;
    protected EditText mZoneNumEt;
    private ZoneCodeAdapter mZoneAdapter;
    /**
     * mCountries and mCodes are parallel lists read from two resource arrays, so a list position
     * indexes both; they are reloaded each time the chooser opens.
     */
    private List<String> mCountries;
    private List<String> mCodes;

    protected static final int TYPE_LOGIN_PHONE = 0;
    protected static final int TYPE_LOGIN_EMAIL = 1;
    /**
     * True only after the "-1" chooser entry is picked; while true, taps on the zone field do not
     * reopen the chooser, and losing focus resets it.
     */
    private boolean isEditable = false;

    private ListView mZoneLv;
    private Dialog mZoneCodeDlg;
    /**
     * Created with the fragment, and used only to delay the keyboard requests by 300 ms after a
     * chooser pick.
     */
    private Handler mHandler = new Handler();

    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_login_bottom, null);
        mWechatTv = (TextView)contentView.findViewById(R.id.wechat_login_tv);
        mWechatTv.setOnClickListener(this);
        mOrLl = (LinearLayout)contentView.findViewById(R.id.login_or_ll);
        mUsernameEt = (EditText) contentView.findViewById(R.id.login_username_et);
        // The fragment's own afterTextChanged reacts to the username text and toggles which
        // controls are visible.
        mUsernameEt.addTextChangedListener(this);
        mPasswordEt = (EditText) contentView.findViewById(R.id.login_password_et);
        mPasswordEt.setOnEditorActionListener(this);
        mNextStepTv = (TextView) contentView.findViewById(R.id.next_step_tv);
        mNextStepTv.setOnClickListener(this);
        mFindPswTv = (TextView)contentView.findViewById(R.id.forget_psw_tv);
        mFindPswTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                showFindPasswordPathDialog();
            }
        });
        mZoneNumEt = (EditText)contentView.findViewById(R.id.phone_number_zone_et);
        mZoneNumEt.setOnClickListener(this);
        // When the zone field loses focus it stops being focusable again, so the next tap goes
        // back to the chooser instead of typing.
        mZoneNumEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    isEditable = false;
                    mZoneNumEt.setFocusable(false);
                    mZoneNumEt.setFocusableInTouchMode(false);
                }
            }
        });
        mZoneNumEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps at least "+" in the field: if the user deletes everything, "+" is put back
                // with the cursor at index 1. That setText calls this watcher again, but the text
                // is no longer empty, so it stops there.
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    mZoneNumEt.setText("+");
                    mZoneNumEt.setSelection(1);
                }
            }
        });
        // Phone mode is the default, so doLoginAction sends "mobile" with the zone prefix until
        // the toggle is tapped.
        mLoginType = TYPE_LOGIN_PHONE;
        mTypeTv = (TextView) contentView.findViewById(R.id.login_type_tv);
        mTypeTv.setVisibility(View.VISIBLE);
        mTypeTv.setOnClickListener(this);

        return contentView;
    }

    /**
     * Opens a two-button dialog, with a title and a null message, whose buttons start the
     * email-based or phone-based password recovery screens.
     */
    private void showFindPasswordPathDialog() {
        DialogUtils.showDialog(getActivity(), getString(R.string.tv_choose_find_psw_path), null
            , new DialogUtils.DialogButton() {
            @Override
            public String getTitle() {
                return getString(R.string.tv_use_email_find_psw);
            }

            @Override
            public void onClick(Dialog dialog) {
                showEmailFindPassword();
            }
        }, new DialogUtils.DialogButton() {
            @Override
            public String getTitle() {
                return getString(R.string.tv_use_phone_find_psw);
            }

            @Override
            public void onClick(Dialog dialog) {
                showPhoneFindPassword();
            }
        });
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
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.phone_number_zone_et:
                // The chooser is rebuilt on every tap: a new view, dialog, adapter and freshly
                // read resource arrays.
                if(!isEditable){
                    View contentView = getLayoutInflater().inflate(R.layout.layout_zone_code_chooser, null);
                    mZoneCodeDlg = DialogUtils.createCustomDialog(getActivity(), contentView);
                    // The owner activity is set so that the isFinishing checks before show and
                    // dismiss can read it.
                    mZoneCodeDlg.setOwnerActivity(getActivity());

                    mZoneLv = (ListView)contentView.findViewById(R.id.zone_code_lv);
                    mCountries = Arrays.asList(getResources().getStringArray(R.array.zone_code_countries));
                    mCodes = Arrays.asList(getResources().getStringArray(R.array.zone_code_values));
                    mZoneAdapter = new ZoneCodeAdapter(getActivity(), mCountries, mCodes);
                    mZoneLv.setAdapter(mZoneAdapter);
                    mZoneLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Dismisses only when the dialog is showing and its owner activity
                            // exists and is not finishing.
                            if (mZoneCodeDlg != null && mZoneCodeDlg.isShowing()) {
                                Activity ownActivity = mZoneCodeDlg.getOwnerActivity();
                                if (ownActivity != null && !ownActivity.isFinishing()) {
                                    mZoneCodeDlg.dismiss();
                                }
                            }
                            // "-1" lets the user type the zone code by hand
                            if ("-1".equals(mCodes.get(position))) {
                                // The field becomes focusable, is prefilled with "+", and takes
                                // focus; the keyboard is requested 300 ms later on mHandler
                                // instead of at once.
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
                                // The chosen code string is written as is into the zone field, and
                                // the keyboard is then requested for the username field after 300
                                // ms.
                                mZoneNumEt.setText(mCodes.get(position));
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodUtils.showInputMethod(getActivity(), mUsernameEt);
                                    }
                                }, 300);
                            }
                        }
                    });
                    // The dialog is shown only while its owner activity is alive and not
                    // finishing.
                    if (mZoneCodeDlg.getOwnerActivity() != null && !mZoneCodeDlg.getOwnerActivity().isFinishing()) {
                        mZoneCodeDlg.show();
                    }
                }
                break;
            case R.id.next_step_tv:
                doLoginAction();
                break;
            case R.id.login_type_tv:
                // In phone mode this switches to email: the zone field is hidden, the username
                // takes email input, and the label changes to offer phone login back. The reverse
                // branch undoes each change. Clearing the username fires afterTextChanged with
                // empty text, which hides the password and next-step views again.
                if (mLoginType == TYPE_LOGIN_PHONE) {
                    mTypeTv.setText(getString(R.string.tv_phone_login_with_space));
                    mLoginType = TYPE_LOGIN_EMAIL;
                    mZoneNumEt.setVisibility(View.GONE);
                    mUsernameEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    mUsernameEt.setHint(R.string.input_email);
                    mUsernameEt.setText("");
                    mPasswordEt.setText("");
                } else {
                    mTypeTv.setText(getString(R.string.tv_email_login_with_space));
                    mLoginType = TYPE_LOGIN_PHONE;
                    mZoneNumEt.setVisibility(View.VISIBLE);
                    mUsernameEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mUsernameEt.setHint(R.string.input_phone);
                    mUsernameEt.setText("");
                    mPasswordEt.setText("");
                }
                break;
            case R.id.wechat_login_tv:
                // Starts the WechatApi login, then, only when the host is
                // HomepageNotLoginWXActivity, asks it to show its login dialog.
                WechatApi.getInstanse().login(getActivity());
                if(getActivity() instanceof HomepageNotLoginWXActivity){
                    ((HomepageNotLoginWXActivity) getActivity()).showLoginDialog();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE logs in and consumes the event; any other action returns false so
        // default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            doLoginAction();
            return true;
        }
        return false;
    }

    /**
     * Trims both inputs and stops with a toast if either is empty; the username is checked first,
     * with a toast that depends on mLoginType. In phone mode the zone text is joined with "-":
     * zone "+44" and username "12345" send mobile "+44-12345"; email mode sends the typed address
     * under "email".
     */
    protected void doLoginAction() {
        String username = mUsernameEt.getText().toString().trim();
        String password = mPasswordEt.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(getActivity(), mLoginType == TYPE_LOGIN_PHONE ? R.string.toast_empty_phone : R.string.toast_empty_email, Toast.LENGTH_SHORT)
                    .show();
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), R.string.toast_empty_password, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            String key = (mLoginType == TYPE_LOGIN_PHONE) ? "mobile" : "email";
            if (mLoginType == TYPE_LOGIN_PHONE) {
                username = mZoneNumEt.getText().toString() + "-" + username;
            }
            params.put(key, username);
            params.put("password", password);
            // Each request also carries the device id and the push token along with the
            // credentials.
            params.put("device", SameApplication.getDeviceId_2());
            params.put("push_token", VersionUtils.getPushToken());
            // The result comes back through the listener; failures reach the listener's default
            // methods, as only onSuccess is overridden here.
            mHttp.postDTOBlocking("/user/login", params, LoginResultDto.class,
                    new HttpAPI.Listener<LoginResultDto>() {

                        @Override
                        public void onSuccess(LoginResultDto dto, String msg) {
                            // The message passed on is the server msg when it is non-empty, when
                            // dto.user is null, or when the fragment is detached; otherwise it is
                            // the local success string. For example, an empty msg with a user
                            // present gives login_success_toast.
                            super.onSuccess(dto,
                                    (dto.user == null || getActivity() == null || !StringUtils.isEmpty(msg))
                                            ? msg : getActivity().getString(R.string.login_success_toast));
                            // Only a response carrying a user logs in, sends the analytics event
                            // and leaves the screen; without a user, only the message above is
                            // shown.
                            if (null != dto.user) {
                                SameApplication.sameApp.doLogin(dto.user.token,dto.user );
                                SameAnalyticHelper.sendEvent(true, "app", "登入");
                                Activity activity = getActivity();
                                if (activity != null) {
                                    Intent intent = new Intent(activity, NewHomepageActivity.class);
                                    intent.putExtra("is_from_login",true);
                                    // NEW_TASK with CLEAR_TASK empties the task before the home
                                    // screen starts, and finish() also closes the current
                                    // activity, so Back cannot return to the login screen.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }
                            }
                        }
                    });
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
        LogUtils.d(LoginBottomFragment.class.getSimpleName(), "loginType = " + mLoginType);
        LogUtils.d(LoginBottomFragment.class.getSimpleName(), "Editable s = " + s);
        // Any non-empty username shows the password, forgot-password and next-step views and hides
        // WeChat and the "or" row. When the field is empty, the password and forgot-password views
        // become INVISIBLE and keep their space, while next step becomes GONE.
        if (s.length() > 0) {
            mPasswordEt.setVisibility(View.VISIBLE);
            mFindPswTv.setVisibility(View.VISIBLE);
            mWechatTv.setVisibility(View.GONE);
            mNextStepTv.setVisibility(View.VISIBLE);
            mOrLl.setVisibility(View.GONE);
        } else {
            mPasswordEt.setVisibility(View.INVISIBLE);
            mFindPswTv.setVisibility(View.INVISIBLE);
            mWechatTv.setVisibility(View.VISIBLE);
            mNextStepTv.setVisibility(View.GONE);
            mOrLl.setVisibility(View.VISIBLE);
        }
    }
}
