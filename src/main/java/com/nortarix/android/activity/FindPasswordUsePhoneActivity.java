/*
 * Lets a user start a password reset by phone: pick or type a zone code, enter a number, request
 * an identifying code, then move on to FindPasswordUsePhoneIdentifyActivity to enter that code and
 * a new password. The zone field normally cannot take focus and works as a button that opens a
 * chooser dialog. Picking the "-1" entry switches it into typing mode until it loses focus. The
 * activity is itself the TextWatcher for the phone field, so each edit re-runs the checks that
 * enable the code button. Zone and phone are stored in shared preferences before the request and
 * removed only when the second screen returns RESULT_OK, after which this screen also finishes.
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
import android.view.Gravity;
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
import com.nortarix.android.bean.FetchIdentifyCodeDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 手机重置密码
 */
public class FindPasswordUsePhoneActivity extends BaseActivity implements
        View.OnClickListener, TextWatcher {

    /**
     * Passed to startActivityForResult from both navigation paths; onActivityResult checks for it
     * to tell that the reset finished.
     */
    public static final int REQUEST_CODE_IDENTIFY_PHONE = 11;

    private TextView mRightTv;
    private TextView mPromptTv;
    private EditText mBandingEt;
    private EditText mZoneNumEt;
    private TextView mIdentifyCodeTv;

    private Dialog mZoneCodeDlg;
    private ListView mZoneLv;
    private ZoneCodeAdapter mZoneAdapter;
    private List<String> mCountries;
    private List<String> mCodes;
    /**
     * Created once in onCreate from mPrefs and reused by onClick and onActivityResult; each write
     * ends with commit, which writes synchronously.
     */
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mPrefs;
    /**
     * True only after the custom-code entry is chosen. While it is true, taps on the zone field do
     * not reopen the chooser, so the user can type. The focus listener sets it back to false.
     */
    private boolean isEditable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banding_user_phone);
        mPrefs = PreferencesUtils.getPrefs(this);
        mEditor = mPrefs.edit();
        initUI();
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_find_psw_use_phone);
    }

    private void initUI() {
        mRightTv = getBaseRightTextView();
        // The right action text is hidden here and again in onResume, but it stays wired to
        // onClick. If it were shown, it would open the identify screen without requesting a code.
        mRightTv.setVisibility(View.GONE);
        mRightTv.setText(R.string.tv_identify_next_step);
        mRightTv.setOnClickListener(this);
        mBandingEt = (EditText) findViewById(R.id.banding_phone_number_et);
        mBandingEt.addTextChangedListener(this);

        mZoneNumEt = (EditText) findViewById(R.id.phone_number_zone_et);
        mZoneNumEt.setOnClickListener(this);
        // When the zone field loses focus it becomes non-focusable again, so the next tap is
        // handled as a click that opens the chooser instead of placing a cursor.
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
                // Keeps at least "+" in the zone field: clearing it rewrites "+" and puts the
                // cursor after it. That setText fires this watcher again, but "+" is not empty, so
                // it does not loop.
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    mZoneNumEt.setText("+");
                    mZoneNumEt.setSelection(1);
                }
            }
        });
        mIdentifyCodeTv = (TextView) findViewById(R.id.receive_identifying_code_tv);
        mIdentifyCodeTv.setOnClickListener(this);
        // The code button starts disabled. Only afterTextChanged or onResume turns it on.
        mIdentifyCodeTv.setClickable(false);
        mPromptTv = (TextView) findViewById(R.id.phone_number_prompt_tv);
        mPromptTv.setText(R.string.tv_find_psw_use_phone_prompt);
        mPromptTv.setGravity(Gravity.CENTER);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every return to the screen the button is reset to grey. It is re-enabled if the phone
        // field holds any text at all, without the validators used in afterTextChanged.
        mRightTv.setVisibility(View.GONE);
        mIdentifyCodeTv.setClickable(false);
        mIdentifyCodeTv.setBackgroundResource(R.drawable.button_gray_bg);
        mIdentifyCodeTv.setTextColor(getResources()
                .getColor(R.color.dark_gray));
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
        // Only a successful reset (the identify screen sets RESULT_OK) closes this screen and
        // drops the saved zone and phone keys. A cancelled return keeps both the keys and the
        // screen.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_IDENTIFY_PHONE) {
            finish();
            mEditor.remove("key_identify_number_phone")
                    .remove("key_identify_number_zone_code")
                    .commit();
        }
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.phone_number_zone_et:
                // Ignored while isEditable is true, so a tap during custom typing only moves the
                // cursor.
                if (!isEditable) {
                    // The dialog, both lists and the adapter are rebuilt on each open. Countries
                    // and codes are parallel arrays, so a clicked position is looked up in mCodes.
                    View contentView = LayoutInflater.from(this).inflate(R.layout.layout_zone_code_chooser, null);
                    mZoneCodeDlg = DialogUtils.createCustomDialog(this, contentView);
                    mZoneCodeDlg.setOwnerActivity(this);
                    mZoneLv = (ListView) contentView.findViewById(
                            R.id.zone_code_lv);
                    mCountries = Arrays.asList(getResources().getStringArray(R.array.zone_code_countries));
                    mCodes = Arrays.asList(getResources().getStringArray(R.array.zone_code_values));
                    mZoneAdapter = new ZoneCodeAdapter(this, mCountries, mCodes);
                    mZoneLv.setAdapter(mZoneAdapter);
                    mZoneLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Dismisses only if the dialog is still showing and its owner activity
                            // is not finishing.
                            if (mZoneCodeDlg != null && mZoneCodeDlg.isShowing()) {
                                Activity ownActivity = mZoneCodeDlg.getOwnerActivity();
                                if (ownActivity != null && !ownActivity.isFinishing()) {
                                    mZoneCodeDlg.dismiss();
                                }
                            }
                            // "-1" marks the entry that lets the user type a custom zone code
                            if ("-1".equals(mCodes.get(position))) {
                                isEditable = true;
                                mZoneNumEt.setFocusable(true);
                                mZoneNumEt.setFocusableInTouchMode(true);
                                mZoneNumEt.setText("+");
                                mZoneNumEt.requestFocus();
                                // The keyboard opens 300 ms later, after the dialog has gone and
                                // focus has moved to the zone field.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodUtils.showInputMethod(FindPasswordUsePhoneActivity.this, mZoneNumEt);
                                    }
                                }, 300);
                            } else {
                                // The chosen code replaces the field text and the keyboard moves
                                // to the phone field. Button state is recomputed only in
                                // afterTextChanged of the phone field, so a new zone code affects
                                // it on the next phone edit.
                                mZoneNumEt.setText(mCodes.get(position));
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodUtils.showInputMethod(FindPasswordUsePhoneActivity.this, mBandingEt);
                                    }
                                }, 300);
                            }
                        }
                    });
                    // If the owner activity is gone or finishing, the dialog is built but never
                    // shown.
                    if (mZoneCodeDlg.getOwnerActivity() == null || mZoneCodeDlg.getOwnerActivity().isFinishing()) {
                        return;
                    }
                    mZoneCodeDlg.show();
                }
                break;
            case R.id.receive_identifying_code_tv:
                // Saved before the request is sent. They are removed in onActivityResult after a
                // successful reset.
                mEditor.putString("key_identify_number_zone_code", mZoneNumEt.getText().toString())
                        .putString("key_identify_number_phone", mBandingEt.getText().toString())
                        .commit();
                Map<String, String> params = new HashMap<String, String>();
                // The server gets zone and number joined by a dash, e.g. "+1" and "5550100" give
                // "+1-5550100".
                String mobile = mZoneNumEt.getText().toString() + "-" + mBandingEt.getText().toString();
                params.put("mobile", mobile);
                mHttp.postDTOBlocking(String.format("/mobile/get/auth/code?action=%s", "findpassword"), params,
                        FetchIdentifyCodeDto.class, new HttpAPI.Listener<FetchIdentifyCodeDto>() {
                            @Override
                            public void onSuccess(FetchIdentifyCodeDto result, String message) {
                                super.onSuccess(result, message);
                                // Uses the server's hint as the toast text, falling back to the
                                // default sent message when the hint is empty.
                                String s = TextUtils.isEmpty(result.hint) ? getString(R.string.tv_message_send_success) : result.hint;
                                Toast.makeText(FindPasswordUsePhoneActivity.this, s, Toast.LENGTH_SHORT).show();
                                Intent i = new Intent(getActivity(), FindPasswordUsePhoneIdentifyActivity.class);
                                i.putExtra("zone", mZoneNumEt.getText().toString());
                                i.putExtra("phone", mBandingEt.getText().toString());
                                // Started for result so that onActivityResult can close this
                                // screen after the reset.
                                startActivityForResult(i, REQUEST_CODE_IDENTIFY_PHONE);
                            }

                            @Override
                            public void onFail(int status, String message) {
                                // Failure is left to the base listener; no navigation happens and
                                // the saved preferences stay.
                                super.onFail(status, message);
                            }
                        });
                break;
            case R.id.action_bar_right_tv:
                // Same navigation as after a successful request, but no code is requested first.
                Intent i = new Intent(this, FindPasswordUsePhoneIdentifyActivity.class);
                i.putExtra("zone", mZoneNumEt.getText().toString());
                i.putExtra("phone", mBandingEt.getText().toString());
                startActivityForResult(i, REQUEST_CODE_IDENTIFY_PHONE);
                break;
            default:
                break;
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
        // Falls back to "" when the zone field is empty, so the comparison below never sees null.
        String zoneCode = "";
        if (mZoneNumEt.getText() != null && !TextUtils.isEmpty(mZoneNumEt.getText().toString())) {
            zoneCode = mZoneNumEt.getText().toString();
        }
        // A zone of exactly "+86" uses isChineseMobile. Any other zone, including a bare "+" or
        // "", uses isForeignMobile. For example, zone "+1" with a number enables the button only
        // if isForeignMobile accepts the number. Empty phone text always takes the grey branch.
        if (s != null && !TextUtils.isEmpty(s.toString())
                && "+86".equals(zoneCode)
                && StringUtils.isChineseMobile(s.toString())) {
            mIdentifyCodeTv.setClickable(true);
            mIdentifyCodeTv.setBackgroundResource(R.drawable.blue_bg);
            mIdentifyCodeTv.setTextColor(getResources().getColor(R.color.white));
        } else if (s != null && !TextUtils.isEmpty(s.toString())
                && !"+86".equals(zoneCode)
                && StringUtils.isForeignMobile(s.toString())) {
            mIdentifyCodeTv.setClickable(true);
            mIdentifyCodeTv.setBackgroundResource(R.drawable.blue_bg);
            mIdentifyCodeTv.setTextColor(getResources().getColor(R.color.white));
        } else {
            mIdentifyCodeTv.setClickable(false);
            mIdentifyCodeTv.setBackgroundResource(R.drawable.button_gray_bg);
            mIdentifyCodeTv.setTextColor(getResources().getColor(R.color.dark_gray));
        }
    }
}
