/*
 * First screen of unbinding the user's phone number. Tapping the code button posts a request for a
 * verification code with the stored mobile number and opens UnbandingUserPhoneIdentifyActivity so
 * the user can enter the code. initProtocol builds one FetchPhoneIdentifyCodeProtocol with a fixed
 * URL, and its listener only shows toasts, so the request's outcome does not change which screen
 * opens. onResume resets the code button to its enabled look each time the screen returns to the
 * foreground, and the left action-bar button closes the screen.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.newhttp.HttpBaseNew;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.FetchPhoneIdentifyCodeProtocol;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.PreferencesUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Desc  : 解绑 手机号码
 */
public class UnbandingUserPhoneActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request code passed with every launch of the identify screen from this activity.
     */
    public static final int REQUEST_CODE_IDENTIFY_PHONE = 11;
    public static final int ACTION_ID_FETCH_IDENTIFY_CODE = 13;
    public static final long DURATION_FOR_REQUEST_IDENTIFY_CODE = 60 * 1000 ;
    public static final int MSG_UPDATE_TIME = 1;
    public static final int DURATION_UPDATE_TIME = 1 * 1000;

    private TextView mLeftTv;
    private TextView mTitleTv;
    private TextView mRightTv;

    private TextView mIdentifyCodeTv;
    private String mPhoneNumber;

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    private RequestManager.RequestListener mFetchCodeListener;

    private FetchPhoneIdentifyCodeProtocol mFetchCodeProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbanding_user_phone);
        mPrefs = PreferencesUtils.getPrefs(this);
        mEditor = mPrefs.edit();
        // Read once in onCreate; each code request sends this number as the mobile parameter.
        mPhoneNumber = LocalUserInfoUtils.getSharedInstance().getUserMobile();
        initUI();
        initProtocol();
    }

    private void initUI(){
        mLeftTv = (TextView)findViewById(R.id.action_bar_left_tv);
        mLeftTv.setText(R.string.tv_unbanding_phone);
        mLeftTv.setOnClickListener(this);
        mTitleTv = (TextView)findViewById(R.id.action_bar_title_tv);
        mTitleTv.setVisibility(View.GONE);
        mRightTv = (TextView)findViewById(R.id.action_bar_right_tv);
        mRightTv.setVisibility(View.GONE);
        mRightTv.setText(R.string.tv_identify_next_step);
        mRightTv.setOnClickListener(this);

        mIdentifyCodeTv = (TextView)findViewById(R.id.receive_identifying_code_tv);
        mIdentifyCodeTv.setOnClickListener(this);
        // Disabled here and enabled in onResume, which runs after onCreate, so the button takes
        // clicks only once the screen is resumed.
        mIdentifyCodeTv.setClickable(false);
    }

    private void initProtocol(){
        mFetchCodeListener = new RequestManager.RequestListener() {
            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(String json, String requestUrl, int actionId) {
                Toast.makeText(UnbandingUserPhoneActivity.this,R.string.tv_message_send_success, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onError(String errorMsg, int status, String requestUrl, int actionId) {
                // Shows the error message passed to the listener without changing it.
                Toast.makeText(UnbandingUserPhoneActivity.this,errorMsg,Toast.LENGTH_SHORT).show();
            }
        };
        mFetchCodeProtocol = new FetchPhoneIdentifyCodeProtocol(mFetchCodeListener);
        // The URL carries action=unbind; the mobile parameter is added at click time in onClick,
        // not here.
        mFetchCodeProtocol.setHttpUrl(HttpBaseNew.getBaseUrl() + "/mobile/get/auth/code?action=unbind");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRightTv.setVisibility(View.GONE);
        // Runs on every resume, including the return from the identify screen, so the button is
        // re-enabled with the normal background, white text and default label.
        mIdentifyCodeTv.setClickable(true);
        mIdentifyCodeTv.setBackgroundResource(R.drawable.button_bg);
        mIdentifyCodeTv.setTextColor(getResources().getColor(R.color.white));
        mIdentifyCodeTv.setText(R.string.tv_get_identifying_code);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View v) {
        // Passes the click to NBSEventTrace before the switch handles it.
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.receive_identifying_code_tv :
                Map<String,String> params = new HashMap<>();
                params.put("mobile",mPhoneNumber);
                mFetchCodeProtocol.setParams(params);
                // The code request is posted and the identify screen is started in the same click,
                // without waiting for onSuccess or onError.
                mFetchCodeProtocol.connectionHttpPost(ACTION_ID_FETCH_IDENTIFY_CODE);
                Intent i = new Intent(UnbandingUserPhoneActivity.this,UnbandingUserPhoneIdentifyActivity.class);
                startActivityForResult(i,REQUEST_CODE_IDENTIFY_PHONE);
                break;
            case R.id.action_bar_left_tv :
                finish();
                break;
            case R.id.action_bar_right_tv :
                Intent j = new Intent(UnbandingUserPhoneActivity.this,UnbandingUserPhoneIdentifyActivity.class);
                startActivityForResult(j,REQUEST_CODE_IDENTIFY_PHONE);
                break;
            default:
                break;
        }
    }
}
