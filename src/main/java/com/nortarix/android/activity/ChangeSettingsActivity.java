/*
 * Shows and edits the signed-in user's account settings: avatar, display name, password, phone
 * binding and WeChat binding. The profile request held in a field is sent on create and on every
 * resume. When it succeeds, it stores the returned user in LocalUserInfoUtils and redraws the
 * screen from that shared record, which profile events also read. Name changes go through an
 * inline dialog whose Send and Cancel buttons route back into the same onClick. Avatar changes go
 * through the camera-or-gallery picker, then an upload followed by a set_avatar post, and each
 * successful change sets a flag that finish hands back to the caller.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ProfileUserInfoDto;
import com.nortarix.android.bean.UploadResultDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ProfileEvent;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import de.greenrobot.event.EventBus;

/**
 * Acts as the one click listener for both the screen rows and the buttons inside the rename
 * dialog, dispatching by view id.
 */
public class ChangeSettingsActivity extends BaseActivity implements View.OnClickListener {

    private RoundedCornerNetworkImageView mUserAvatarRniv;
    /**
     * Avatar display size in dp, converted to pixels for both width and height when building the
     * avatar image URL.
     */
    public static final int AVATAR_IMAGEVIEW_WIDTH = 120;

    private TextView mModifyNameTv;
    private TextView mModifyPasswordTv;
    private TextView mModifyPhoneTv;
    private TextView mUserNameTv;
    private TextView mCurrentPhoneStatusTv;
    private TextView mCurrentWeChatStatusTv;

    /**
     * Last accepted thumbnail, kept after it is shown locally while the upload runs.
     */
    private Bitmap mUserAvatarBm;

    /**
     * Content view of the rename dialog most recently opened; btn_send and btn_cancel look up the
     * title and input views through it.
     */
    private View mDlgContentView;
    private Dialog mModifyDlg;

    /**用户的初始姓名**/
    private String mUserName;

    /**
     * Built during field initialization, so mHttp from the base class and a stored user id must
     * already exist when the activity is constructed; the URL is fixed at that moment and every
     * later request reuses it.
     */
    private HttpAPI.Protocol<ProfileUserInfoDto> mUserInfoProtocol = mHttp.createGetDTOProtocol(
            String.format("/user/%s/profile", LocalUserInfoUtils.getUserInfo().getUserId()),
            ProfileUserInfoDto.class,
            new HttpAPI.Listener<ProfileUserInfoDto>() {
                @Override
                public void onSuccess(ProfileUserInfoDto result, String message) {
                    super.onSuccess(result, message);
                    // Only a non-null user replaces the cached one; otherwise the screen keeps its
                    // current values.
                    if (result.getUser() != null) {
                        LocalUserInfoUtils.getSharedInstance().setUser(result.getUser());
                        updateUserInfoUI(LocalUserInfoUtils.getUserInfo());
                    }
                }
            }
    );

