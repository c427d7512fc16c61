/*
 * Adapts the registration screen for an account that comes from a WeChat login. It keeps the
 * parent's layout and onCreate order but hides the name field and the voice-code button, and uses
 * the code field as the editable username. initData prefills that field and the avatar from
 * locally stored WeChat data, finishes the screen if none is stored, and never starts the parent's
 * countdown timer. Committing goes straight to the home screen when the name is unchanged and
 * otherwise saves the new name first. Picking an avatar uploads it and then sets it on the account
 * with a second request.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.UploadResultDto;
import com.nortarix.android.bean.WechatUserDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

public class RegisterAfterBandingWXActivity extends RegisterAfterBandingActivity {
    /**
     * Name the server holds as far as this screen knows; doRegisterAction compares against it to
     * skip a needless request.
     */
    private String mName;

    /**
     * Passes no extras, because this class's initData reads only locally stored user data.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RegisterAfterBandingWXActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void initActionBar() {
        super.initActionBar();
        TextView tv = getBaseTitleTextView();
        tv.setVisibility(View.VISIBLE);
        tv.setText(getString(R.string.title_wechat_login));
    }

    @Override
    protected void initAvatar() {
        // Hides the parent's avatar view and uses the network image view, whose id the parent's
        // onClick also handles.
        findViewById(R.id.register_photo_riv).setVisibility(View.GONE);
        mAvatarRniv = (RoundedCornerNetworkImageView) findViewById(R.id.register_photo_rniv);
        mAvatarRniv.setVisibility(View.VISIBLE);
        mAvatarRniv.setOnClickListener(this);
    }

    @Override
    protected void initUI() {
        // The parent binds the views first; this class then hides the fields and buttons it does
        // not use.
        super.initUI();
        // The name field is hidden; the identify-code field holds the username from here on.
        mUserNameEt.setVisibility(View.INVISIBLE);
        mIdentifyCodeEt.setHint(R.string.tv_click_register_user_name);
        findViewById(R.id.register_edit_pen_iv).setVisibility(View.VISIBLE);
        findViewById(R.id.register_action_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.register_wechat_and_same).setVisibility(View.VISIBLE);
        findViewById(R.id.register_edit_pen_iv).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData() {
        // finish only schedules the close, so onCreate continues after this method returns.
        WechatUserDto wech = LocalUserInfoUtils.getSharedInstance().getWechat();
        if (wech == null) {
            finish();
        } else {
            // A stored username takes precedence over the WeChat nickname; with neither, the field
            // stays empty and commit stays disabled.
            String username = LocalUserInfoUtils.getSharedInstance().getUsername();
            if (StringUtils.isNotEmpty(username)) {
                mName = username;
                ((EditText) findViewById(R.id.register_identify_code_et)).setText(mName);
                updateCommitBtn();
            } else if (StringUtils.isNotEmpty(wech.getNickname())) {
                mName = wech.getNickname();
                ((EditText) findViewById(R.id.register_identify_code_et)).setText(mName);
                updateCommitBtn();
            }

            // Requests the remote avatar at AVATAR_WIDTH dp, converted to pixels, for both width
            // and height.
            if (StringUtils.isNotEmpty(wech.getAvatar())) {
                ((RoundedCornerNetworkImageView) mAvatarRniv).setImageUrl(
                        ImageUtils.formateImageUrl(wech.getAvatar(),
                                DisplayUtils.dip2px(this, AVATAR_WIDTH),
                                DisplayUtils.dip2px(this, AVATAR_WIDTH)),
                        VolleyTool.getInstance(this).getmImageLoader());

            }
        }

    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Only three ids are handled; the commit button skips the parent's validation and
        // analytics, and any other click is ignored.
        switch (v.getId()) {
            case R.id.register_identify_code_et: {
                super.onClick(v);
                // Hides the pen hint once the user taps in to edit the name.
                findViewById(R.id.register_edit_pen_iv).setVisibility(View.GONE);
                break;
            }
            case R.id.register_commit_btn: {
                doRegisterAction();
                break;
            }
            case R.id.register_photo_rniv: {
                super.onClick(v);
                break;
            }
            default: {

            }
        }
    }

    @Override
    public void onRequestedCameraOrGalleryImage(String fullImagePath,
                                                String cropInfo,
                                                Bitmap fullBm,
                                                Bitmap thumbnailBitmap,
                                                Abstract.ImageRequestOptions options) {
        // Uses the same 240-pixel minimum as the parent, but the upload here also sets the account
        // avatar.
        if (thumbnailBitmap.getWidth() >= 240 && thumbnailBitmap.getHeight() >= 240) {
            mUserAvatarBm = thumbnailBitmap;
            mAvatarRniv.setImageBitmap(mUserAvatarBm);
            ToastUtil.showToast(this, getString(R.string.toast_start_upload_avatar), Toast.LENGTH_SHORT);
            mHttp.uploadPhoto(thumbnailBitmap, new HttpAPI.Listener<UploadResultDto>() {
                @Override
                public void onSuccess(final UploadResultDto result, String message) {
                    super.onSuccess(result, message);
                    mSrc = result.key;

                    // A second request attaches the uploaded key to the account, since this
                    // account already exists.
                    mHttp.postEmptyDTOBlocking("/user/set_avatar",
                            mHttp.map("src", result.key),
                            new HttpAPI.Listener<BaseDto>() {
                                @Override
                                public void onSuccess(BaseDto result, String message) {
                                    if (StringUtils.isEmpty(message)) {
                                        message = RegisterAfterBandingWXActivity.this.getString(R.string.toast_change_avatar_success);
                                    }
                                    // Stores the new avatar locally only after the server accepts
                                    // it.
                                    LocalUserInfoUtils.getSharedInstance().setUserAvatar(mSrc);
                                    super.onSuccess(result, message);

                                }

                                @Override
                                public void onFail(int status, String error) {
                                    // Clears the key so the screen does not keep an avatar the
                                    // server rejected.
                                    mSrc = "";
                                    super.onFail(status,
                                            StringUtils.isEmpty(error) ?
                                                    "设置头像失败" + " (" + status + ")" :
                                                    error);
                                }
                            });
                }

                @Override
                public void onFail(int status, String error) {
                    super.onFail(status,
                            StringUtils.isEmpty(error) ?
                                    RegisterAfterBandingWXActivity.this.getString(R.string.upload_pic_failed) + " (" + status + ")" :
                                    error);
                }
            });
        } else {
            Toast.makeText(this, R.string.toast_avatar_too_small, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void doRegisterAction() {
        // An empty name shows a toast and stops here.
        if (TextUtils.isEmpty(mIdentifyCodeEt.getEditableText().toString())) {
            Toast.makeText(this, R.string.toast_new_name_empty, Toast.LENGTH_SHORT).show();
            return;
        } else if (mIdentifyCodeEt.getEditableText().toString().equals(mName)) {
            // An unchanged name needs no request and goes straight to the home screen.
            NewHomepageActivity.start(this);
        } else {
            // mName takes the new text once the server confirms it.
            final String newName = mIdentifyCodeEt.getEditableText().toString();
            mHttp.postEmptyDTOBlocking("/user/set_username",
                    mHttp.map("username", newName), new HttpAPI.Listener<BaseDto>() {
                        @Override
                        public void onSuccess(BaseDto result, String message) {
                            if (StringUtils.isEmpty(message)) {
                                message = RegisterAfterBandingWXActivity.this.getString(R.string.toast_change_name_success);
                            }
                            // The name and the local copy are updated only after the server
                            // confirms the change.
                            mName = newName;
                            LocalUserInfoUtils.getSharedInstance().setUserName(mName);
                            NewHomepageActivity.start(RegisterAfterBandingWXActivity.this);
                            super.onSuccess(result, message);

                        }
                    });
        }
    }


    @Override
    protected void updateCommitBtn() {
        if (mCommitBtn != null) {
            // Only a non-empty name is needed here; unlike the parent, no avatar upload is
            // required.
            if (TextUtils.isEmpty(mIdentifyCodeEt.getEditableText().toString())) {
                mCommitBtn.setEnabled(false);
            } else {
                mCommitBtn.setEnabled(true);
            }

        }
    }

    @Override
    protected void afterEditTextChanged(EditText view, Editable editable) {
        // Unlike the parent, this leaves gravity and focusability alone and only toggles the name
        // field's underline.
        updateCommitBtn();
        if (view != null) {
            switch (view.getId()) {
                case R.id.register_identify_code_et:
                    findViewById(R.id.register_line1).setVisibility(TextUtils.isEmpty(editable) ? View.INVISIBLE : View.VISIBLE);
                    break;
                default:
                    // no-op
                    break;
            }
        }
    }

}
