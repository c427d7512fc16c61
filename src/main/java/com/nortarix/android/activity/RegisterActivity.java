/*
 * Email registration screen. The commit button validates the name as an email and checks the
 * password length. If an avatar thumbnail was picked, it is uploaded first and its returned key
 * becomes the "src" parameter. doRegisterAction then posts to /user/create, and on a usable result
 * logs the user in through the application, opens the home screen as a fresh task, clears two
 * channel preferences and finishes. A one-shot flag shared by both input fields makes the first
 * touch scroll the form to the bottom. Agreement links, a login shortcut and an optional
 * phone-registration link are also wired up in initUI.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.RegisterResultDto;
import com.nortarix.android.bean.UploadResultDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.SameAnalyticHelper;
import com.nortarix.android.utils.ServerConfigUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.VersionUtils;
import com.nortarix.android.widget.imageview.RoundedCornerImageView;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity {

    private final static String TAG = RegisterActivity.class.getSimpleName();


    /**
     * Both clickable spans in the agreement text open this page in WebViewActivity.
     */
    public static final String COPYRIGHT_URL = "http://app.example/rules.html";

    /**
     * The HTTP helper is built with the application context rather than this activity.
     */
    private HttpAPI.HttpAPIShortcuts mHttp = new HttpAPI.HttpAPIShortcuts(SameApplication.getAppContext());

    /**
     * Set from the registration response and read only inside that same success callback.
     */
    private RegisterResultDto mRegisterResultDto;

    private ScrollView mScrollView;
    private EditText mUserNameEt;
    private EditText mUserPswEt;
    private RoundedCornerImageView mAvatarNiv;
    private Button mCommitBtn;
    private TextView mRightTv;
    private TextView mTitleTv;
    private TextView mLeftTv;
    /**
     * Set only when a picked thumbnail passes the 240-pixel check; null means registration goes
     * ahead without an avatar and with an empty "src".
     */
    private Bitmap mAlreadyChooseAvatar=null;
    private TextView mCopyrightTv;
    private TextView mPhoneRegTv;
    /**
     * Upload key sent as "src"; it must be assigned before doRegisterAction runs, because that
     * method reads this field rather than taking a parameter.
     */
    private String mSrc;
    private String PIC_SAVE_PATH;

    /**
     * One-shot flag shared by both input fields: the first touch clears it and schedules a scroll,
     * and only onBackPressed sets it again.
     */
    private boolean isNeedSrollDown=true;
    /**
     * The activity is constructed on the main thread, so this Handler's delayed runnables run on
     * the UI thread, where touching views is allowed.
     */
    private Handler mHandler=new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flag is reset only when neither field has the input method active, so the next touch
        // on a field scrolls the form again.
        if(!InputMethodUtils.isMethodActive(this,mUserNameEt)&&!InputMethodUtils.isMethodActive(this,mUserPswEt)){
            isNeedSrollDown=true;
        }

    }
    @Override
    protected String getBaseTitle() {
        return getString(R.string.regist);
    }

    private void initUI() {
        mScrollView=(ScrollView)findViewById(R.id.register_sv);
        mAvatarNiv = (RoundedCornerImageView) findViewById(R.id.register_photo_niv);
        // The picked image comes back asynchronously through onRequestedCameraOrGalleryImage, and
        // a thumbnail is requested because that callback checks and keeps only the thumbnail.
        mAvatarNiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Abstract.ImageRequestOptions options = new Abstract.ImageRequestOptions();
                options.needThumbnail = true;
                options.allowCropToOutsideImage = false;
                requestCameraOrGalleryImage(options);
            }
        });

        mUserNameEt = (EditText) findViewById(R.id.register_name_et);
        mUserNameEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the EditText still handle the touch itself (focus, cursor).
                // The scroll runs 500 ms later and then refocuses this field, since fullScroll can
                // move focus to another view.
                if(isNeedSrollDown){
                    isNeedSrollDown=false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(View.FOCUS_DOWN);
                            mUserNameEt.requestFocus();
                        }
                    },500);
                }
                return false;
            }
        });

        mUserPswEt = (EditText) findViewById(R.id.register_password_et);
        mUserPswEt.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Uses the same flag as the name field, so whichever field is touched first
                // triggers the single scroll.
                if(isNeedSrollDown){
                    isNeedSrollDown=false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mScrollView.fullScroll(View.FOCUS_DOWN);
                            mUserPswEt.requestFocus();
                        }
                    },500);
                }
                return false;
            }
        });
        mCommitBtn = (Button) findViewById(R.id.register_commit_btn);
        mCommitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name = mUserNameEt.getText().toString().trim();
                final String password = mUserPswEt.getText().toString().trim();
               // Order of checks: empty name, name not an email, empty password, password shorter
               // than the shared minimum. The first failure shows a toast and stops.
               if (TextUtils.isEmpty(name)) {
                    Toast.makeText(RegisterActivity.this, R.string.toast_user_name_empty, Toast.LENGTH_SHORT).show();
                } else if (!StringUtils.isEmail(name)) {
                    Toast.makeText(RegisterActivity.this, R.string.toast_user_name_legal_format, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(password)) {
                    Toast.makeText(RegisterActivity.this, R.string.toast_user_password_empty, Toast.LENGTH_SHORT).show();
                } else if (password.length() < RegistBottomFragment.PASSWORD_MIN_LENGTH) {
                    Toast.makeText(RegisterActivity.this, R.string.toast_password_not_enough, Toast.LENGTH_SHORT).show();
                }  else {
                    // With an avatar, registration waits for the upload and uses result.key as
                    // "src". Only onSuccess is overridden here, so doRegisterAction is reached
                    // from this branch only after a successful upload.
                    if (mAlreadyChooseAvatar != null) {
                        mHttp.uploadPhoto(mAlreadyChooseAvatar, new HttpAPI.Listener<UploadResultDto>() {
                            @Override
                            public void onSuccess(UploadResultDto result, String message) {
                                super.onSuccess(result, message);
                                mSrc = result.key;
                                doRegisterAction();
                            }
                        });

                    } else {
                        mSrc = "";
                        doRegisterAction();
                    }
                }
            }

        });

        // The right title text opens LoginNewActivity without finishing this screen.
        mRightTv = getBaseRightTextView();
        mRightTv.setVisibility(View.VISIBLE);
        mRightTv.setText(R.string.login);
        mRightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(RegisterActivity.this, LoginNewActivity.class);
                startActivity(i);
            }
        });

        mCopyrightTv=(TextView)findViewById(R.id.register_agreement_tv);
        String txt= mCopyrightTv.getText().toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(txt);
        // Spans use fixed character positions of the layout text: 17 to 20 here and 22 to 25 below
        // (end exclusive). The text must be at least 26 characters long, or substring throws
        // StringIndexOutOfBoundsException.
        ssb.setSpan(new StringUtils.URLSpanWithUnderLine(txt.substring(17, 21), new StringUtils.URLSpanWithUnderLine.HandleClickListener() {
            @Override
            public void onClick(View v, String url) {
                Intent urlIntent = new Intent(RegisterActivity.this, WebViewActivity.class);
                urlIntent.putExtra("url", COPYRIGHT_URL);
                startActivity(urlIntent);
            }
        }), 17, 21, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        ssb.setSpan(new StringUtils.URLSpanWithUnderLine(txt.substring(22,26), new StringUtils.URLSpanWithUnderLine.HandleClickListener() {
            @Override
            public void onClick(View v, String url) {
                Intent urlIntent = new Intent(RegisterActivity.this, WebViewActivity.class);
                urlIntent.putExtra("url", COPYRIGHT_URL);
                startActivity(urlIntent);
            }
        }), 22, 26, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        mCopyrightTv.setText(ssb);
        // A LinkMovementMethod is needed for the clickable spans to receive taps.
        mCopyrightTv.setMovementMethod(new LinkMovementMethod());

        mPhoneRegTv = (TextView) findViewById(R.id.use_phone_register_tv);
        mPhoneRegTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mPhoneRegTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerConfigUtils.gotoRegsiter(RegisterActivity.this, "mobile");
            }
        });
        // The phone-registration link is shown only when the server configuration supports the
        // "mobile" mode.
        if (ServerConfigUtils.supportRegisterMode("mobile")) {
            mPhoneRegTv.setVisibility(View.VISIBLE);
        } else {
            mPhoneRegTv.setVisibility(View.GONE);
        }
    }
    @Override
    public void onRequestedCameraOrGalleryImage(String fullImagePath, String cropInfo, Bitmap fullBitmap, Bitmap thumbnailBitmap, Abstract.ImageRequestOptions options) {
        // A thumbnail narrower or shorter than 240 px is rejected with a toast and any earlier
        // avatar stays in place; for example, 300x200 is rejected because its height is under 240.
        if(thumbnailBitmap.getWidth() < 240 || thumbnailBitmap.getHeight() < 240) {
            Toast.makeText(this, R.string.toast_avatar_too_small, Toast.LENGTH_SHORT).show();
        }
        else{
            mAvatarNiv.setImageBitmap(thumbnailBitmap);
            mAlreadyChooseAvatar=thumbnailBitmap;
        }
    }

    /**
     * Email and password are read and trimmed again from the fields, which gives the same values
     * the click handler validated as long as the text is unchanged.
     */
    private void doRegisterAction() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", mUserNameEt.getText().toString().trim());
        params.put("password", mUserPswEt.getText().toString().trim());
        params.put("device", Build.MODEL);
        params.put("push_token", VersionUtils.getPushToken());
        params.put("src", mSrc);

        mHttp.postDTOBlocking("/user/create", params, RegisterResultDto.class, new HttpAPI.Listener<RegisterResultDto>(){
            @Override
            public void onSuccess(RegisterResultDto result, String message) {
                mRegisterResultDto=result;
                if(message!=null){
                    LogUtils.i(TAG, "注册成功： " + message);
                }
                // Success requires both a result and its user. Otherwise a data-error toast is
                // shown and the user stays on this screen.
                if (mRegisterResultDto != null && mRegisterResultDto.user != null) {
                    // The user is logged in with the returned token, the profile is marked empty,
                    // and home opens with "is_from_register" set. NEW_TASK together with
                    // CLEAR_TASK removes this screen and every earlier one from the back stack.
                    SameApplication.sameApp.doLogin(mRegisterResultDto.user.token, mRegisterResultDto.user);
                    SameAnalyticHelper.sendEvent(true,"app","注册");
                    LocalUserInfoUtils.getSharedInstance().setProfileEmpty(true);
                    Toast.makeText(RegisterActivity.this, R.string.toast_register_success, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(RegisterActivity.this, NewHomepageActivity.class);
                    intent.putExtra("is_from_register",true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // The two channel keys are removed after home is started, and commit writes
                    // them synchronously before finish.
                    SharedPreferences.Editor editor = PreferencesUtils.getPrefs(RegisterActivity.this).edit();
                    editor.remove("key_my_create_channel_added");
                    editor.remove("key_my_create_channel_toped");
                    editor.commit();
                    finish();
                }else{
                    Toast.makeText(RegisterActivity.this, R.string.reg_data_error, Toast.LENGTH_SHORT).show();
                }

            }
            @Override
            public void onFail(int status, String message) {
                // The message is logged when present, otherwise the status; the default failure
                // handling then runs in the parent listener.
                if(message!=null){
                    LogUtils.i(TAG,"注册失败： " +message );
                }else{
                    LogUtils.i(TAG, "注册失败：" + status);
                }
                super.onFail(status, message);
            }

        });
    }


}
