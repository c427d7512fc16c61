/*
 * Drives the phone-number registration screen: the user picks a calling code, types a number, and
 * asks the server to text a verification code. The phone field's watcher enables the request
 * button only for a number valid for the chosen zone. The tap disables the button and posts zone
 * and number through the fetch-code protocol. On success the pair is stored in shared preferences
 * and the next screen opens for a result; an OK result closes this screen. The isWaiting flag
 * links these steps, keeping the watcher from re-enabling the button while a request is pending.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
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
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.FetchPhoneIdentifyCodeProtocol;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.ServerConfigUtils;
import com.nortarix.android.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterBandingUserPhoneActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Request code for the verification screen; onActivityResult acts only when both this code and
     * RESULT_OK come back.
     */
    public static final int REQUEST_CODE_IDENTIFY_PHONE = 11;

    /**
     * Action id handed to connectionHttpPost for the code request.
     */
    public static final int ACTION_ID_FETCH_IDENTIFY_CODE = 13;
    public static final long DURATION_FOR_REQUEST_IDENTIFY_CODE = 60000;
    public static final int DURATION_UPDATE_TIME = 1000;
    public static final int MSG_UPDATE_TIME = 1;

    private TextView mRightTv;
    private EditText mBandingEt;
    private EditText mZoneNumEt;
    private TextView mIdentifyCodeTv;
    private TextView mEmailRegisterTv;

    private FetchPhoneIdentifyCodeProtocol mFetchCodeProtocol;
    private RequestManager.RequestListener mFetchCodeListener;
    /**
     * True from the request tap until onSuccess, onError, onPause or onResume; while true,
     * afterTextChanged leaves the button state untouched.
     */
    private boolean isWaiting = false;

    // for zone code show dialog
    private Dialog mZoneCodeDlg;
    private ListView mZoneLv;
    private ZoneCodeAdapter mZoneAdapter;
    /**
     * mCountries and mCodes are parallel: index i of each describes the same list row, so both
     * resource arrays need equal length for the item click lookup to match the row shown.
     */
    private List<String> mCountries;
    private List<String> mCodes;
    private String mZoneCode;
    private String mPhoneNum;

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    /**
     * False means a tap on the zone field opens the chooser dialog. True means the user is typing
     * a custom code after choosing the "-1" row.
     */
    private boolean isEditable = false; // can be edited by user or not

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_banding_user_phone);
        mPrefs = PreferencesUtils.getPrefs(this);
        mEditor = mPrefs.edit();
        // initUI runs before initProtocol. The listener built there reads mZoneNumEt and
        // mBandingEt when a response arrives.
        initUI();
        initProtocol();
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.title_register_by_phone);
    }

    private void initUI() {
        mRightTv = getBaseRightTextView();
        mRightTv.setText(R.string.login);
        // The login link is hidden here but keeps its click handler, which opens the login screen
        // if it is ever shown.
        mRightTv.setVisibility(View.GONE);
        mRightTv.setOnClickListener(this);

        mBandingEt = (EditText) findViewById(R.id.banding_phone_number_et);
        mBandingEt.addTextChangedListener(this);

        mZoneNumEt = (EditText) findViewById(R.id.phone_number_zone_et);
        mZoneNumEt.setOnClickListener(this);
        // Leaving the zone field ends custom entry: it becomes unfocusable again, so the next tap
        // goes to onClick and reopens the chooser instead of the keyboard.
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
                // put the "+" prefix back when the field has been cleared
                if (s == null || TextUtils.isEmpty(s.toString())) {
                    // setText re-enters this watcher, but the text is now "+" and non-empty, so
                    // the recursion stops after one pass. Selection 1 puts the cursor after the
                    // plus sign.
                    mZoneNumEt.setText("+");
                    mZoneNumEt.setSelection(1);
                }
            }
        });

        mIdentifyCodeTv = (TextView) findViewById(R.id.receive_identifying_code_tv);
        mIdentifyCodeTv.setOnClickListener(this);
        // The request button starts disabled until the phone watcher or onResume finds a number.
        mIdentifyCodeTv.setClickable(false);

        mEmailRegisterTv = (TextView) findViewById(R.id.use_email_register_tv);
        mEmailRegisterTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mEmailRegisterTv.setOnClickListener(this);

        // The email-registration link appears only when the server configuration lists "email" as
        // a supported mode.
        boolean emailSupported = ServerConfigUtils.supportRegisterMode("email");
        if (emailSupported) {
            mEmailRegisterTv.setVisibility(View.VISIBLE);
        } else {
            mEmailRegisterTv.setVisibility(View.GONE);
        }
    }

    private void initProtocol() {
        mFetchCodeListener = new RequestManager.RequestListener() {
            @Override
            public void onSuccess(String result, String url, int actionId) {
                // Clearing isWaiting before enabling the button lets later edits of the number
                // re-validate normally.
                isWaiting = false;
                enableIdentifyCodeBtn();
                Toast.makeText(RegisterBandingUserPhoneActivity.this, R.string.tv_message_send_success, Toast.LENGTH_SHORT).show();
                // remember the zone code and the phone number in the prefs
                mEditor.putString("key_identify_number_zone_code", mZoneNumEt.getText().toString());
                // Zone and number are saved as typed, so the field text stays consistent with what
                // was sent, provided the user did not edit between the tap and the response.
                mEditor.putString("key_identify_number_phone", mBandingEt.getText().toString());
                mEditor.commit();

                // send an event to umeng to count received identify codes
                MobclickAgent.onEvent(RegisterBandingUserPhoneActivity.this, "event_receive_identify_code");

                // Started for a result so that the follow-up screen's RESULT_OK can close this one
                // through onActivityResult.
                Intent i = new Intent(RegisterBandingUserPhoneActivity.this, RegisterAfterBandingActivity.class);
                i.putExtra("zone", mZoneNumEt.getText().toString());
                i.putExtra("phone", mBandingEt.getText().toString());
                startActivityForResult(i, REQUEST_CODE_IDENTIFY_PHONE);
            }

            @Override
            public void onRequest() {
            }

            @Override
            public void onError(String errorMsg, int errorCode, String url, int action) {
                // On failure the button is re-enabled at once and the server's message is shown as
                // a toast.
                isWaiting = false;
                enableIdentifyCodeBtn();
                Toast.makeText(RegisterBandingUserPhoneActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        };
        mFetchCodeProtocol = new FetchPhoneIdentifyCodeProtocol(mFetchCodeListener);
        // The "action=reg" query marks this as a registration code request. Parameters are set
        // later, on each tap.
        mFetchCodeProtocol.setHttpUrl(HttpBaseNew.getBaseUrl() + "/mobile/get/auth/code?action=reg");
    }

    private void disableIdentifyCodeBtn() {
        mIdentifyCodeTv.setClickable(false);
        mIdentifyCodeTv.setBackgroundResource(R.drawable.button_gray_bg);
        mIdentifyCodeTv.setTextColor(getResources().getColor(R.color.dark_gray));
    }

    private void enableIdentifyCodeBtn() {
        mIdentifyCodeTv.setClickable(true);
        mIdentifyCodeTv.setBackgroundResource(R.drawable.blue_bg);
        mIdentifyCodeTv.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pair saved on a successful request is read back and then deleted right away, so each
        // stored pair is consumed by the first onResume after it was written.
        mZoneCode = mPrefs.getString("key_identify_number_zone_code", "");
        mPhoneNum = mPrefs.getString("key_identify_number_phone", "");
        mEditor.remove("key_identify_number_phone").remove("key_identify_number_zone_code").commit();
        isWaiting = false;
        disableIdentifyCodeBtn();
        mIdentifyCodeTv.setText(R.string.tv_get_identifying_code);

        // On resume the button is enabled for any non-empty number. The zone-specific format check
        // runs only on the next edit of the phone field.
        if (mBandingEt != null && mBandingEt.getEditableText() != null && !TextUtils.isEmpty(mBandingEt.getEditableText().toString())) {
            enableIdentifyCodeBtn();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the pending state so the watcher works again after the screen comes back.
        isWaiting = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_IDENTIFY_PHONE) {
            // finish is called first, and the stored pair is removed afterwards. The commit still
            // runs because finish only schedules the activity's teardown.
            finish();
            mEditor.remove("key_identify_number_phone").remove("key_identify_number_zone_code").commit();
            return;
        }
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.action_bar_right_tv:
                Intent i = new Intent(this, LoginNewActivity.class);
                startActivity(i);
                break;
            case R.id.phone_number_zone_et:
                // A fresh dialog and adapter are built on every tap, from the two string arrays in
                // resources.
                if (!isEditable) {
                    View contentView = LayoutInflater.from(this).inflate(R.layout.layout_zone_code_chooser, null);
                    mZoneCodeDlg = DialogUtils.createCustomDialog(this, contentView);
                    mZoneCodeDlg.setOwnerActivity(this);
                    mZoneLv = (ListView) contentView.findViewById(R.id.zone_code_lv);

                    String[] countries = getResources().getStringArray(R.array.zone_code_countries);
                    String[] codes = getResources().getStringArray(R.array.zone_code_values);
                    mCountries = Arrays.asList(countries);
                    mCodes = Arrays.asList(codes);
                    mZoneAdapter = new ZoneCodeAdapter(RegisterBandingUserPhoneActivity.this, mCountries, mCodes);
                    mZoneLv.setAdapter(mZoneAdapter);
                    mZoneLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Dismissed only while the owning activity is alive, which avoids
                            // touching a window whose activity is finishing.
                            if (mZoneCodeDlg != null && mZoneCodeDlg.isShowing()) {
                                Activity ownActivity = mZoneCodeDlg.getOwnerActivity();
                                if (ownActivity != null && !ownActivity.isFinishing()) {
                                    mZoneCodeDlg.dismiss();
                                }
                            }

                            // a "-1" entry lets the user type another zone code
                            if ("-1".equals(mCodes.get(position))) {
                                // The "-1" row switches to free entry: focusable, prefilled "+",
                                // focused, and the keyboard opened on the zone field itself.
                                isEditable = true;
                                mZoneNumEt.setFocusable(true);
                                mZoneNumEt.setFocusableInTouchMode(true);
                                mZoneNumEt.setText("+");
                                mZoneNumEt.requestFocus();
                                // The 300 ms delay lets the dialog dismissal and focus change
                                // settle before the soft keyboard is requested.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodUtils.showInputMethod(RegisterBandingUserPhoneActivity.this, mZoneNumEt);
                                    }
                                }, 300);

                            } else {
                                // A normal row writes its code, for example "+86", into the zone
                                // field and moves the keyboard to the phone field.
                                mZoneNumEt.setText(mCodes.get(position));
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodUtils.showInputMethod(RegisterBandingUserPhoneActivity.this, mBandingEt);
                                    }
                                }, 300);
                            }
                        }
                    });

                    // getOwnerActivity returns the activity set just above, so the dialog is shown
                    // unless this screen is already finishing.
                    if (mZoneCodeDlg.getOwnerActivity() != null && !mZoneCodeDlg.getOwnerActivity().isFinishing()) {
                        mZoneCodeDlg.show();
                    }
                }
                break;
            case R.id.use_email_register_tv:
                ServerConfigUtils.gotoRegsiter(this, "email");
                break;
            case R.id.receive_identifying_code_tv:
                // The button is disabled and isWaiting set before the post, so typing during the
                // request cannot re-enable it.
                disableIdentifyCodeBtn();
                isWaiting = true;
                Map<String, String> params = new HashMap<String, String>();
                // Zone and number are joined with a hyphen: zone "+1" and number "5550100" give
                // "+1-5550100".
                String mobile = mZoneNumEt.getText().toString() + "-" + mBandingEt.getText().toString();
                params.put("mobile", mobile);
                mFetchCodeProtocol.setParams(params);
                mFetchCodeProtocol.connectionHttpPost(ACTION_ID_FETCH_IDENTIFY_CODE);

                // send an event to umeng to get the different count
                // according to the zone code
                String zoneCode = mZoneNumEt.getText().toString();
                Map<String, String> eventMap = new HashMap<>();
                eventMap.put("key_phone_zone_code", zoneCode);
                MobclickAgent.onEvent(this, "event_request_identify_code", eventMap);
                break;
        }
    }

    //======================== start watch text of phone number ===========================
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // While a request is pending, edits leave the button disabled.
        if (!isWaiting) {
            String zoneCode = "";
            // An empty or null zone field yields "", which is not "+86", so the foreign-number
            // check applies.
            if (mZoneNumEt.getText() != null && !TextUtils.isEmpty(mZoneNumEt.getText().toString())) {
                zoneCode = mZoneNumEt.getText().toString();
            }
            // Exactly "+86" selects the Chinese mobile check, and any other zone, including "+"
            // alone, uses the foreign check. For example, zone "+1" with a number that passes
            // isForeignMobile enables the button, and the same number fails if the zone is "+86"
            // and isChineseMobile rejects it.
            if (s != null && !TextUtils.isEmpty(s.toString()) && ("+86".equals(zoneCode)) && StringUtils.isChineseMobile(s.toString())) {
                enableIdentifyCodeBtn();
            } else if (s != null && !TextUtils.isEmpty(s.toString()) && !("+86".equals(zoneCode)) && StringUtils.isForeignMobile(s.toString())) {
                enableIdentifyCodeBtn();
            } else {
                disableIdentifyCodeBtn();
            }
        }
    }
    //========================= end watch text of phone number ============================
}
