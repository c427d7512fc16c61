/*
 * Holds the server configuration in a static in-memory field backed by SharedPreferences under
 * "SERVER_CONFIG". getCurrentConfig reads memory first, then the stored JSON, and finally falls
 * back to a default whose reg_order is just "mobile", which is also cached and stored, so the
 * method never returns null. requestServerConfig fetches "/config", stores any result, may show an
 * upgrade dialog, and always reports a config to the listener through onSuccess, falling back to
 * the cached one on failure or timeout. The registration helpers choose a screen from the first
 * entry of reg_order.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.google.gson.Gson;
import com.nortarix.android.R;
import com.nortarix.android.activity.Abstract;
import com.nortarix.android.activity.RegisterActivity;
import com.nortarix.android.activity.RegisterBandingUserPhoneActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ServerConfigDto;
import com.nortarix.android.http.HttpAPI;

import java.util.ArrayList;
import java.util.List;

public class ServerConfigUtils {
    static final String TAG = "ServerConfigUtils";

    public static final String REG_EMAIL = "email";
    public static final String REG_MOBILE = "mobile";
    public static final String SMS_IDENTIFY_TXT = "syzm";
    public static final int SMS_BANDING_REQUEST_CODE = 1001;
    public static final String ACTION_SEND_BANDING_SMS_SUCCESS = "com.nortarix.android.action_send_banding_sms_success";

    /**
     * The match is case-sensitive: "mobile" opens phone binding and "email" opens
     * RegisterActivity. Anything else, including null or "EMAIL", recurses once with REG_MOBILE,
     * which stops in the first branch.
     */
    public static void gotoRegsiter(Activity fromActivity, String mode) {
        if (REG_MOBILE.equals(mode)) {
            // 注册手机号
            Intent i = new Intent(fromActivity, RegisterBandingUserPhoneActivity.class);
            fromActivity.startActivity(i);
        } else {
            // 邮箱注册
            if (REG_EMAIL.equals(mode)) {
                Intent i = new Intent(fromActivity, RegisterActivity.class);
                fromActivity.startActivity(i);
            } else {
                // 默认注册手机号
                gotoRegsiter(fromActivity, REG_MOBILE);
            }
        }
    }

    static Gson gson = GsonHelper.getGson();
    /**
     * This field is shared by every caller and stays null until the first load or set; it is
     * replaced in setCurrentConfig.
     */
    static ServerConfigDto currentConfig = null;

    public static ServerConfigDto getCurrentConfig() {

        if (currentConfig != null) {
            return currentConfig;
        }
        // Without the application instance, stored preferences cannot be read, so the default
        // config is returned.
        if (SameApplication.sameApp != null) {
            SharedPreferences sp = PreferencesUtils.getPrefs(SameApplication.sameApp);
            String serverConfig = sp.getString("SERVER_CONFIG", null);
            if (StringUtils.isNotEmpty(serverConfig)) {
                try {
                    currentConfig = gson.fromJson(serverConfig, ServerConfigDto.class);
                } catch (Exception e) {
                    LogUtils.e(TAG, "error parsing SERVER_CONFIG", e);
                    LogUtils.e(TAG, "error parsing SERVER_CONFIG:" + serverConfig);
                    // The unparseable JSON is removed so the next call does not fail on it again;
                    // control then falls through to the default config.
                    try {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.remove("SERVER_CONFIG");
                        editor.commit();
                    } catch (Exception e2) {

                    }
                }
            }
            if (currentConfig != null) {
                return currentConfig;
            }

        }
        return getDefaultServerRegisterConfigDto();
    }

    /**
     * The in-memory value is set before persisting, so it stays in effect even if writing to
     * preferences throws; apply writes in the background.
     */
    static void setCurrentConfig(ServerConfigDto config) {
        currentConfig = config;
        try {
            SharedPreferences sp = PreferencesUtils.getPrefs(SameApplication.sameApp);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("SERVER_CONFIG", gson.toJson(config));
            editor.apply();
        } catch (Exception e) {
            LogUtils.e(TAG, "error saving SERVER_CONFIG", e);
        }
    }

    public static void gotoRegsiter(Activity fromActivity) {
        // 由服务端决定的注册方式
        ServerConfigDto mRegConfigDto = getCurrentConfig();
        // getCurrentConfig never returns null, so only reg_order needs checking; an empty or null
        // list means mobile registration.
        if (mRegConfigDto.getReg_order() != null && mRegConfigDto.getReg_order().size() > 0) {
            List<String> regConfigList = mRegConfigDto.getReg_order();
            ServerConfigUtils.gotoRegsiter(fromActivity, regConfigList.get(0));
        } else {
            ServerConfigUtils.gotoRegsiter(fromActivity, REG_MOBILE);
        }
    }

    /**
     * Unlike gotoRegsiter, the match here ignores case. Example: "EMAIL" with reg_order
     * ["email","mobile"] is true; with no reg_order only "mobile" is accepted; an empty mode is
     * always false.
     */
    public static boolean supportRegisterMode(String mode) {
        if(!StringUtils.isEmpty(mode)) {
            ServerConfigDto config = getCurrentConfig();

            if (config.getReg_order() != null && config.getReg_order().size() > 0) {
                for (String s : config.getReg_order()) {
                    if (mode.equalsIgnoreCase(s)) {
                        return true;
                    }
                }
            } else {
                for (String s : new String[] { REG_MOBILE }) {
                    if (mode.equalsIgnoreCase(s)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Calling this overwrites the cached and stored config with the mobile-only default, so it is
     * more than a factory.
     */
    public static ServerConfigDto getDefaultServerRegisterConfigDto() {
        ServerConfigDto mRegConfigDto = new ServerConfigDto();
        List<String> configs = new ArrayList<String>();
        configs.add("mobile");
        mRegConfigDto.setReg_order(configs);

        setCurrentConfig(mRegConfigDto);
        return mRegConfigDto;
    }

    /**
     * This is a mutable holder, so the anonymous listener and the timeout runnable can share one
     * flag; whichever of success, failure or timeout comes first sets it and delivers the only
     * result.
     */
    static class RequestServerConfigInLimitedTime {
        public boolean isCalled;
    }

    public static void requestServerConfig(int cachePassdueTimeInMilliSeconds,
            int maxRequestTime, final HttpAPI.Listener<ServerConfigDto> listener) {
        // This must be called on a thread with a Looper, because the timeout below uses new
        // Handler(). Example: with maxRequestTime 3000 and a reply at 5000, the timeout delivers
        // getCurrentConfig at 3000 and the late reply is dropped here, although the inner request
        // still stores it.
        final RequestServerConfigInLimitedTime r = new RequestServerConfigInLimitedTime();
        requestServerConfig(cachePassdueTimeInMilliSeconds,
                new HttpAPI.Listener<ServerConfigDto>() {
                    @Override
                    public void onSuccess(ServerConfigDto result, String message) {
                        super.onSuccess(result, message);
                        if (!r.isCalled) {
                            r.isCalled = true;
                            if (listener != null) {
                                listener.onSuccess(result, message);
                            }
                        }
                    }

                    @Override
                    public void onDone() {
                        super.onDone();
                        // onDone reaches the caller only while no result has been delivered, and
                        // it does not claim the flag.
                        if (!r.isCalled) {
                            if (listener != null) {
                                listener.onDone();
                            }
                        }
                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                        if (!r.isCalled) {
                            r.isCalled = true;
                            // A failure is reported to the caller as success with the cached or
                            // default config and a null message.
                            ServerConfigDto result = getCurrentConfig();
                            if (listener != null) {
                                listener.onSuccess(result, null);
                            }
                        }
                    }
                });

        // 超时后使用当前配置
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!r.isCalled) {
                    r.isCalled = true;
                    ServerConfigDto result = getCurrentConfig();
                    if (listener != null) {
                        listener.onSuccess(result, null);
                    }
                }
            }
        }, maxRequestTime);
    }

    /**
     * No page is passed, so there is no activity and no upgrade dialog can ever be shown from this
     * overload.
     */
    public static void requestServerConfig(int cachePassdueTimeInMilliSeconds,
            final HttpAPI.Listener<ServerConfigDto> listener) {
        requestServerConfig(null, false, cachePassdueTimeInMilliSeconds, listener);
    }

    public static void requestServerConfig(final Abstract.Page page, final boolean alertUpgrade,
            final int cachePassdueTimeInMilliSeconds, final HttpAPI.Listener<ServerConfigDto> listener) {
        // Without a page, the application-wide HTTP shortcuts are used and the cache age is passed
        // through to them.
        HttpAPI.HttpAPIShortcuts http = page == null ? SameApplication.sameApp.mHttp : page
                .getHttpAPIShortcuts();
        final Activity activity = page == null ? null : page.getActivity();
        final Context context = SameApplication.sameApp;
        http
        .withCacheControl(cachePassdueTimeInMilliSeconds).getDTO("/config",
                ServerConfigDto.class, new HttpAPI.Listener<ServerConfigDto>() {

                    @Override
                    public void onDone() {
                        super.onDone();
                        if (listener != null) {
                            listener.onDone();
                        }
                    }

                    @Override
                    public void onSuccess(final ServerConfigDto result, String message) {
                        super.onSuccess(result, message);
                        if (result != null) {
                            setCurrentConfig(result);
                        }

                        // A dialog is considered only when latest_version is positive and both the
                        // message and the URL are present.
                        if (result != null && result.android_2 != null && result.android_2.latest_version > 0
                                && StringUtils.isNotEmpty(result.android_2.latest_message)
                                && StringUtils.isNotEmpty(result.android_2.latest_url)) {

                            // If the local version code is unknown, title stays null and no dialog
                            // is shown.
                            Integer myVersionCode = VersionUtils.getServerVersionCode();
                            String title = null;
                            String content = null;
                            boolean dismissable = true;
                            if (myVersionCode != null) {
                                // Example: with support_version 50 and local version 40, a forced
                                // dialog that cannot be dismissed is shown. With support_version
                                // 30, latest_version 60 and alertUpgrade true, an optional dialog
                                // is shown instead.
                                if (result.android_2.support_version > myVersionCode) {
                                    title = context
                                            .getString(R.string.dialog_title_version_too_old);
                                    content = String.format(context
                                            .getString(R.string.dialog_content_version_too_old),
                                            result.android_2.latest_message);
                                    dismissable = false;

                                } else if (alertUpgrade
                                        && result.android_2.latest_version > myVersionCode) {
                                    title = context.getString(R.string.dialog_title_new_version);
                                    content = String.format(context
                                            .getString(R.string.dialog_content_new_version),
                                            result.android_2.latest_message);
                                    dismissable = true;
                                }
                            }

                            DialogUtils.DialogButton dialogOK = new DialogUtils.DialogButton() {

                                @Override
                                public String getTitle() {
                                    return context.getString(R.string.btn_commit);
                                }

                                @Override
                                public void onClick(Dialog dialog) {
                                    // The OK button opens latest_url with ACTION_VIEW, and only
                                    // when an activity is available.
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    i.setData(Uri.parse(result.android_2.latest_url));
                                    if (activity != null) {
                                        activity.startActivity(i);
                                    }
                                }
                            };
                            // An activity is required, so calls that do not pass a page never show
                            // a dialog.
                            if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(content)
                                    && activity != null) {
                                if (dismissable) {
                                    DialogUtils.showDialog(activity, title, content,
                                            new DialogUtils.DialogButton[] {
                                                    dialogOK,
                                                    null
                                            });
                                } else {
                                    DialogUtils.showDialog(activity, false, false, title, content,
                                            new DialogUtils.DialogButton[] {
                                                dialogOK
                                            });
                                }
                            }
                        }
                        // A null body is replaced with the current config, so the listener always
                        // gets a non-null config.
                        if (listener != null) {
                            if (result != null) {
                                listener.onSuccess(result, null);
                            } else {
                                ServerConfigDto currentResult = getCurrentConfig();
                                listener.onSuccess(currentResult, null);
                            }
                        }
                    }

                    @Override
                    public void onFail(int status, String message) {
                        // The listener never receives onFail; the failure is turned into onSuccess
                        // with the current config.
                        super.onFail(status, message);
                        if (listener != null) {
                            ServerConfigDto result = getCurrentConfig();
                            listener.onSuccess(result, null);
                        }
                    }
                });

    }

    public static String getMusicCopyrightUrl() {
        if (getCurrentConfig() != null && getCurrentConfig().music != null) {
            return getCurrentConfig().getBase_cloud_url() + "/" + getCurrentConfig().music.copyright_icon;
        } else {
            return null;
        }
    }

}
