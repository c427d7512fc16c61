/*
 * Runs the last step of registering by phone. It reads the phone number, zone code and password
 * from the launching Intent and shows that a code was sent. The user then picks an avatar, enters
 * a name and the received code, and everything is posted to create the account. onCreate calls
 * initAvatar, initUI and initData in that order, and the subclass overrides these same hooks;
 * initData needs the views bound in initUI. A 30-second CountDownTimer relabels the voice-code
 * button every second and makes it usable when time runs out. updateCommitBtn enables the commit
 * button only when name, code, password and a finished avatar upload are all present.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.RegisterResultDto;
import com.nortarix.android.bean.UploadResultDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.SameAnalyticHelper;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.VersionUtils;
import com.nortarix.android.widget.imageview.RoundedCornerImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 使用手机短信验证码进行注册
 */
public class RegisterAfterBandingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Avatar size in dp; the subclass converts it to pixels for both sides of the avatar image it
     * requests.
     */
    public static final int AVATAR_WIDTH = 120;
    /**
     * The countdown lasts 30000 ms and ticks every 1000 ms, so the voice-code button shows roughly
     * 30, 29, and so on down to 1 before it turns clickable.
     */
    private static final int TIME_COUNT_DOWN = 30 * 1000;
    private static final int TIME_INTERVAL = 1000;

    /**
     * Both links in the agreement text open this address in WebViewActivity.
     */
    public static final String COPYRIGHT_URL = "http://rules.example/rules.html";

    /***时长统计*/
    private long initTime;

    /***电话*/
    private String mPhoneNumber;
    /***区号*/
    private String mZoneCode;
    /***密码*/
    private String mPassword;

    /***头像及背景*/
    protected ScrollView mScrollView;
    protected ImageView mAvatarRniv;
    /**
     * Key returned by the avatar upload, sent as "src" in the create request; it stays empty if no
     * upload succeeded.
     */
    protected String mSrc = "";
    /**
     * Set in the upload listener's onDone, and updateCommitBtn requires it before enabling the
     * commit button.
     */
    protected boolean mIsUploadAvatar = false;

    /***姓名、验证码*/
    protected EditText mUserNameEt;
    protected EditText mIdentifyCodeEt;

    /***语音验证、注册、使用协议*/
    protected Button mRegActionBtn;
    protected Button mCommitBtn;
    protected TextView mAgreementTv;

    /***当前语音验证倒计时*/
    private CountDownTimer mTimer;

    protected RegisterResultDto mRegisterResultDto;

    /**
     * One request helper, built with the application context, used for every request in this class
     * and its subclass.
     */
    protected HttpAPI.HttpAPIShortcuts mHttp = new HttpAPI.HttpAPIShortcuts(SameApplication.getAppContext());

    /**
     * Last thumbnail that passed the size check, shown in the avatar view.
     */
    protected Bitmap mUserAvatarBm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_banding_register);
        initAvatar();
        initUI();
        initData();
        // Taken after setup; the commit branch subtracts it from the current time to report how
        // long registration took.
        initTime = System.currentTimeMillis();
    }


    /**
     * 初始化头像
     */
    protected void initAvatar() {
        // The subclass replaces this with a network image view bound to a different id.
        mAvatarRniv = (RoundedCornerImageView) findViewById(R.id.register_photo_riv);
        mAvatarRniv.setOnClickListener(this);
    }

    /**
     * 初始化控件
     */
    protected void initUI() {
        mScrollView = (ScrollView) findViewById(R.id.register_sv);

        mUserNameEt = (EditText) findViewById(R.id.register_name_et);
        mUserNameEt.setOnClickListener(this);
        // Both watchers route to afterEditTextChanged, so a subclass can change edit behaviour by
        // overriding that one method.
        mUserNameEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                afterEditTextChanged(mUserNameEt, s);
            }
        });

        mIdentifyCodeEt = (EditText) findViewById(R.id.register_identify_code_et);
        mIdentifyCodeEt.setOnClickListener(this);
        mIdentifyCodeEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                afterEditTextChanged(mIdentifyCodeEt, s);
            }
        });

        mCommitBtn = (Button) findViewById(R.id.register_commit_btn);
        mCommitBtn.setOnClickListener(this);
        mRegActionBtn = (Button)findViewById(R.id.register_action_btn);
        // The voice-code button starts unclickable and has no click listener;
        // updateRegisterActionButton(-1) adds both when the timer finishes.
        mRegActionBtn.setClickable(false);

        mAgreementTv = (TextView)findViewById(R.id.register_agreement_tv);
        String txt = mAgreementTv.getText().toString();

        SpannableStringBuilder ssb = new SpannableStringBuilder(txt);
        // The span covers characters 4 to 7 of the agreement text (end index 8 is exclusive), so
        // the layout text must be at least 13 characters long or substring throws.
        ssb.setSpan(new StringUtils.URLSpanWithUnderLine(txt.substring(4, 8), new StringUtils.URLSpanWithUnderLine.HandleClickListener() {
            @Override
            public void onClick(View v, String clickString) {
                // Both spans open the same page.
                Intent i = new Intent(RegisterAfterBandingActivity.this, WebViewActivity.class);
                i.putExtra("url", COPYRIGHT_URL);
                startActivity(i);
            }
        }),4, 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // The second link covers characters 9 to 12 of the same text.
        ssb.setSpan(new StringUtils.URLSpanWithUnderLine(txt.substring(9, 13), new StringUtils.URLSpanWithUnderLine.HandleClickListener() {
            @Override
            public void onClick(View v, String clickString) {
                Intent i = new Intent(RegisterAfterBandingActivity.this, WebViewActivity.class);
                i.putExtra("url", COPYRIGHT_URL);
                startActivity(i);
            }
        }), 9, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mAgreementTv.setText(ssb);
        // Without a LinkMovementMethod, taps on the URL spans would not reach their click
        // handlers.
        mAgreementTv.setMovementMethod(new LinkMovementMethod());
    }


    /**
     * 设置初始化数据
     */
    protected void initData() {
        // The caller must put "phone", "zone" and "password" extras; they feed the sent-code
        // label, the voice-code request and the create request.
        mPhoneNumber = getIntent().getStringExtra("phone");
        mZoneCode = getIntent().getStringExtra("zone");
        mPassword = getIntent().getStringExtra("password");
        // 显示验证码已发送的提示
        TextView tvIdentifySend = (TextView) findViewById(R.id.regist_identify_send_tv);
        // The format string receives the zone code first, then the phone number.
        tvIdentifySend.setText(String.format(getString(R.string.tv_identify_already_send), mZoneCode, mPhoneNumber));
        mTimer = new CountDownTimer(TIME_COUNT_DOWN, TIME_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // onTick can fire after the activity has started; this guard skips updates if the
                // button is unbound.
                if (mRegActionBtn != null) {
                    updateRegisterActionButton(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                // -1 is the signal that switches the button to its clickable voice-code state.
                updateRegisterActionButton(-1);
            }
        };
        // Shows the full 30 seconds at once instead of waiting for the first tick.
        updateRegisterActionButton(TIME_COUNT_DOWN);
        mTimer.start();
    }

    @Override
    public void onClick(View v) {
        // Reports the click to the tracking library before it is handled.
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.register_photo_riv:
            // Both avatar ids are handled here so the subclass's network image view can reuse this
            // branch.
            case R.id.register_photo_rniv:
                // Asks for a thumbnail without cropping outside the image; the result arrives in
                // onRequestedCameraOrGalleryImage.
                Abstract.ImageRequestOptions options = new Abstract.ImageRequestOptions();
                options.needThumbnail = true;
                options.allowCropToOutsideImage = false;
                requestCameraOrGalleryImage(options);
                break;

            // afterEditTextChanged makes an emptied field non-focusable, so a tap is needed to
            // regain focus and open the keyboard.
            case R.id.register_name_et:
            case R.id.register_identify_code_et:
                if (v instanceof EditText) {
                    setEditTextInputMode((EditText) v);
                }
                break;

            case R.id.register_commit_btn:
                // Checks run in order: code, name, password, then password length; the first
                // failure shows its toast and returns.
                String username = mUserNameEt.getText().toString().trim();
                String password = mPassword;
                String code = mIdentifyCodeEt.getText().toString().trim();

                // check whether the params are legal
                if(TextUtils.isEmpty(code)) {
                    Toast.makeText(this, R.string.toast_identify_code_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(username)) {
                    Toast.makeText(this, R.string.toast_user_name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(TextUtils.isEmpty(password)) {
                    Toast.makeText(this, R.string.toast_user_password_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                if(password.length()<RegistBottomFragment.PASSWORD_MIN_LENGTH){
                    Toast.makeText(this, R.string.toast_password_not_enough, Toast.LENGTH_SHORT).show();
                    return;
                }

                //duration for register by identify code
                Map<String, String> params = new HashMap<>();
                // Milliseconds since onCreate, sent as a string; a user who commits 45 seconds
                // after opening sends "45000".
                params.put("key_duration_register_with_code", "" + (System.currentTimeMillis() - initTime));
                MobclickAgent.onEvent(this, "event_do_regsiter_with_identify_code", params);

                doRegisterAction();
                break;

            case R.id.register_action_btn:
                /**
                 * 用户自主选择接收语音验证码
                 */
                final Map<String, String> paramsMap = new HashMap<String, String>();
                // The mobile value joins zone and number with a hyphen, for example zone "1" and
                // number "5550100" give "1-5550100".
                paramsMap.put("mobile", mZoneCode + "-" + mPhoneNumber);
                mHttp.postEmptyDTOTransparent("/mobile/get/voice/auth/code", paramsMap, new HttpAPI.Listener<BaseDto>() {
                    @Override
                    public void onSuccess(BaseDto result, String message) {
                        super.onSuccess(result, message);
                        // The default success toast appears only when the server sent no message
                        // of its own.
                        if (StringUtils.isEmpty(message)) {
                            ToastUtil.showToast(RegisterAfterBandingActivity.this.getActivity(), R.string.toast_request_audio_success, Toast.LENGTH_SHORT);
                        }
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        getBaseRightTextView().setVisibility(View.GONE);
        TextView tv = getBaseTitleTextView();
        tv.setVisibility(View.VISIBLE);
        tv.setText(getString(R.string.regist));
    }

    @Override
    public void onRequestedCameraOrGalleryImage(String fullImagePath,
                                                String cropInfo, Bitmap fullBm, Bitmap thumbnailBitmap,
                                                Abstract.ImageRequestOptions options) {
        // Thumbnails smaller than 240 pixels on either side are rejected; a 300x200 image fails
        // because its height is 200.
        if (thumbnailBitmap.getWidth() >= 240 && thumbnailBitmap.getHeight() >= 240) {
            mUserAvatarBm = thumbnailBitmap;
            // The preview appears at once, before the upload finishes.
            mAvatarRniv.setImageBitmap(mUserAvatarBm);
            ToastUtil.showToast(this, getString(R.string.toast_start_upload_avatar), Toast.LENGTH_SHORT);
            mHttp.uploadPhoto(thumbnailBitmap, new HttpAPI.Listener<UploadResultDto>() {
                @Override
                public void onSuccess(UploadResultDto result, String message) {
                    super.onSuccess(result, message);
                    mSrc = result.key;
                }

                @Override
                public void onFail(int status, String error) {
                    // If the server gives no error text, the message falls back to the
                    // upload-failed string plus the status, for example status 500 gives "…
                    // (500)".
                    super.onFail(status,
                            StringUtils.isEmpty(error) ?
                                    RegisterAfterBandingActivity.this.getString(R.string.upload_pic_failed) + " (" + status + ")" :
                                    error);
                }

                @Override
                public void onDone() {
                    super.onDone();
                    // Marks the avatar step done and re-runs the button check, which may now
                    // enable commit.
                    mIsUploadAvatar = true;
                    updateCommitBtn();
                }
            });
        } else {
            Toast.makeText(this, R.string.toast_avatar_too_small, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 注册
     */
    protected void doRegisterAction() {
        Map<String, String> params = new HashMap<String, String>();
        String name = mUserNameEt.getText().toString().trim();
        params.put("username", name);
        params.put("password", mPassword);
        params.put("device", Build.MODEL);
        params.put("mobile", mZoneCode + "-" + mPhoneNumber);
        params.put("code", mIdentifyCodeEt.getText().toString().trim());
        params.put("push_token", VersionUtils.getPushToken());
        // This is an empty string when no avatar upload succeeded.
        params.put("src", mSrc);
        // The blocking variant is used for account creation, unlike the voice-code request.
        mHttp.postDTOBlocking("/user/create", params, RegisterResultDto.class,
                new HttpAPI.Listener<RegisterResultDto>() {
                    @Override
                    public void onSuccess(RegisterResultDto result, String message) {
                        mRegisterResultDto = result;
                        // A response is accepted only if it carries a user; anything else shows
                        // the data-error toast and leaves the screen open.
                        if (mRegisterResultDto != null && mRegisterResultDto.user != null) {
                            MobclickAgent.onEvent(RegisterAfterBandingActivity.this, "event_phone_register_success");
                            // Logs in with the new user's token so the home screen starts
                            // authenticated.
                            SameApplication.sameApp.doLogin(mRegisterResultDto.user.token, mRegisterResultDto.user);
                            SameAnalyticHelper.sendEvent(true, "app", "注册");
                            Toast.makeText(RegisterAfterBandingActivity.this, R.string.toast_register_success, Toast.LENGTH_SHORT).show();
                            LocalUserInfoUtils luiu = LocalUserInfoUtils.getSharedInstance();
                            luiu.setProfileEmpty(true);
                            Intent intent = new Intent(RegisterAfterBandingActivity.this, NewHomepageActivity.class);
                            intent.putExtra("is_from_register", true);
                            // NEW_TASK together with CLEAR_TASK removes the registration screens
                            // from the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            // Clears two channel flags for the new account; commit writes them
                            // synchronously before finish.
                            SharedPreferences.Editor prefs = PreferencesUtils.getPrefs(RegisterAfterBandingActivity.this).edit();
                            prefs.remove("key_my_create_channel_added");
                            prefs.remove("key_my_create_channel_toped");
                            prefs.commit();
                            finish();
                        } else {
                            Toast.makeText(RegisterAfterBandingActivity.this, R.string.reg_data_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFail(int status, String error) {
                        super.onFail(status, error);
                    }
                });
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_go_back);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching the button after the activity is
        // gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 改变注册按钮的状态
     */
    protected void updateCommitBtn() {
        // Returns early if the commit button is not yet bound.
        if (mCommitBtn == null) return;
        String username = mUserNameEt.getText().toString().trim();
        String password = mPassword;
        String code = mIdentifyCodeEt.getText().toString().trim();
        boolean res = true;
        if (StringUtils.isEmpty(code) || StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
            res = false;
        }
        // Complete fields alone are not enough; an avatar upload must also have finished.
        mCommitBtn.setEnabled(res && mIsUploadAvatar);
        // This prompt can repeat on every text change, because each edit calls this method.
        if (res && !mIsUploadAvatar) {
            ToastUtil.showToast(this, "请选择头像，让更多的samer记住你", Toast.LENGTH_SHORT);
        }
    }

    /**
     * 更新语音验证按钮
     */
    protected void updateRegisterActionButton(long millisUntilFinished){
        // Only onFinish passes a negative value; every tick takes the else branch.
        if (millisUntilFinished < 0) {
            mRegActionBtn.setClickable(true);
            mRegActionBtn.setText(R.string.audio_identify);
            mRegActionBtn.setBackgroundResource(R.color.white);
            mRegActionBtn.setTextColor(getResources().getColor(R.color.text_blue));
            mRegActionBtn.setOnClickListener(this);
        } else {
            // Integer division drops the remainder, so 29500 ms shows as 29 seconds.
            mRegActionBtn.setText(String.format(getString(R.string.btn_register_use_audio), (millisUntilFinished / 1000)));
        }
    }


    protected void afterEditTextChanged(EditText view, Editable editable) {
        updateCommitBtn();
        if (view != null) {
            // Non-empty text is centred; an emptied field is top-aligned and loses focusability
            // until it is tapped again.
            if (editable.length() > 0) {
                view.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            } else {
                view.setGravity(Gravity.TOP);
                view.setFocusable(false);
            }
            // Each underline is visible only while its field has text.
            switch (view.getId()) {
                case R.id.register_identify_code_et:
                    findViewById(R.id.register_line1).setVisibility(TextUtils.isEmpty(editable) ? View.INVISIBLE : View.VISIBLE);
                    break;
                case R.id.register_name_et:
                    findViewById(R.id.register_line2).setVisibility(TextUtils.isEmpty(editable) ? View.INVISIBLE : View.VISIBLE);
                    break;
                default:
                    // no-op
                    break;
            }
        }
    }

    /**
     * 设置edittext是否在输入的状态
     * @param editText 对应的EditText
     */
    private void setEditTextInputMode(EditText editText) {
        // Enables touch focus before requesting it, then shows the cursor and the soft keyboard.
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setCursorVisible(true);
        InputMethodUtils.showInputMethod(this, editText);
    }
}
