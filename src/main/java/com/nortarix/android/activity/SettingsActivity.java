/*
 * Shows the signed-in user's profile and a list of settings entries, and opens the screens,
 * dialogs and server calls behind them. onCreate builds the views, requests the profile from the
 * server, and registers an EventBus subscriber and an avatar broadcast receiver; onDestroy removes
 * both registrations. Cache and offline-music sizes are measured on worker threads and returned to
 * the UI thread through mHandler as message codes that carry a formatted size string. Clearing the
 * cache runs on another worker that deletes the files in the cache folders and then posts
 * CLEAR_CACHE_SUCCESS. A picked avatar image is uploaded, set as the profile avatar with the
 * returned key, and then passed to Abstract.broadcastSetAvatarSuccess.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ProfileUserInfoDto;
import com.nortarix.android.bean.UploadResultDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.service.socket.ProfileEvent;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * A single onClick serves every clickable row and button, and it dispatches on the view id.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The receiver is registered for this action only. When it arrives, the avatar view shows
     * Abstract.UPDATED_AVATRA_BITMAP if that static has been set.
     */
    public static final String ACTION_SET_AVATAR_SUCCESS = "com.nortarix.android.ACTION_SET_AVATAR_SUCCESS";

    /**
     * Used when starting ChangeSettingsActivity. onActivityResult fetches the profile again only
     * if the returned "is_setting_Changed" extra is true.
     */
    public static final int REQUEST_CODE_CHANGE_SETTINGS = 10;

    /**
     * Shares the value 11 with CACULATE_CACHE_SIZE. Request codes and handler message codes are
     * matched in separate places, so the two values do not collide.
     */
    public static final int REQUEST_CODE_BANDING_PHONE = 11;

    /**
     * Size in dp of the avatar. It is converted to pixels and used for both the width and the
     * height of the requested image URL, so the request is square.
     */
    public static final int AVATAR_IMAGEVIEW_WIDTH = 82;

    private static final String TAG = "SettingsActivity";

    /**
     * Posted once clearing has finished. The handler then resets the shown cache size to "0KB".
     */
    public static final int CLEAR_CACHE_SUCCESS = 0;

    public static final int CLEAR_CACHE_FAILED = 1;

    /**
     * The message obj carries the formatted cache size string, for example "878KB" or "2.44MB".
     */
    public static final int CACULATE_CACHE_SIZE = 11;

    /**
     * The message obj carries the formatted size of the offline music folder.
     */
    public static final int CACULATE_OFFLINE_MUSIC_SIZE = 12;

    private RoundedCornerNetworkImageView mUserAvatarRniv;
    private TextView mUserNameTv;
    private TextView mUserAccountTv;
    private TextView mIAgreeTv;
    private TextView mClearCacheTv;
    private TextView mCacheSizeTv;
    private TextView mAboutSameTv;
    private TextView mExitAccountTv;
    private TextView mMyChannelsTv;
    private TextView mMyProductOrdersTv;
    private TextView mPrivacySettingsTv;
    private TextView mNotifySettingsTv;
    private TextView mOfflineMusicTv;
    private TextView mOfflineMusicSizeTv;
    private TextView mUserPhoneTv;
    private TextView mMyBalanceTv;
    private ImageView mCopyrightIv;
    private RelativeLayout mUserPhoneRl;
    private SharedPreferences mSharedPrefs;

    /**
     * A Handler built without a Looper binds to the looper of the constructing thread. The
     * activity is constructed on the main thread, so worker threads post here and the TextViews
     * are only touched on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CLEAR_CACHE_SUCCESS) {
                mCacheSizeTv.setText("0KB");
            } else if (msg.what == CACULATE_CACHE_SIZE) {
                // A null or empty result is ignored, so the view keeps its earlier text.
                if (msg.obj != null && !TextUtils.isEmpty((String)msg.obj) && mCacheSizeTv != null) {
                    mCacheSizeTv.setText((String) msg.obj);
                }
            } else if (msg.what == CACULATE_OFFLINE_MUSIC_SIZE) {
                if (msg.obj != null && !TextUtils.isEmpty((String)msg.obj) && mOfflineMusicSizeTv != null) {
                    mOfflineMusicSizeTv.setText((String) msg.obj);
                }
            }
        }
    };

    /**
     * Built during field initialization, so the URL holds the user id read when the activity is
     * constructed. LocalUserInfoUtils.getUserInfo() must be non-null at that point, or getUserId()
     * throws a NullPointerException.
     */
    private HttpAPI.Protocol<ProfileUserInfoDto> mUserInfoProtocol = mHttp.createGetDTOProtocol(
            String.format("/user/%s/profile", LocalUserInfoUtils.getUserInfo().getUserId()), ProfileUserInfoDto.class, new HttpAPI.Listener<ProfileUserInfoDto>() {
                @Override
                public void onSuccess(ProfileUserInfoDto result, String message) {
                    super.onSuccess(result, message);
                    // The stored user is replaced only when the response has one. The view then
                    // reads back from LocalUserInfoUtils, so it shows exactly what was stored.
                    if (result.getUser() != null) {
                        LocalUserInfoUtils.getSharedInstance().setUser(result.getUser());
                        updateUserInfoView(LocalUserInfoUtils.getUserInfo());
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Subscribes onEventMainThread to ProfileEvent. It is unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // The views must be found first, because the profile response, the size workers and the
        // receiver all write into them.
        initUI();
        initProtocol();
        initReceiver();
        Abstract.sendTimezone();
    }

    protected BroadcastReceiver mUserAvatarChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ACTION_SET_AVATAR_SUCCESS)) {
                // Without a stored bitmap the current avatar image stays as it is.
                if (Abstract.UPDATED_AVATRA_BITMAP != null) {
                    mUserAvatarRniv.setImageBitmap(Abstract.UPDATED_AVATRA_BITMAP);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the header from locally stored info each time the screen returns, for example
        // after ChangeSettingsActivity, without waiting for the server.
        updateUserInfoView(LocalUserInfoUtils.getUserInfo());
    }

    private void initUI() {
        mSharedPrefs = PreferencesUtils.getPrefs(this);
        // -1 means the key was never written. Only in that case is it set to 1, and commit()
        // writes it synchronously. Existing values stay unchanged.
        int enableState = mSharedPrefs.getInt("key_speech_recognize", -1);
        if (enableState == -1) {
            mSharedPrefs.edit().putInt("key_speech_recognize", 1).commit();
        }
        View userInfoRl = findViewById(R.id.user_info_rl);
        userInfoRl.setOnClickListener(this);
        mUserAvatarRniv = (RoundedCornerNetworkImageView) findViewById(R.id.user_avatar_niv);
        mUserAvatarRniv.setOnClickListener(this);
        mUserNameTv = (TextView) findViewById(R.id.user_name_tv);
        mUserAccountTv = (TextView) findViewById(R.id.user_account_tv);
        mUserAvatarRniv.setOnClickListener(this);

        mIAgreeTv = (TextView) findViewById(R.id.i_agree_tv);
        mIAgreeTv.setOnClickListener(this);

        mClearCacheTv = (TextView) findViewById(R.id.clear_cache_tv);
        mClearCacheTv.setOnClickListener(this);
        mCacheSizeTv = (TextView) findViewById(R.id.cache_size_tv);
        // Shows 0KB until the background size calculation posts its result.
        mCacheSizeTv.setText(String.format("%sKB", 0));

        mExitAccountTv = (TextView) findViewById(R.id.exit_account_tv);
        mExitAccountTv.setOnClickListener(this);

        mMyChannelsTv = (TextView) findViewById(R.id.my_channels_tv);
        mMyChannelsTv.setOnClickListener(this);
        mMyProductOrdersTv = (TextView) findViewById(R.id.my_productorders_tv);
        mMyProductOrdersTv.setOnClickListener(this);

        mPrivacySettingsTv = (TextView) findViewById(R.id.privacy_settings_tv);
        mPrivacySettingsTv.setOnClickListener(this);
        mNotifySettingsTv = (TextView) findViewById(R.id.notify_settings_tv);
        mNotifySettingsTv.setOnClickListener(this);

        mAboutSameTv = (TextView) findViewById(R.id.about_same_tv);
        mAboutSameTv.setOnClickListener(this);
        mOfflineMusicTv = (TextView) findViewById(R.id.offline_music_tv);
        mOfflineMusicTv.setOnClickListener(this);
        // The offline music row and its size label are hidden, although the size is still computed
        // below.
        mOfflineMusicTv.setVisibility(View.GONE);
        mOfflineMusicSizeTv = (TextView) findViewById(R.id.offline_music_size_tv);
        mOfflineMusicSizeTv.setVisibility(View.GONE);

        mUserPhoneTv = (TextView) findViewById(R.id.user_phone_tv);
        mUserPhoneRl = (RelativeLayout) findViewById(R.id.user_phone_rl);

        mCopyrightIv = (ImageView) findViewById(R.id.copyright_iv);
        mCopyrightIv.setOnClickListener(this);

        mMyBalanceTv = (TextView) findViewById(R.id.my_balance_tv);
        mMyBalanceTv.setOnClickListener(this);

        // The two sizes are computed on separate threads. Each result goes to its own view, so the
        // order in which they arrive does not matter.
        caculateCacheSizeDoBackground();
        caculateOfflineMusicSizeDoBackground();
    }

    @Override
    public String getBaseTitle() {
        return getString(R.string.tv_settings);
    }

    private void initProtocol() {
        mUserInfoProtocol.request();
    }

    private void updateUserInfoView(LocalUserInfoUtils.UserInfo userInfo) {
        // A null userInfo leaves every view unchanged.
        if (userInfo != null) {
            mUserAvatarRniv.setImageUrl(
                    ImageUtils.formateImageUrl(
                            userInfo.getUserAvatar(),
                            DisplayUtils.dip2px(this, AVATAR_IMAGEVIEW_WIDTH),
                            DisplayUtils.dip2px(this, AVATAR_IMAGEVIEW_WIDTH)),
                    VolleyTool.getInstance(this).getmImageLoader());
            mUserNameTv.setText(userInfo.getUserName());
            mUserAccountTv.setText(userInfo.getUserEmail());

            // The phone row switches between two looks. With a mobile number it is a plain label
            // with its click listener removed. Without one it is styled as a button whose tap
            // opens the phone binding page (case user_phone_tv). Each branch resets the
            // background, gravity, icon, text, color and listener, because the same view can move
            // either way when the profile changes.
            if (!TextUtils.isEmpty(userInfo.getUserMobile())) {
                mUserPhoneRl.setBackgroundResource(0);
                mUserPhoneRl.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                mUserPhoneTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seted_phone_btn, 0, 0, 0);
                mUserPhoneTv.setText(userInfo.getUserMobile());
                mUserPhoneTv.setTextColor(getResources().getColor(R.color.phone_number));
                mUserPhoneTv.setOnClickListener(null);
            } else {
                mUserPhoneRl.setBackgroundResource(R.drawable.register_normal_input_hl);
                mUserPhoneRl.setGravity(Gravity.CENTER);
                mUserPhoneTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.set_phone_btn, 0, 0, 0);
                mUserPhoneTv.setText(R.string.tv_banding_phone_button);
                mUserPhoneTv.setTextColor(getResources().getColor(R.color.text_blue));
                mUserPhoneTv.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Reports the click to the tracing agent before the click is dispatched by id.
        NBSEventTrace.onClickEvent(view);
        switch (view.getId()) {
            case R.id.user_avatar_niv:
                // Asks for a thumbnail, with cropping held inside the image. The chosen image
                // arrives later in onRequestedCameraOrGalleryImage.
                Abstract.ImageRequestOptions options = new Abstract.ImageRequestOptions();
                options.needThumbnail = true;
                options.allowCropToOutsideImage = false;
                requestCameraOrGalleryImage(options);
                break;
            case R.id.user_info_rl:
                // Opens the name editor only when local user info exists, and passes the current
                // name as an extra.
                if (LocalUserInfoUtils.getUserInfo() != null) {
                    Intent i = new Intent(this, ChangeSettingsActivity.class);
                    i.putExtra("user_name", LocalUserInfoUtils.getUserInfo().getUserName());
                    startActivityForResult(i, REQUEST_CODE_CHANGE_SETTINGS);
                }
                break;
            case R.id.user_phone_tv:
                WebViewActivity.start(SettingsActivity.this, "http://social-app.example/login/bind_tel.html", "");
                break;
            case R.id.my_balance_tv:
                MyBalanceActivity.start(this);
                break;
            case R.id.i_agree_tv:
                startActivity(new Intent(this, IAgreeActivity.class));
                break;
            case R.id.my_productorders_tv:
                // Opens ChannelInfoActivity for a fixed channel id, using a localized channel
                // name.
                Intent i = new Intent(this, ChannelInfoActivity.class);
                i.putExtra("channel_name",
                        getString(R.string.channelname_my_productorders));
                i.putExtra("channel_id",
                        1150388L);
                startActivity(i);
                break;
            case R.id.my_channels_tv:
                Intent in = new Intent(this, MyCreateChannelsActivity.class);
                startActivity(in);
                break;
            case R.id.privacy_settings_tv:
                PrivacySettingsActivity.start(this);
                break;
            case R.id.notify_settings_tv:
                NotifySettingsActivity.start(this);
                break;
            case R.id.clear_cache_tv:
                // The dialog has a single confirm button. clearCacheSize runs only when it is
                // tapped.
                DialogUtils.showDialog(this, getString(R.string.dialog_clear_cache_title), null, null, new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
                    @Override
                    public String getTitle() {
                        return getString(R.string.dialog_title_confirm_ok);
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                        clearCacheSize();
                    }
                }
                });

                break;
            case R.id.about_same_tv:
                AboutSameActivity.start(this);
                break;
            case R.id.exit_account_tv:
                DialogUtils.showDialog(getActivity(), getString(R.string.tv_confirm_exit), null, new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
                    @Override
                    public String getTitle() {
                        return getString(R.string.dialog_title_confirm_ok);
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                        // clearCacheSize is not involved here. Local logout via logout(false)
                        // happens only after the server reports success. On failure the base
                        // listener handles the error and the user stays signed in.
                        mHttp.postEmptyDTOBlocking("/user/logout", null, new HttpAPI.Listener<BaseDto>(){
                            @Override
                            public void onFail(int status, String message) {
                                super.onFail(status, message);
                            }

                            @Override
                            public void onSuccess(BaseDto result, String message) {
                                super.onSuccess(result, message);
                                SameApplication.sameApp.logout(false);
                            }
                        });
                    }
                }});
                break;
            default:
                break;
        }
    }

    private void caculateOfflineMusicSizeDoBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If caculateOfflineSize throws, this preset string is posted unchanged.
                String cacheSize = "12.3MB";
                try {
                    cacheSize = caculateOfflineSize();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // obtainMessage stores the code in what and the string in obj, which the handler
                // casts back to String.
                mHandler.sendMessage(mHandler.obtainMessage(CACULATE_OFFLINE_MUSIC_SIZE, cacheSize));
            }
        }).start();
    }

    private String caculateOfflineSize() {
        String s = "0KB";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Only the fixed NortaRix/music folder on primary external storage is counted. When that
            // storage is not mounted, "0KB" is returned.
            String offlinePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NortaRix/music/";
            s = SettingsActivity.caculateFileSize(Arrays.asList(offlinePath));
        }
        return s;
    }

    private void caculateCacheSizeDoBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cacheSize = "12.3MB";
                try {
                    cacheSize = caculateCacheSize();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendMessage(mHandler.obtainMessage(CACULATE_CACHE_SIZE, cacheSize));
            }
        }).start();
    }

    /**
     * Builds an ordered list of folders without duplicates: the internal cache, then, when
     * external storage is mounted, the external cache and the external "data" files folder (each
     * skipped if null), then SameApplication.cacheDir. If SameApplication.cacheDir is null, a null
     * entry is added, and both callers skip null entries. Deletion and size measurement share this
     * list, so what is cleared always matches what was counted.
     */
    private List<String> getCacheFolders() {
        List<String> uniqueCacheDirs = new ArrayList<String>();
        File file = getCacheDir();
        if (!uniqueCacheDirs.contains(file.getAbsolutePath())) {
            uniqueCacheDirs.add(file.getAbsolutePath());
        }
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File file1 = getExternalCacheDir();
            File file2 = getExternalFilesDir("data");
            if (file1 != null && !uniqueCacheDirs.contains(file1.getAbsolutePath())) {
                uniqueCacheDirs.add(file1.getAbsolutePath());
            }
            if (file2 != null && !uniqueCacheDirs.contains(file2.getAbsolutePath())) {
                uniqueCacheDirs.add(file2.getAbsolutePath());
            }
        }
        if (!uniqueCacheDirs.contains(SameApplication.cacheDir)) {
            uniqueCacheDirs.add(SameApplication.cacheDir);
        }
        return uniqueCacheDirs;
    }

    /**
     * Bytes are converted to KB by integer division, which truncates. Below 1000 KB the result
     * reads "nKB". From 1000 KB up it is shown in MB rounded to two decimals: 2,560,000 bytes
     * gives 2500 KB, 2500/1024 = 2.4414, Math.round(244.14) = 244, and the result is "2.44MB".
     * Because the value is a double formatted with %s, 1024 KB prints as "1.0MB", and 1000 KB as
     * "0.98MB".
     */
    private static String caculateFileSize(List<String> fileDirs) {
        long fileSize = 0;
        for (int i = 0; i < fileDirs.size(); i++) {
            if (fileDirs.get(i) != null) {
                fileSize += getDirSize(new File(fileDirs.get(i)));
            }
        }
        String s = "";
        int size = (int) (fileSize / 1024);
        if (size < 1000) {
            s = String.format("%sKB", size);
        } else {
            double result = ((double) size) / 1024;
            int j = (int) Math.round(result * 100); // 四舍五入去尾
            double k = (double) j / 100;
            s = String.format("%sMB", k);
        }
        return s;
    }

    private String caculateCacheSize() {
        List<String> uniqueCacheDirs = getCacheFolders();
        return caculateFileSize(uniqueCacheDirs);
    }

    /**
     * Recursive sum. For each subfolder it adds the length that File.length reports for the folder
     * itself, plus the folder's contents. An unreadable folder makes listFiles return null, and
     * the loop then throws. The exception is caught, and the bytes counted so far for that folder
     * are still returned.
     */
    private static long getDirSize(File dir) {
        long size = 0;
        if (dir == null || !dir.isDirectory()) {
            return size;
        }
        if (dir != null) {
            try {
                File[] files = dir.listFiles();
                for (File f : files) {
                    if (f.isFile()) {
                        size += f.length();
                    } else if (f.isDirectory()) {
                        size += f.length();
                        size += getDirSize(f);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Clears the request cache through RequestManager first, then the files in each folder from
     * getCacheFolders. CLEAR_CACHE_SUCCESS is posted even when some deletions fail, because
     * deleteFilesByDir catches its own exceptions.
     */
    private void clearCacheSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestManager.getInstance().clearCache();
                List<String> uniqueCacheDirs = getCacheFolders();
                for (int i = 0; i < uniqueCacheDirs.size(); i++) {
                    if (uniqueCacheDirs.get(i) != null) {
                        deleteFilesByDir(new File(uniqueCacheDirs.get(i)));
                    }
                }
                mHandler.sendEmptyMessage(CLEAR_CACHE_SUCCESS);
            }
        }).start();
    }

    /**
     * Iterative depth-first walk that uses a stack local to each call. Only files are deleted, so the folder
     * tree itself stays in place. Each file is first renamed to its path plus the current time in
     * milliseconds, so its original path is released before the delete runs. Any exception ends
     * the walk for this folder and is printed.
     */
    private void deleteFilesByDir(File dir) {
        Stack<File> stack = new Stack<File>();
        try {
            if (null != dir && dir.exists()) {
                stack.push(dir);
                while (!stack.isEmpty()) {
                    File df = stack.pop();
                    if (df.isFile()) {
                    	File deleteFile = new File(df.getAbsolutePath()
                                + System.currentTimeMillis());
                        df.renameTo(deleteFile);
                        deleteFile.delete();
                    } else {
                        // Files inside a folder are deleted as they are listed, and subfolders are
                        // pushed, so only folders ever pass through the stack.
                        for (File file : df.listFiles()) {
                            if (file.isDirectory()) {
                                stack.push(file);
                            } else {
                                File deleteFile = new File(file.getAbsolutePath()
                                        + System.currentTimeMillis());
                                file.renameTo(deleteFile);
                                deleteFile.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestedCameraOrGalleryImage(String fullImagePath, String cropInfo, Bitmap fullBitmap, Bitmap thumbnailBitmap, Abstract.ImageRequestOptions options) {
        // A thumbnail smaller than 240 pixels on either side is rejected with a toast. Otherwise
        // the thumbnail is shown at once, before the upload finishes.
        if (thumbnailBitmap.getWidth() >= 240 && thumbnailBitmap.getHeight() >= 240) {
            mUserAvatarRniv.setImageBitmap(thumbnailBitmap);
            ToastUtil.showToast(this, getString(R.string.toast_start_upload_avatar), Toast.LENGTH_SHORT);
            mHttp.uploadPhoto(thumbnailBitmap, new HttpAPI.Listener<UploadResultDto>() {
                @Override
                public void onSuccess(UploadResultDto result, String message) {
                    super.onSuccess(result, message);
                    // The key returned by the upload is sent as "src" to set_avatar. The avatar is
                    // therefore changed on the profile only after the upload has succeeded.
                    String src = result.key;
                    mHttp.postEmptyDTOBlocking("/user/set_avatar", mHttp.map("src", src), new HttpAPI.Listener<BaseDto>() {
                        @Override
                        public void onSuccess(BaseDto result, String message) {
                            if (StringUtils.isEmpty(message)) {
                                // Supplies a default success text when the server sends none, and
                                // broadcasts the new thumbnail before handing the result to the
                                // base listener.
                                message = getActivity().getString(R.string.toast_change_avatar_success);
                            }
                            Abstract.broadcastSetAvatarSuccess(SettingsActivity.this, thumbnailBitmap);
                            super.onSuccess(result, message);
                        }
                    });
                }

                @Override
                public void onFail(int status, String message) {
                    if(StringUtils.isEmpty(message)){
                        // Adds the status code to the fallback text. For example, status 500 gives
                        // the upload failure string followed by " (500)".
                        message = getString(R.string.upload_pic_failed) + " (" + status + ")";
                    }
                    super.onFail(status, message);
                }
            });
        } else {
            Toast.makeText(this, R.string.toast_avatar_too_small, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored. A change to the phone binding always triggers
        // a new profile fetch, while a change to the settings does so only when the editor reports
        // a change.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CHANGE_SETTINGS) {
                boolean isSettingChanged = data.getBooleanExtra("is_setting_Changed", false);
                if (isSettingChanged) {
                    mUserInfoProtocol.request();
                }
            } else if(requestCode == REQUEST_CODE_BANDING_PHONE){
                mUserInfoProtocol.request();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both registrations made in onCreate are removed here, so neither the event subscriber
        // nor the receiver outlives the activity.
        EventBus.getDefault().unregister(this);
        unregisterReceiver();
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread. Only UPDATE_ALL events
     * refresh the header, from local user info.
     */
    public void onEventMainThread(ProfileEvent event) {
        if (event.mType == ProfileEvent.ProfileEventType.UPDATE_ALL) {
            updateUserInfoView(LocalUserInfoUtils.getUserInfo());
        }
    }

    private void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SET_AVATAR_SUCCESS);
        // Registered in initReceiver from onCreate and unregistered in onDestroy, so the avatar
        // view is updated only while the activity exists.
        getActivity().registerReceiver(mUserAvatarChangeReceiver, filter);
    }

    private void unregisterReceiver() {
        if (mUserAvatarChangeReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // Catching it lets onDestroy finish.
            try {
                getActivity().unregisterReceiver(mUserAvatarChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
