/*
 * Reads this app's own package data: the version name and code from PackageInfo, plus a server
 * version code and a push type from manifest metadata. If the package lookup fails, each getter
 * falls back: an empty name, a code of -1, a null server code or the default push type. MIPUSH and
 * JPUSH are the push type values, and MIPUSH is the default.
 */
package com.nortarix.android.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.nortarix.android.app.SameApplication;

public class VersionUtils {

    public static final String MIPUSH = "mi-uid";
    public static final String JPUSH = "j-uid";
    public static final String DEFAULT_PUSH = MIPUSH;

    public static String getVersionName() {
        String versionName = "";
        try {
            PackageInfo pi = SameApplication.sameApp.getPackageManager().getPackageInfo(SameApplication.sameApp.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getVersionCode() {
        int versionCode = -1;
        try {
            PackageInfo pi = SameApplication.sameApp.getPackageManager().getPackageInfo(SameApplication.sameApp.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns null when there is no metadata; if metadata exists without this key, Bundle.getInt
     * yields 0.
     */
    public static Integer getServerVersionCode() {
        Integer versionCode = null;
        try {
            ApplicationInfo ai = SameApplication.sameApp.getPackageManager().getApplicationInfo(SameApplication.sameApp.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                versionCode = ai.metaData.getInt("SERVER_VERSION_CODE");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Starts as MIPUSH; once metadata exists, its value replaces the default, and Bundle.getString
     * gives null for an absent key.
     */
    public static String getPushToken() {
        String token = MIPUSH;
        try {
            ApplicationInfo ai = SameApplication.sameApp.getPackageManager().getApplicationInfo(SameApplication.sameApp.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                token = ai.metaData.getString("PUSH_TYPE_KEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return token;
    }
}
