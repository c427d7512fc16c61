/*
 * Holds process-wide state for the app: onCreate stores the instance in a static field, picks a
 * cache directory, and initialises the database, request, image-loading, push, analytics and HTTP
 * helpers before any activity starts. An inner lifecycle tracker keeps the list of live
 * activities, the resumed activity and a started-activity counter that drives the
 * isAppInBackground flag. doLogin and logout switch push and the chat service on and off around
 * the stored user, and logout then routes to the logged-out screen. Static helpers such as
 * getInstance, getDeviceId_2 and hasNetwork rely on onCreate having set sameApp first.
 */
package com.nortarix.android.app;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.activeandroid.ActiveAndroid;
import com.nortarix.android.bean.IPAddressDto;
import com.nortarix.android.bean.LoginUserDto;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.RemoteActionInterpreter;
import com.nortarix.android.http.Urls;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.service.socket.ChatServiceController;
import com.nortarix.android.service.socket.NetworkChangeEvent;
import com.nortarix.android.utils.ActivityUtils;
import com.nortarix.android.utils.ContactUtils;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LocalActionsHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.NotificationUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.PushUtils;
import com.nortarix.android.utils.SameAnalyticHelper;
import com.nortarix.android.utils.UILUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

/**
 * 应用入口：全局的 HTTP 快捷方式、登录与退出、当前页面
 */
public class SameApplication extends Application {

    private static final String TAG = "SameApplication";

    public static final String mAppName = "NortaRix";

    /**
     * Set in onCreate; null until then, so the static helpers below must not run earlier.
     */
    public static SameApplication sameApp;

    /**
     * Loaded once from preferences in onCreate.
     */
    public static boolean OPEN_LOG = false;

    /**
     * 应用是否在后台
     */
    public static boolean isAppInBackground = true;

    /**
     * Absolute path of the external cache dir, or the internal one when external is unavailable;
     * null if neither exists.
     */
    public static String cacheDir;

    public HttpAPI.HttpAPIShortcuts mHttp;

    public RemoteActionInterpreter mActionInterpreter;

    /**
     * Every activity created and not yet destroyed, maintained by ActivityTracker; exitApp
     * finishes them all.
     */
    private final List<Activity> mActivities = new ArrayList<Activity>();
    private Activity mCurrentActivity;
    /**
     * Number of activities between onStart and onStop; zero or below marks the app as in the
     * background.
     */
    private int mStartedCount = 0;
    private int mScreenWidth = 0;
    /**
     * Last public IP from fetchIP; once non-null, later unforced fetchIP calls return early.
     */
    private String mIPAddress;

    public static SameApplication getInstance() {
        return sameApp;
    }

    public static Context getAppContext() {
        return sameApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sameApp = this;
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache dir is the fallback.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        cacheDir = dir == null ? null : dir.getAbsolutePath();
        OPEN_LOG = PreferencesUtils.getPrefs(this).getBoolean(PreferencesUtils.KEY_OPEN_LOG, false);
        // The tracker feeds mActivities, mCurrentActivity and mStartedCount for the rest of the
        // process.
        registerActivityLifecycleCallbacks(new ActivityTracker());

        ActiveAndroid.initialize(this);
        RequestManager.getInstance().init(this);
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCache(UILUtils.getDiskCache())
                .memoryCache(UILUtils.getMemoryCache())
                .diskCacheFileNameGenerator(UILUtils.getFileNameGenerator())
                .defaultDisplayImageOptions(UILUtils.getDisplayImageOptions())
                .build());
        HttpAPI.prepare();
        mHttp = new HttpAPI.HttpAPIShortcuts(this);
        mActionInterpreter = new RemoteActionInterpreter(this);
        // Subscribes this instance so onEvent below receives NetworkChangeEvent posts.
        EventBus.getDefault().register(this);
        // 分享结果由 ShareData 上报；它是进程里的单例，只登记一次
        if (!EventBus.getDefault().isRegistered(ShareData.getInstance())) {
            EventBus.getDefault().register(ShareData.getInstance());
        }

        PushUtils.initPush(this);
        SameAnalyticHelper.init();