    /**
     * Set only after a name or avatar change succeeds on the server; reported to the caller in
     * finish.
     */
    private boolean mSettingChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_settings);
        // Registered here and unregistered in onDestroy, so ProfileEvent delivery spans the
        // activity's lifetime.
        EventBus.getDefault().register(this);
        // The launching intent must carry extras, since getExtras() is dereferenced directly; a
        // missing user_name key leaves the name null.
        mUserName = getIntent().getExtras().getString("user_name");
        initUI();
        initProtocol();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Draws from the cached profile at once, then asks the server again; on first launch
        // onCreate has already sent one request, so this sends a second.
        updateUserInfoUI(LocalUserInfoUtils.getUserInfo());
        initProtocol();
    }

    /**
     * Switches the phone row label between bind and modify by whether a mobile number is cached,
     * and shows the password row container only when a password is set.
     */
    void refreshModifyPhoneTv() {
        String phone = LocalUserInfoUtils.getSharedInstance().getUserMobile();

        if (StringUtils.isEmpty(phone)){
            mModifyPhoneTv.setText(R.string.tv_bind_phone);
        } else {
            mModifyPhoneTv.setText(R.string.tv_modify_phone);
        }

        if (LocalUserInfoUtils.getSharedInstance().isPasswordSet()) {
            findViewById(R.id.modify_password_ll).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.modify_password_ll).setVisibility(View.GONE);
        }
    }

    private void initUI() {
        mUserAvatarRniv = (RoundedCornerNetworkImageView) findViewById(R.id.user_avatar_niv);
        mUserAvatarRniv.setOnClickListener(this);
        mModifyNameTv = (TextView) findViewById(R.id.modify_user_name_tv);
        mModifyNameTv.setOnClickListener(this);
        mModifyPasswordTv = (TextView) findViewById(R.id.modify_password_tv);
        mModifyPasswordTv.setOnClickListener(this);
        mModifyPhoneTv = (TextView) findViewById(R.id.modify_phone_tv);
        ((RelativeLayout) findViewById(R.id.modify_phone_row)).setOnClickListener(this);
        refreshModifyPhoneTv();
        mUserNameTv = (TextView)findViewById(R.id.user_name_tv);
        // Shows the name from the intent until the profile request or a profile event replaces it.
        mUserNameTv.setText(mUserName);
        findViewById(R.id.modify_wechat_tv).setOnClickListener(this);

        mCurrentPhoneStatusTv = (TextView)findViewById(R.id.current_phone_tv);
        mCurrentWeChatStatusTv = (TextView)findViewById(R.id.current_wechat_status_tv);

    }
    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_settings);
    }

    private void initProtocol() {
        mUserInfoProtocol.request();
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.user_avatar_niv:
                // A thumbnail is requested because onRequestedCameraOrGalleryImage checks and
                // uploads only the thumbnail.
                Abstract.ImageRequestOptions imageOptions = new Abstract.ImageRequestOptions();
                imageOptions.needThumbnail = true;
                imageOptions.allowCropToOutsideImage = false;
                requestCameraOrGalleryImage(imageOptions);
                break;
            case R.id.modify_user_name_tv:
                // A fresh dialog and content view are inflated on every tap, replacing the
                // references that btn_send and btn_cancel use.
                mDlgContentView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_common, null);
                mModifyDlg = DialogUtils.createCustomDialog(this, mDlgContentView);
                mModifyDlg.setOwnerActivity(this);
                ((TextView) mDlgContentView.findViewById(R.id.dialog_title_tv)).setText(R.string.tv_input_new_name);
                EditText nameEt = (EditText) mDlgContentView.findViewById(R.id.input_et);
                // The current name is only a hint, so the field starts empty and an untouched Send
                // is rejected as empty.
                nameEt.setHint(mUserName);
                Button cancelBtn = (Button) mDlgContentView.findViewById(R.id.btn_cancel);
                cancelBtn.setOnClickListener(this);
                Button commitBtn = (Button) mDlgContentView.findViewById(R.id.btn_send);
                commitBtn.setOnClickListener(this);
                // Shown only while the owner activity is not finishing, so the dialog is not
                // attached to a closing window.
                if(mModifyDlg.getOwnerActivity()!=null && !mModifyDlg.getOwnerActivity().isFinishing())
                    mModifyDlg.show();
                InputMethodUtils.showInputMethod(this, nameEt);
                break;
            case R.id.modify_password_tv:
                startActivity(new Intent(ChangeSettingsActivity.this, ChangePasswordActivity.class));
                break;
            case R.id.modify_phone_tv:
                WebViewActivity.start(ChangeSettingsActivity.this, "https://app.example/login/bind_tel.html", "");
                break;
            case R.id.modify_phone_row:
                WebViewActivity.start(ChangeSettingsActivity.this, "https://app.example/login/bind_tel.html", "");
                break;
            case R.id.modify_wechat_tv:
                startActivity(new Intent(ChangeSettingsActivity.this, BandingWechatActivity.class));
                break;
            case R.id.btn_send:
                if (mModifyDlg != null) {
                    TextView titleTv = (TextView) mDlgContentView.findViewById(R.id.dialog_title_tv);
                    EditText newEt = (EditText) mDlgContentView.findViewById(R.id.input_et);
                    // The dialog's purpose is recognized by its title text; only the rename title
                    // triggers the request, while any other title falls through to just
                    // dismissing.
                    if (getString(R.string.tv_input_new_name).equals(titleTv.getText())) {
                        // Example: tapping Send with an empty field shows the empty-name toast and
                        // breaks before the dismiss below, so the dialog stays open for another
                        // try.
                        if (TextUtils.isEmpty(newEt.getEditableText().toString())) {
                            Toast.makeText(this, R.string.toast_new_name_empty, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // On success the profile is requested again, so the new name arrives
                        // through mUserInfoProtocol and updateUserInfoUI rather than being set
                        // here.
                        mHttp.postEmptyDTOBlocking(
                                "/user/set_username",
                                mHttp.map("username", newEt.getEditableText().toString()),
                                new HttpAPI.Listener<BaseDto>() {
                                    @Override
                                    public void onSuccess(BaseDto result, String message) {
                                        super.onSuccess(result,
                                                (StringUtils.isEmpty(message) ? getString(R.string.toast_change_name_success) : message));
                                        mSettingChanged = true;
                                        mUserInfoProtocol.request();
                                    }
                                });
                        InputMethodUtils.hideInputMethod(this, newEt);
                    }
                    // Dismisses right after posting, without waiting for the server reply.
                    if (mModifyDlg.isShowing()) {
                        Activity ownActivity = mModifyDlg.getOwnerActivity();
                        if(ownActivity != null && !ownActivity.isFinishing())
                            mModifyDlg.dismiss();
                    }
                }
                break;
            case R.id.btn_cancel:
                // Null until the rename dialog has been opened once.
                if (mDlgContentView != null) {
                    InputMethodUtils.hideInputMethod(this, mDlgContentView.findViewById(R.id.input_et));
                }
                if (mModifyDlg != null && mModifyDlg.isShowing()) {
                    Activity ownActivity = mModifyDlg.getOwnerActivity();
                    if(ownActivity != null && !ownActivity.isFinishing())
                          mModifyDlg.dismiss();
                }
                break;
        }
    }

    @Override
    public void onRequestedCameraOrGalleryImage(String fullImagePath, String cropInfo, Bitmap fullBitmap, final Bitmap thumbnailBitmap, Abstract.ImageRequestOptions options) {
        // Example: a 300×200 thumbnail fails the height check and only the too-small toast
        // appears; 240×240 is the smallest accepted size.
        if (thumbnailBitmap.getWidth() >= 240 && thumbnailBitmap.getHeight() >= 240) {
            mUserAvatarBm = thumbnailBitmap;
            // The local bitmap is shown immediately, before the upload finishes.
            mUserAvatarRniv.setImageBitmap(mUserAvatarBm);
            ToastUtil.showToast(this, getString(R.string.toast_start_upload_avatar), Toast.LENGTH_SHORT);

            // upload
            mHttp.uploadPhoto(thumbnailBitmap, new HttpAPI.Listener<UploadResultDto>() {
                @Override
                public void onSuccess(final UploadResultDto result, String message) {
                    super.onSuccess(result, message);
                    // Second step: the upload result's key is sent as src to set_avatar; the
                    // account's avatar changes only once this post succeeds.
                    mHttp.postEmptyDTOBlocking(
                            "/user/set_avatar",
                            mHttp.map("src", result.key),
                            new HttpAPI.Listener<BaseDto>() {
                                @Override
                                public void onSuccess(BaseDto result, String message) {
                                    message = (StringUtils.isEmpty(message) ? getString(R.string.toast_change_avatar_success) : message);

                                    // The broadcast carries the local thumbnail, not a server URL,
                                    // and goes out before the base listener handles the success
                                    // message.
                                    Abstract.broadcastSetAvatarSuccess(ChangeSettingsActivity.this, thumbnailBitmap);
                                    super.onSuccess(result, message);
                                    mSettingChanged = true;
                                }
                            }
                    );
                }

                @Override
                public void onFail(int errorType, String message) {
                    // Example: an empty message with errorType 3 becomes the upload-failed text
                    // followed by " (3)".
                    message = (StringUtils.isEmpty(message) ? getString(R.string.upload_pic_failed) + " (" + errorType + ")" : message);
                    super.onFail(errorType, message);
                }
            });
        } else {
            Toast.makeText(ChangeSettingsActivity.this, R.string.toast_avatar_too_small, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code checked in onActivityResult; a RESULT_OK reply for it refreshes the phone label
     * and password row.
     */
    public static final int REQUEST_CODE_BANDING_PHONE = 11;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_BANDING_PHONE:
                    refreshModifyPhoneTv();
                    break;
            }
        }
    }


    @Override
    public void finish() {
        // The result is always RESULT_OK, including on back navigation; the extra tells the caller
        // whether anything actually changed.
        Intent i = new Intent();
        i.putExtra("is_setting_Changed", mSettingChanged);
        setResult(RESULT_OK, i);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus on the main thread for each posted ProfileEvent; only UPDATE_ALL triggers
     * a redraw from the cache.
     */
    public void onEventMainThread(ProfileEvent event) {
        if (event.mType == ProfileEvent.ProfileEventType.UPDATE_ALL) {
            updateUserInfoUI(LocalUserInfoUtils.getUserInfo());
        }
    }

    /**
     * Null user info leaves all views untouched; otherwise it also refreshes mUserName, which
     * becomes the hint of the next rename dialog.
     */
    private void updateUserInfoUI(LocalUserInfoUtils.UserInfo userInfo) {
        if (userInfo != null) {
            mUserAvatarRniv.setImageUrl(ImageUtils.formateImageUrl(userInfo.getUserAvatar(),
                    DisplayUtils.dip2px(this, AVATAR_IMAGEVIEW_WIDTH), DisplayUtils.dip2px(this, AVATAR_IMAGEVIEW_WIDTH)),
                    VolleyTool.getInstance(this).getmImageLoader());
            mUserName = userInfo.getUserName();
            mUserNameTv.setText(userInfo.getUserName());
            // Toggles only the password text view; refreshModifyPhoneTv at the end separately
            // toggles its enclosing row, reading the shared instance.
            if (userInfo.isPasswordSet()) {
                mModifyPasswordTv.setVisibility(View.VISIBLE);
            } else {
                mModifyPasswordTv.setVisibility(View.GONE);
            }
            if(StringUtils.isEmpty(userInfo.getUserMobile())){
                mCurrentPhoneStatusTv.setText("未绑定");
            }else{
                mCurrentPhoneStatusTv.setText(userInfo.getUserMobile());
            }
            // WeChat status is read from the shared instance rather than from the passed userInfo.
            if(LocalUserInfoUtils.getSharedInstance().getWechat() == null){
                mCurrentWeChatStatusTv.setText("未绑定");
            }else{
                mCurrentWeChatStatusTv.setText("已绑定");
            }

            refreshModifyPhoneTv();
        }
    }
}
