/*
 * Shows and edits three push-notification switches (official push, sound, vibrate), with shared
 * preferences holding the state that the checkboxes, the server and PushUtils are all fed from. On
 * create, the switches are first filled from preferences. Then the user's profile is fetched, and
 * its config values overwrite the preferences and refresh the switches. Each tap flips one
 * checkbox, writes it to preferences and posts the full three-value config to the server. Sound
 * and vibrate taps also recompute the notification type passed to PushUtils.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ProfileUserInfoDto;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.PushUtils;

public class NotifySettingsActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = NotifySettingsActivity.class.getSimpleName();

    //---------------以下是自定义的Push设置---------------------
    private final String mRequestKey = "push-config";

    /**
     * Container for the further push options; its visibility is switched by
     * enableOtherPushSettingsUI.
     */
    private View mOtherPushSettingsLl;
    private View mToggleOfficalPushRl;
    private View mTogglePushSoundRl;
    private View mTogglePushVibrateRl;

    private CheckBox mToggleOfficalPushCB;
    private CheckBox mTogglePushSoundCb;
    private CheckBox mTogglePushVibrateCb;

    /**
     * Starts the screen with no extras; all state comes from preferences and the profile request.
     */
    public static void start(Context context){
        Intent intent = new Intent(context, NotifySettingsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Fallbacks for sound and vibrate when no preference is stored yet; official push falls back
     * to false instead.
     */
    public static final boolean DEFAULT_ENABLE_SOUND = true;
    public static final boolean DEFAULT_ENABLE_VIBRATE = true;
	@Override
	protected String getBaseTitle() {
		return getString(R.string.tv_notify_settings);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_settings);
        initUI();
        // The UI is set up first so the switches show the stored values before the profile answer
        // arrives and replaces them.
        initProtocol();
	}

    /**
     * Field initializer: the user id in the URL is read once when the activity object is built,
     * and mHttp must already be set by BaseActivity by then.
     */
    private HttpAPI.Protocol<ProfileUserInfoDto> mProfileProtocol = mHttp.createGetDTOProtocol(
            String.format("/user/%s/profile", LocalUserInfoUtils.getUserInfo().getUserId()),
            ProfileUserInfoDto.class,
            new HttpAPI.Listener<ProfileUserInfoDto>() {
                @Override
                public void onSuccess(ProfileUserInfoDto result, String message) {
                    super.onSuccess(result, message);
                    // Only a value of 1 is saved as true; any other number becomes false, e.g.
                    // push=1, voice=0, shock=2 saves true, false, false.
                    if (result.getUser() != null) {
                        if (result.getUser().config != null) {
                            saveUserConfig(result.getUser().config.push, result.getUser().config.voice, result.getUser().config.shock);
                        }
                    }
                }

                @Override
                public void onFail(int state, String message) {
                    super.onFail(state, message);
                }
            });
    
    private void initProtocol(){
    	mProfileProtocol.request();
    }

    private void initUI() {
        mOtherPushSettingsLl = findViewById(R.id.other_push_settings_ll);
        mToggleOfficalPushRl = findViewById(R.id.toggle_offical_push_msg_rl);
        mToggleOfficalPushRl.setOnClickListener(this);
        mToggleOfficalPushCB = (CheckBox) findViewById(R.id.toggle_offical_push_msg_cb);

        mTogglePushSoundRl = findViewById(R.id.toggle_push_msg_sound_rl);
        mTogglePushSoundRl.setOnClickListener(this);
        mTogglePushSoundCb = (CheckBox) findViewById(R.id.toggle_push_msg_sound_cb);

        mTogglePushVibrateRl = findViewById(R.id.toggle_push_msg_vibrate_rl);
        mTogglePushVibrateRl.setOnClickListener(this);
        mTogglePushVibrateCb = (CheckBox) findViewById(R.id.toggle_push_msg_vibrate_cb);

        updatePushSettingsUI();

    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Each case flips the checkbox and stores its new state before the request, because
        // requestUpdatePushSetttings reads the preferences, not the checkboxes. Official push
        // skips updatePushNotification because the notification type depends only on sound and
        // vibrate.
        switch (v.getId()) {
            case R.id.toggle_offical_push_msg_rl:
                mToggleOfficalPushCB.setChecked(!mToggleOfficalPushCB.isChecked());
                PreferencesUtils.getPrefs(this).edit().putBoolean(
                        "key_receive_offical_push", mToggleOfficalPushCB.isChecked()).apply();
                requestUpdatePushSetttings();
                break;
            case R.id.toggle_push_msg_sound_rl:
                mTogglePushSoundCb.setChecked(!mTogglePushSoundCb.isChecked());
                PreferencesUtils.getPrefs(this).edit().putBoolean(
                        "key_enable_push_sound", mTogglePushSoundCb.isChecked()).apply();
                requestUpdatePushSetttings();
                updatePushNotification();
                break;
            case R.id.toggle_push_msg_vibrate_rl:
                mTogglePushVibrateCb.setChecked(!mTogglePushVibrateCb.isChecked());
                PreferencesUtils.getPrefs(this).edit().putBoolean(
                        "key_enalbe_push_vibrate", mTogglePushVibrateCb.isChecked()).apply();
                requestUpdatePushSetttings();
                updatePushNotification();
                break;
            default:
                break;
        }
    }

    /**
     * Reads all three preferences rather than only the changed one, so the server always gets a
     * complete config; the fallbacks match those in updatePushSettingsUI.
     */
    private void requestUpdatePushSetttings() {
        int officalPush = 0;
        if (PreferencesUtils.getPrefs(this).getBoolean("key_receive_offical_push", false)) {
            officalPush = 1;
        } else {
            officalPush = 0;
        }

        int sound = 0;
        if (PreferencesUtils.getPrefs(this).getBoolean("key_enable_push_sound", DEFAULT_ENABLE_SOUND)) {
            sound = 1;
        } else {
            sound = 0;
        }


        int vibrate = 0;
        if (PreferencesUtils.getPrefs(this).getBoolean("key_enalbe_push_vibrate", DEFAULT_ENABLE_VIBRATE)) {
            vibrate = 1;
        } else {
            vibrate = 0;
        }
        UserInfo.UserConfigDto userConfig = new UserInfo.UserConfigDto();
        userConfig.push = officalPush;
        userConfig.voice = sound;
        userConfig.shock = vibrate;

        // Kill正在执行或者等待执行的请求
        mHttp.stopKeyedRequest(mRequestKey);
        // The three 0/1 values go to the server as one JSON string in the "inform_config" field.
        mHttp.withKeyedRequest(mRequestKey).postEmptyDTOTransparent(
                String.format("/user/%s/inform", LocalUserInfoUtils.getUserInfo().getUserId()),
                HttpAPI.map("inform_config", GsonHelper.getGson().toJson(userConfig)),
                new HttpAPI.Listener<BaseDto>() {
                    // The outcome is not acted on here; the local preferences stay as set even if
                    // the post fails.
                    @Override
                    public void onSuccess(BaseDto result, String message) {
                        super.onSuccess(result, message);
                    }

                    @Override
                    public void onFail(int state, String message) {
                        super.onFail(state, message);
                    }
                });

    }
    private void enableOtherPushSettingsUI(boolean enalbed) {
        mOtherPushSettingsLl.setVisibility(enalbed ? View.VISIBLE : View.GONE);
        if(enalbed){
        	mProfileProtocol.request();
        }
    }

    /**
     * Reached from the profile success path; writes all three values in one edit and then redraws
     * the switches from them.
     */
    private void saveUserConfig(int officalPush, int sound, int vibrate){
        LogUtils.d(TAG, "sameUserConfig:officalPush:" + officalPush + "sound:" + sound + "vibrate:" + vibrate);
        PreferencesUtils.getPrefs(this).edit()
                .putBoolean("key_receive_offical_push", officalPush == 1)
                .putBoolean("key_enable_push_sound", sound == 1)
                .putBoolean("key_enalbe_push_vibrate", vibrate == 1)
                .apply();
        updatePushSettingsUI();
    }

    /**
     * The null checks skip views that initUI has not yet looked up.
     */
    private void updatePushSettingsUI() {
        if (mToggleOfficalPushCB != null) {
            mToggleOfficalPushCB.setChecked(
                    PreferencesUtils.getPrefs(this).getBoolean("key_receive_offical_push", false));
        }

        if (mTogglePushSoundCb != null) {
            mTogglePushSoundCb.setChecked(
                    PreferencesUtils.getPrefs(this).getBoolean("key_enable_push_sound", DEFAULT_ENABLE_SOUND));
        }

        if (mTogglePushVibrateRl != null) {
            mTogglePushVibrateCb.setChecked(
                    PreferencesUtils.getPrefs(this).getBoolean("key_enalbe_push_vibrate", DEFAULT_ENABLE_VIBRATE));
        }

        // Ends by passing the same preferences on to the push settings, so the switches and
        // notification behaviour agree.
        updatePushNotification();
    }

    private void updatePushNotification() {
        LogUtils.d(TAG, "updatePushNotification");
        boolean enableSound = PreferencesUtils.getPrefs
                (this).getBoolean("key_enable_push_sound", DEFAULT_ENABLE_SOUND);
        boolean enableVibrate = PreferencesUtils.getPrefs
                (this).getBoolean("key_enalbe_push_vibrate", DEFAULT_ENABLE_VIBRATE);

        // 通知类型按位组合：1 声音，2 震动
        int newType = 4;
        // The type starts at 4 and gains bits: sound on with vibrate off gives 5, both on gives 7,
        // both off leaves 4.
        if (enableSound) {
            newType |= 1;
        }
        if (enableVibrate) {
            newType |= 2;
        }
        PushUtils.getPushUtils().setNotificationType(getActivity(), newType);
    }
}