        // The chat service starts at launch only when a user is already logged in; otherwise
        // doLogin starts it.
        if (LocalUserInfoUtils.isLogin()) {
            ChatServiceController.startService();
        }
    }

    /**
     * Runs for each NetworkChangeEvent and forwards it to Urls.onNetworkChanged.
     */
    public void onEvent(NetworkChangeEvent event) {
        Urls.getInstance().onNetworkChanged();
    }

    /**
     * 登录成功：保存 token 和用户，开启推送和聊天
     */
    public void doLogin(String token, LoginUserDto user) {
        LocalUserInfoUtils userInfo = LocalUserInfoUtils.getSharedInstance();
        // A null token or user leaves the stored value untouched, so a partial update keeps the
        // rest of the saved login.
        if (token != null) {
            userInfo.setUserToken(token);
        }
        if (user != null) {
            userInfo.setUserId(user.getUserId());
            userInfo.setIsStaff(user.is_staff);
            userInfo.setUser(user);
        }
        // Push and chat start even when both arguments are null.
        PushUtils.getPushUtils().onLogin(this);
        ChatServiceController.startService();
    }

    public void logout(boolean forced) {
        logout(forced, null);
    }

    /**
     * 退出登录：清掉本地用户，停止推送和聊天，回到未登录首页
     */
    public void logout(boolean forced, String reason) {
        LogUtils.i(TAG, "logout forced=" + forced);
        // commit writes synchronously, so the user-info file is already empty by the time push and
        // chat are told to stop.
        getSharedPreferences(LocalUserInfoUtils.SP_USERINFO_FILENAME, Context.MODE_PRIVATE).edit().clear().commit();
        PushUtils.getPushUtils().onLogout(this);
        ChatServiceController.stopSerivce(true);
        NotificationUtils.cancelAllNotification();
        LocalActionsHelper.clearSettings();
        // Only a forced logout passes reason on to the logged-out screen; a voluntary logout
        // ignores it.
        if (forced) {
            ActivityUtils.startNoLoginActivityOnFroceLogout(this, reason);
        } else {
            ActivityUtils.startNoLoginActivity(this);
        }
    }

    /**
     * 退出应用：关掉所有页面
     */
    public void exitApp(Activity activity) {
        // Iterates over a copy so that removals made by onActivityDestroyed cannot disturb the
        // loop.
        for (Activity a : new ArrayList<Activity>(mActivities)) {
            a.finish();
        }
        // The given activity is finished too, even if it is not in the tracked list.
        activity.finish();
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * 取本机的公网 IP
     */
    public void fetchIP(boolean force) {
        // An unforced call does nothing once an address is known; force always sends a new
        // request.
        if (!force && mIPAddress != null) {
            return;
        }
        mHttp.getDTO(Urls.FETCH_REAL_IP, IPAddressDto.class, new HttpAPI.Listener<IPAddressDto>() {
            @Override
            public void onSuccess(IPAddressDto result, String detail) {
                super.onSuccess(result, detail);
                // A null result keeps the previous address.
                if (result != null) {
                    setIPAddress(result.ip);
                }
            }
        });
    }

    public void setIPAddress(String ip) {
        mIPAddress = ip;
    }

    /**
     * 上传手机通讯录
     */
    public void uploadMobileContacts() {
        List<ContactUtils.MobileContactBean> contacts = ContactUtils.getAllMobileContacts(this);
        // No request is sent when contacts cannot be read or the address book is empty.
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        // All contacts go as one JSON string under the key contacts; the bare listener adds
        // nothing beyond the base behaviour.
        mHttp.postEmptyDTOTransparent(Urls.UPLOAD_MOBILE_CONTACTS,
                mHttp.map("contacts", GsonHelper.getGson().toJson(contacts)), new HttpAPI.Listener<com.nortarix.android.bean.BaseDto>());
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public void setScreenWidth(int width) {
        mScreenWidth = width;
    }

    /**
     * 本机的设备号，第一次用到时生成并保存
     */
    public static String getDeviceId_2() {
        // The id lives in the default preference file under device_id_2; the first call creates a
        // random UUID and commits it, so later calls and restarts return the same value until app
        // data is cleared.
        SharedPreferences prefs = sameApp.getSharedPreferences(PreferencesUtils.DEFAULT_SHARED_PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("device_id_2", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id_2", id).commit();
        }
        return id;
    }

    public static boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) sameApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Returns false when the service is missing or there is no active network, and a network
        // that is still connecting also counts as none.
        return info != null && info.isConnected();
    }

    /**
     * Updates mActivities, mCurrentActivity and mStartedCount from the activity lifecycle.
     */
    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            mActivities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // 从后台回到前台：统计一次打开
            if (isAppInBackground) {
                SameAnalyticHelper.onAppResume();
            }
            // Counting starts rather than resumes keeps the count above zero while moving between
            // activities: B starts (count 2) before A stops (count 1).
            mStartedCount++;
            isAppInBackground = false;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCurrentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedCount--;
            // For example, with one visible activity and the user going home, the count drops from
            // 1 to 0 and the flag turns true, so the next start logs a resume.
            isAppInBackground = mStartedCount <= 0;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The current activity is cleared only if it is the one being destroyed, so a newer
            // resumed activity keeps its place.
            mActivities.remove(activity);
            if (mCurrentActivity == activity) {
                mCurrentActivity = null;
            }
        }
    }
}
