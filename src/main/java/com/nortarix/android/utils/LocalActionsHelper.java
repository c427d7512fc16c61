/*
 * Picks which server-configured local action (a web page shown at a trigger point such as the
 * splash screen) to show, and keeps those pages downloaded. Action lists come from the current
 * server config, or from a bundled raw JSON file when the config has none. Each action's
 * conditions are tested against counters in SharedPreferences, the clock, user state and health
 * data. getLocalAction first runs a preload pass to find the async conditions ("health", "check")
 * and starts those requests; every completion re-enters getLocalActionWithAsyncActionDone, which
 * chooses only once every async flag is true. onSplash starts this flow and also starts a download
 * loop that repeats every five minutes.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.LocalActionDto;
import com.nortarix.android.bean.LocalActionsDto;
import com.nortarix.android.bean.ServerConfigDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.LedongliService;
import com.nortarix.android.webviewjavascriptbridge.WebViewJavascriptBridge;
import com.nortarix.android.widget.SplashDialog;
import com.nortarix.android.widget.WebViewCommonHandlers;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshWebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only static members; the schedule handler, the cached default actions and checkResult are shared
 * by every caller in the process.
 */
public class LocalActionsHelper {
    static final String TAG = "LocalActionsHelper";

    /**
     * When true, getCachedLocalActions ignores the server config and always returns the bundled
     * defaults.
     */
    static boolean DEBUG_LOCAL_ACTIONS = false;

    /**
     * Response of the local-action-status request: enabled ids go into checkResult as true, and
     * disabled ids get their appearance count stored as -1, which isLocalActionValid rejects on
     * every later run.
     */
    public static class LocalActionsShouldShowDTO {
        public String[] disabled_ids;
        public String[] enabled_ids;
    }

    /**
     * Receives the chosen action and the data its conditions collected (keys such as
     * "same.version" plus "action.id"), or null and null when no action qualifies.
     */
    public static interface GetLocalActionCallback {
        void callback(LocalActionDto localAction, HashMap<String, Object> webViewJavascriptConfig);
    }

    /**
     * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
     * first initialises this class.
     */
    static Handler downloadScheduleHandler = new Handler();
    /**
     * Each run downloads and then reschedules itself through kickOffNextDownload, which forms a
     * loop every five minutes for the life of the process.
     */
    static Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            downloadLocalActions();
            kickOffNextDownload();
        }
    };
    /**
     * Requests each action's body URL through the shared HTTP client, skipping actions that
     * already pass the "downloaded|" check. meetCondition later reads the response back with
     * HttpAPI.getCache under the same URL, so a successful GET is what makes an action count as
     * downloaded.
     */
    static void doDownloadLocalActions(LocalActionsDto localActions) {
        if (localActions == null || localActions.actions == null) {
            return;
        }

        StatisticEventUtils.onEvent("la-download-splashes");

        for (final LocalActionDto a : localActions.actions) {
            if (a == null || a.body == null || TextUtils.isEmpty(a.body.url)) {
                continue;
            }

            // Reuses the same test an action's own "downloaded|" condition runs; the text after
            // the bar is ignored for this type, and the null data map is never written on that
            // branch.
            if (meetCondition("downloaded|", a, null)) {
                LogUtils.i(TAG, "已下载: " + a.getId());
                continue;
            }

            LogUtils.i(TAG, "下载: " + a.getId());
            (SameApplication.sameApp.mHttp).getDTO(a.body.url, String.class, new HttpAPI.Listener<String>() {
                @Override
                public void onSuccess(String htmlContent, String result) {
                    super.onSuccess(htmlContent, result);

                    // An empty content_md5 accepts any body; otherwise the hex MD5 of the text
                    // must match, ignoring case.
                    if (TextUtils.isEmpty(a.body.content_md5) || a.body.content_md5.equalsIgnoreCase(MD5Util.Md5(htmlContent))) {
                        StatisticEventUtils.onEvent("la-downloaded-splash", Util.map("result", "success", "url", a.getId()));
                    } else {
                        LogUtils.e(TAG, "download error md5 mismatch: "
                                + a.body.content_md5 + " "
                                + MD5Util.Md5(htmlContent));
                        // Clearing the cached response makes "downloaded" fail for this URL, so
                        // the next pass fetches it again.
                        HttpAPI.clearGetCache(a.body.url);
                        StatisticEventUtils.onEvent("la-downloaded-splash", Util.map("result", "mismatch", "url", a.getId()));
                    }
                }

                @Override
                public void onFail(int status, String errorMessage) {
                    super.onFail(status, errorMessage);

                    StatisticEventUtils.onEvent("la-downloaded-splash", Util.map("result", "fail", "url", a.getId()));
                }
            });
        }
    }
    /**
     * Off Wi-Fi it returns at once and the loop retries five minutes later. On a config response
     * it falls back to the bundled actions when the config carries none, so the default pages are
     * still fetched.
     */
    static void downloadLocalActions() {
        LogUtils.i(TAG, "尝试下载首屏");
        if (!NetworkUtils.isWifi(SameApplication.sameApp)) {
            LogUtils.i(TAG, "没有wifi，5分钟后再尝试下载首屏");
            return;
        }

        ServerConfigUtils.requestServerConfig(20 * 60 * 1000,
                new HttpAPI.Listener<ServerConfigDto>() {
                    @Override
                    public void onSuccess(ServerConfigDto serverConfigDto, String result) {
                        super.onSuccess(serverConfigDto, result);

                        doDownloadLocalActions(serverConfigDto.actions != null ? serverConfigDto.actions : getDefaultLocalActions());
                    }
                }
        );
    }
    /**
     * Removing the pending runnable before posting keeps at most one download queued, even though
     * both the runnable and onSplash call this.
     */
    static void kickOffNextDownload() {
        downloadScheduleHandler.removeCallbacks(downloadRunnable);
        downloadScheduleHandler.postDelayed(downloadRunnable, 5 * 60 * 1000);
    }
    /**
     * Parsed lazily and kept for the process; it stays null after a failed parse, so the next call
     * tries again.
     */
    static LocalActionsDto defaultLocalActions = null;
    /**
     * Reads the whole raw resource into a buffer sized by available() and parses it with Gson; any
     * exception returns null without caching anything.
     */
    public static LocalActionsDto getDefaultLocalActions() {
        if (null != defaultLocalActions) {
            return defaultLocalActions;
        }

        InputStream inputStream = null;
        try {
            inputStream = SameApplication.sameApp.getResources().openRawResource(R.raw.local_actions);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);

            defaultLocalActions = GsonHelper.getGson().fromJson(new String(buffer), LocalActionsDto.class);
        } catch (Exception e) {
            return null;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return defaultLocalActions;
    }
    /**
     * Source of actions for the choosing path: bundled defaults in debug mode or when there is no
     * config or no config actions, otherwise the config's actions.
     */
    static LocalActionsDto getCachedLocalActions() {
        if (DEBUG_LOCAL_ACTIONS) {
            return getDefaultLocalActions();
        }

        ServerConfigDto serverConfigDto = ServerConfigUtils.getCurrentConfig();
        if (null == serverConfigDto || serverConfigDto.actions == null) {
            return getDefaultLocalActions();
        }

        return serverConfigDto.actions;
    }


    /**
     * Returns exactly -1, 0 or 1; callers compare the result with == against these values, so any
     * other magnitude would break their checks.
     */
    static int compareInteger(int x, int y) {
        if (x == y) {
            return 0;
        }
        return x < y ? -1 : 1;
    }
    /**
     * Compares the calendar's day with "Y/M/D" or "M/D", converting Calendar's 0-based month to
     * 1-based. The two-part form ignores the year: on 2017/1/5, "12/18" gives month 1 vs 12, so
     * -1. Any other shape throws Error, which passes through catch (Exception) handlers.
     */
    static int compareDate(Calendar c, String date) {
        String[] d = date.split("/");
        if (d.length == 3) {
            int r = compareInteger(c.get(Calendar.YEAR), Integer.parseInt(d[0]));
            if (0 != r) {
                return r;
            }
            r = compareInteger(c.get(Calendar.MONTH) + 1, Integer.parseInt(d[1]));
            if (0 != r) {
                return r;
            }
            r = compareInteger(c.get(Calendar.DAY_OF_MONTH), Integer.parseInt(d[2]));
            if (0 != r) {
                return r;
            }
            return 0;
        } else if (d.length == 2) {
            int r = compareInteger(c.get(Calendar.MONTH) + 1, Integer.parseInt(d[0]));
            if (0 != r) {
                return r;
            }
            r = compareInteger(c.get(Calendar.DAY_OF_MONTH), Integer.parseInt(d[1]));
            if (0 != r) {
                return r;
            }
            return 0;
        } else {
            throw new Error("date format error: " + date);
        }
    }
    /**
     * Same scheme for "H:M:S" or "H:M" on the 24-hour clock. The two-part form ignores seconds, so
     * "12:00" compares equal for the whole minute from 12:00:00 to 12:00:59.
     */
    static int compareTime(Calendar c, String time) {
        String[] t = time.split(":");
        if (t.length == 3) {
            int r = compareInteger(c.get(Calendar.HOUR_OF_DAY), Integer.parseInt(t[0]));
            if (0 != r) {
                return r;
            }
            r = compareInteger(c.get(Calendar.MINUTE), Integer.parseInt(t[1]));
            if (0 != r) {
                return r;
            }
            r = compareInteger(c.get(Calendar.SECOND), Integer.parseInt(t[2]));
            if (0 != r) {
                return r;
            }
            return 0;
        } else if (t.length == 2) {
            int r = compareInteger(c.get(Calendar.HOUR_OF_DAY), Integer.parseInt(t[0]));
            if (0 != r) {
                return r;
            }
            r = compareInteger(c.get(Calendar.MINUTE), Integer.parseInt(t[1]));
            if (0 != r) {
                return r;
            }
            return 0;
        } else {
            throw new Error("time format error: " + time);
        }
    }
    /**
     * An offset such as "+8" becomes the zone "GMT+8"; with none, the device zone is used. An
     * empty date or time adds no constraint, single values must match exactly, and both ends of a
     * range are inclusive.
     */
    static boolean dateTimeMatch(String date, String time, String timezone) {
        TimeZone tz = TimeZone.getDefault();
        if (!TextUtils.isEmpty(timezone)) {
            tz = TimeZone.getTimeZone("GMT" + timezone);
        }
        Calendar c = Calendar.getInstance(tz);

        if (!TextUtils.isEmpty(date)) {
            String[] d = date.split("\\-");
            String[] s0 = d[0].split("/");
            String[] s1 = d.length == 2 ? d[1].split("/") : s0;
            // Wrap is detected only when both ends are month/day: "12/18-1/18" gives 1218 > 118.
            // On 1/5, compareDate returns -1 against 12/18 and -1 against 1/18, so the pair is not
            // (-1, 1) and the date passes; on 6/1 it returns -1 and 1, so it fails.
            if (d.length == 2 && s0.length == 2 && s1.length == 2
                    && Integer.parseInt(s0[0]) * 100 + Integer.parseInt(s0[1])
                    > Integer.parseInt(s1[0]) * 100 + Integer.parseInt(s1[1])) {
                // A month/day range spanning New Year passes on or after the start or on or before the end.
                if (-1 == compareDate(c, d[0])
                        && 1 == compareDate(c, d[1])) {
                    return false;
                }
            } else if (d.length == 2) {
                // Ordinary range: before the start or after the end fails. With full dates,
                // "2016/12/18-2017/1/18" on 2017/1/20 gives 1 against the end and fails.
                if (-1 == compareDate(c, d[0])
                        || 1 == compareDate(c, d[1])) {
                    return false;
                }
            } else if (d.length == 1) {
                // A single "M/D" such as "12/18" matches December 18 of every year; "Y/M/D"
                // matches one day.
                if (0 != compareDate(c, d[0])) {
                    return false;
                }
            } else {
                return false;
            }
        }

        if (!TextUtils.isEmpty(time)) {
            String[] t = time.split("\\-");
            // Time ranges have no wrap handling, so "22:00-02:00" never passes: no time is both at
            // or after 22:00 and at or before 02:00.
            if (t.length == 2) {
                if (-1 == compareTime(c, t[0])
                        || 1 == compareTime(c, t[1])) {
                    return false;
                }
            } else if (t.length == 1) {
                if (0 != compareTime(c, t[0])) {
                    return false;
                }
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * clearSettings removes only keys that start with this prefix. The health keys below start
     * "LocalActionsHelper_" but not "LocalActionsHelper_SETTINGS", so they survive clearing.
     */
    static String SETTINGS_COMMON_PREFIX = "LocalActionsHelper_SETTINGS";
    static String SETTINGS_HEALTH_UPDATE_TIME = "LocalActionsHelper_HEALTH_UPDATE_TIME";
    static String SETTINGS_HEALTH_LAST_STEP = "LocalActionsHelper_HEALTH_LAST_STEP";
    static String SETTINGS_HEALTH_LAST_KM = "LocalActionsHelper_HEALTH_LAST_KM";
    static String SETTINGS_HEALTH_LAST_AVAILABLE = "LocalActionsHelper_HEALTH_LAST_AVAILABLE";
    /**
     * The per-action keys append the action id to these prefixes, which gives one counter and one
     * timestamp per action.
     */
    static String SETTINGS_SHOW_COUNT_PREFIX = SETTINGS_COMMON_PREFIX + "_SHOW_COUNT_";
    static String SETTINGS_SHOW_TIME_PREFIX = SETTINGS_COMMON_PREFIX + "_SHOW_TIME_";
    static String SETTINGS_CLOSING_COUNT_PREFIX = SETTINGS_COMMON_PREFIX + "_CLOSING_COUNT_";
    static String SETTINGS_CLOSING_TIME_PREFIX = SETTINGS_COMMON_PREFIX + "_CLOSING_TIME_";
    /**
     * Only the time of the latest close is stored, so the full count is returned whenever that
     * close is recent: one close 40 days ago plus one today yields 2. The 1000l literal keeps the
     * 30-day span of 2,592,000,000 ms in long arithmetic, above int range.
     */
    public static int getClosingCount(LocalActionDto localAction) {
        SharedPreferences prefs = PreferencesUtils.getPrefs(SameApplication.sameApp);
        // only closings within the last 30 days count
        int count = prefs.getInt(SETTINGS_CLOSING_COUNT_PREFIX + localAction.getId(), 0);
        if (count <= 0) {
            return 0;
        }
        long time = prefs.getLong(SETTINGS_CLOSING_TIME_PREFIX + localAction.getId(), 0);
        if (time <= System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000l) {
            return 0;
        }
        return count;
    }
    /**
     * Increments the count and stamps the time of this close. commit writes synchronously and
     * returns false on failure, and apply is then tried as a fallback.
     */
    public static void addClosingCount(LocalActionDto localAction) {
        SharedPreferences prefs = PreferencesUtils.getPrefs(SameApplication.sameApp);
        LogUtils.i(TAG, "addClosingCount: " + localAction.getId() + " " + (prefs.getInt(SETTINGS_CLOSING_COUNT_PREFIX + localAction.getId(), 0) + 1));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SETTINGS_CLOSING_COUNT_PREFIX + localAction.getId(),
                prefs.getInt(SETTINGS_CLOSING_COUNT_PREFIX + localAction.getId(), 0) + 1);
        editor.putLong(SETTINGS_CLOSING_TIME_PREFIX + localAction.getId(), System.currentTimeMillis());
        if (!editor.commit()) {
            editor.apply();
        }
    }
    /**
     * Only the count is zeroed; the old timestamp stays, and getClosingCount ignores it once the
     * count is 0.
     */
    public static void resetClosingCount(LocalActionDto localAction) {
        LogUtils.i(TAG, "resetClosingCount: " + localAction.getId());
        SharedPreferences prefs = PreferencesUtils.getPrefs(SameApplication.sameApp);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SETTINGS_CLOSING_COUNT_PREFIX + localAction.getId(), 0);
        if (!editor.commit()) {
            editor.apply();
        }
    }

    /**
     * 0 when the action has never been shown; a negative value means the server check disabled it.
     */
    public static int getAppearanceCount(String localActionId) {
        SharedPreferences prefs = PreferencesUtils.getPrefs(SameApplication.sameApp);
        return prefs.getInt(SETTINGS_SHOW_COUNT_PREFIX + localActionId, 0);
    }
    static long getAppearanceTime(String localActionId) {
        SharedPreferences prefs = PreferencesUtils.getPrefs(SameApplication.sameApp);
        return prefs.getLong(SETTINGS_SHOW_TIME_PREFIX + localActionId, 0);
    }
    /**
     * Milliseconds since the last show. When the action has never been shown, the fixed constant
     * is returned as the elapsed time instead.
     */
    public static long getAppearanceTimeToNow(String localActionId) {
        long lastTime = getAppearanceTime(localActionId);
        return 0 == lastTime ? 1471228928 : System.currentTimeMillis() - lastTime;
    }
    public static void setAppearanceCount(String localActionId, int count) {
        SharedPreferences prefs = PreferencesUtils.getPrefs(SameApplication.sameApp);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SETTINGS_SHOW_COUNT_PREFIX + localActionId, count);
        editor.commit();
    }
    /**
     * A negative addCount overwrites the count rather than adding to it, which is how an action is
     * disabled with -1. On the adding path a stored negative is raised to 0 first, and the show
     * time is stamped only on that path.
     */
    public static void addAppearanceCount(String localActionId, int addCount) {
        if (addCount < 0) {
            setAppearanceCount(localActionId, addCount);
            return;
        }

        int count = Math.max(0, getAppearanceCount(localActionId));
        setAppearanceCount(localActionId, count + addCount);

        SharedPreferences prefs = PreferencesUtils.getPrefs(SameApplication.sameApp);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SETTINGS_SHOW_TIME_PREFIX + localActionId, System.currentTimeMillis());
        editor.commit();
    }
    /**
     * Removes every show and closing key for every action in one commit, and commits only when
     * something was removed.
     */
    public static void clearSettings() {
        SharedPreferences prefs = PreferencesUtils.getPrefs(SameApplication.sameApp);
        SharedPreferences.Editor editor = prefs.edit();
        boolean needCommit = false;
        for (String key : prefs.getAll().keySet()) {
            if (key == null || !key.startsWith(SETTINGS_COMMON_PREFIX)) {
                continue;
            }
            editor.remove(key);
            needCommit = true;
        }
        if (needCommit) {
            editor.commit();
        }
    }

    /**
     * Result of the last "check" request: set to null before each request and filled only on
     * success. An id that is missing, or the whole map being null, makes "check|" conditions fail.
     */
    static Map<String, Boolean> checkResult = null;
    /**
     * Returns null when no async type occurs, and callers read null as "purely synchronous".
     * Matching is a case-insensitive substring search, so "Health|step>50" yields {"health"}.
     */
    static Set<String> getAsyncConditions(String condition) {
        if (null == condition) {
            return null;
        }

        Set<String> r = null;
        if (condition.toLowerCase().contains("health|")) {
            if (r == null) {
                r = new HashSet<>();
            }
            r.add("health");
        }
        if (condition.toLowerCase().contains("check|")) {
            if (r == null) {
                r = new HashSet<>();
            }
            r.add("check");
        }
        return r;
    }
    /**
     * Rejects, in order: a disabled action (count below 0); two or more recent closes unless
     * by_pass_continuous_close_check is set; a reached appearance cap (appearance_count 3, shown 3
     * times); then any failed condition. An appearance_count of 0 means no cap. In the preload
     * pass, async conditions are skipped so the action stays a candidate.
     */
    static boolean isLocalActionValid(String on, LocalActionDto d, boolean isPreLoad, HashMap<String, Object> conditionsData) {
        int appearanceCount = getAppearanceCount(d.getId());
        if (appearanceCount < 0) {
            LogUtils.i(TAG, String.format("action 被禁止了: %s", d.getId()));
            return false;
        } else if (d.by_pass_continuous_close_check == 0) {
            int continuousClosingCount = getClosingCount(d);
            if (continuousClosingCount >= 2) {
                LogUtils.i(TAG, String.format("action 被连续关闭了%d次: %s", continuousClosingCount, d.getId()));
                return false;
            }
        }
        if (d.appearance_count > 0 && appearanceCount >= d.appearance_count) {
            LogUtils.i(TAG, String.format("action show 够了: %s (%d %d)", d.getId(), d.appearance_count, appearanceCount));
            return false;
        } else {
            if (d.conditions != null) {
                for (String c : d.conditions) {
                    if (isPreLoad && getAsyncConditions(c) != null) {
                        continue;
                    }
                    if (!meetCondition(c, d, conditionsData)) {
                        LogUtils.i(TAG, String.format("action 不符合条件: %s => %s", d.getId(), c));
                        return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * Conditions have the form "type|inner", with the type matched ignoring case. A missing bar,
     * an empty type or an unknown type gives false. Comparisons that pass record "type.key" and
     * the value in conditionsData for the page to read.
     */
    static boolean meetCondition(String condition, LocalActionDto d, HashMap<String, Object> conditionsData) {
        int p = condition.indexOf("|");
        if (p < 0) {
            return false;
        }
        String type = condition.substring(0, p);
        if (TextUtils.isEmpty(type)) {
            return false;
        }
        String inner = condition.substring(p + 1);

        if (type.equalsIgnoreCase("downloaded")) {
            // downloaded|ad0516
            if (!TextUtils.isEmpty(d.body.url_local)) {
                return existsLocalUrl(d.body.url_local);
            }
            String htmlContent = (String) HttpAPI.getCache(d.body.url, String.class, false);
            return !TextUtils.isEmpty(htmlContent)
                    && (TextUtils.isEmpty(d.body.content_md5)
                    || d.body.content_md5.equalsIgnoreCase(MD5Util.Md5(htmlContent)));
        }
        else if (type.equalsIgnoreCase("date")) {
            // date|2016/12/18-2017/1/18@+8
            // date|12/18-1/18@+8
            // date|2016/12/18@+8
            // date|12/18@+8
            String[] s = inner.split("\\@");
            if (s.length == 2) {
                return dateTimeMatch(s[0], null, s[1]);
            } else if (s.length == 1) {
                return dateTimeMatch(s[0], null, null);
            } else {
                return false;
            }
        } else if (type.equalsIgnoreCase("time")) {
            // time|12:00:00-24:00:00@+8
            // time|12:00-24:00@+8
            String[] s = inner.split("\\@");
            if (s.length == 2) {
                return dateTimeMatch(null, s[0], s[1]);
            } else if (s.length == 1) {
                return dateTimeMatch(null, s[0], null);
            } else {
                return false;
            }
        } else if (type.equalsIgnoreCase("health")) {
            // health|km=0
            // health|step>50
            String[] s = inner.split("[<=>]");
            int op = 0;
            if (inner.indexOf("<") != -1) {
                op = -1;
            } else if (inner.indexOf(">") != -1) {
                op = 1;
            } else if (inner.indexOf("=") != -1) {
                op = 0;
            } else {
                return false;
            }
            if (s.length != 2) {
                return false;
            }
            // The values come from the last successful health query and read as 0 when never
            // stored; "available" is set to 1 only by a successful query.
            float v = 0;
            if ("km".equalsIgnoreCase(s[0])) {
                v = PreferencesUtils.getPrefs(SameApplication.sameApp).getFloat(SETTINGS_HEALTH_LAST_KM, 0);
            } else if ("step".equalsIgnoreCase(s[0])) {
                v = PreferencesUtils.getPrefs(SameApplication.sameApp).getFloat(SETTINGS_HEALTH_LAST_STEP, 0);
            } else if ("available".equalsIgnoreCase(s[0])) {
                v = PreferencesUtils.getPrefs(SameApplication.sameApp).getInt(SETTINGS_HEALTH_LAST_AVAILABLE, 0);
            } else {
                return false;
            }
            float f = Float.parseFloat(s[1]);
            if (op != Float.compare(v, f)) {
                return false;
            }

            // Records, for example, "health.step" with "1234.0", or "0" when the value is zero.
            // conditionsData must be non-null here; only the "downloaded" call passes null, and it
            // never reaches this branch.
            conditionsData.put(type + "." + s[0].toLowerCase(), v == 0 ? "0" : Float.toString(v));
            return true;
        } else if (type.equalsIgnoreCase("same")) {
            // same|logged_in=1
            // same|android=1
            // same|ios=0
            // same|version>449
            // same|uid=123
            // same|profile_empty=1
            String[] s = inner.split("[<=>]");
            int op = 0;
            if (inner.indexOf("<") != -1) {
                op = -1;
            } else if (inner.indexOf(">") != -1) {
                op = 1;
            } else if (inner.indexOf("=") != -1) {
                op = 0;
            } else {
                return false;
            }
            if (s.length != 2) {
                return false;
            }
            int v = 0;
            if ("logged_in".equalsIgnoreCase(s[0])) {
                v = LocalUserInfoUtils.isLogin() ? 1 : 0;
            } else if ("android".equalsIgnoreCase(s[0])) {
                v = 1;
            } else if ("ios".equalsIgnoreCase(s[0])) {
                v = 0;
            } else if ("version".equalsIgnoreCase(s[0])) {
                v = 448;
            } else if ("uid".equalsIgnoreCase(s[0])) {
                v = (int) LocalUserInfoUtils.getSharedInstance().getUserId();
            } else if ("profile_empty".equalsIgnoreCase(s[0])) {
                v = LocalUserInfoUtils.getSharedInstance().isProfileEmpty() ? 1 : 0;
            } else {
                return false;
            }
            int f = Integer.parseInt(s[1]);
            if (op != compareInteger(v, f)) {
                return false;
            }

            conditionsData.put(type + "." + s[0].toLowerCase(), Integer.toString(v));
            return true;
        } else if (type.equalsIgnoreCase("my")) {
            // my|last_show_time>12:00
            // my|last_show_time>43203
            String[] s = inner.split("[<=>]");
            int op = 0;
            if (inner.indexOf("<") != -1) {
                op = -1;
            } else if (inner.indexOf(">") != -1) {
                op = 1;
            } else if (inner.indexOf("=") != -1) {
                op = 0;
            } else {
                throw new Error("format error: " + condition);
            }
            if (s.length != 2) {
                throw new Error("format error: " + condition);
            }
            int v;
            if ("last_show_time".equalsIgnoreCase(s[0])) {
                // Seconds since this action was last shown, truncated from milliseconds.
                v = (int) (getAppearanceTimeToNow(d.getId()) / 1000);
            } else {
                throw new Error("format error: " + condition);
            }
            int f;
            // "H:M" is a duration, not a clock time: "12:00" becomes 12*3600 + 0*60 = 43200
            // seconds, so "my|last_show_time>12:00" passes once more than twelve hours have passed
            // since the last show.
            Pattern pattern = Pattern.compile("^(\\d+)\\:(\\d+)$");
            Matcher m = pattern.matcher(s[1]);
            if (m.matches()) {
                f = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60;
            } else {
                f = Integer.parseInt(s[1]);
            }
            if (op != compareInteger(v, f)) {
                return false;
            }

            conditionsData.put(type + "." + s[0].toLowerCase(), Integer.toString(v));
            return true;
        } else if (type.equalsIgnoreCase("check")) {
            // Uses the raw id field, the same value the check request sent; an action without an
            // id can never pass.
            if (TextUtils.isEmpty(d.id)) {
                return false;
            }

            return checkResult != null && checkResult.containsKey(d.id) && checkResult.get(d.id).booleanValue();
        } else {
            return false;
        }
    }
    /**
     * Called after each async completion and once directly. It returns while any flag is false, so
     * the choice is made once, by whichever caller finds every flag true. The first action in list
     * order whose on matches (ignoring case) and that passes full validation wins.
     */
    static void getLocalActionWithAsyncActionDone(HashMap<String, Boolean> asyncDone, String on, LocalActionsDto localActions, GetLocalActionCallback c) {
        if (null == asyncDone) {
            return;
        }
        for (String asyncType : asyncDone.keySet()) {
            if (asyncDone.get(asyncType).booleanValue()) {
                continue;
            }
            LogUtils.i(TAG, "异步条件不ready：" + asyncType);
            return;
        }

        // final choose
        LogUtils.i(TAG, "异步ready");
        if (localActions != null && localActions.actions != null) {
            for (LocalActionDto d : localActions.actions) {
                if (!on.equalsIgnoreCase(d.on)) {
                    continue;
                }
                HashMap<String, Object> conditionsData = new HashMap<>();
                boolean approved = isLocalActionValid(on, d, false, conditionsData);
                if (!approved) {
                    continue;
                }

                LogUtils.i(TAG, String.format("action 通过了重重考验: %s", d.getId()));
                // The show is counted before the callback, so it counts even if the page later
                // fails to load.
                LocalActionsHelper.addAppearanceCount(d.getId(), 1);
                conditionsData.put("action.id", d.getId());
                c.callback(d, conditionsData);
                return;
            }
        }

        // Reached with an empty or null action list too, so the caller always gets an answer once
        // the async work is done.
        c.callback(null, null);
    }
    /**
     * Preload pass. Each action for this trigger is validated with async conditions skipped, and
     * each survivor is listed under every async type its conditions use. An action with
     * ["health|step>50","date|12/18"] that passes on 12/18 gives {"health":[action]}. A null
     * trigger or no actions gives an empty map, and the shared conditionsData is discarded.
     */
    public static Map<String, List<LocalActionDto>> getNeededAsyncConditions(String on, LocalActionsDto localActions) {
        Map<String, List<LocalActionDto>> asyncNeeded = new HashMap<>();

        if (null == on || localActions == null || localActions.actions == null) {
            return asyncNeeded;
        }

        HashMap<String, Object> conditionsData = new HashMap<>();
        for (LocalActionDto d : localActions.actions) {
            if (!on.equalsIgnoreCase(d.on) || d.conditions == null) {
                continue;
            }
            Set<String> actionAsyncNeeded = null;
            boolean approved = isLocalActionValid(on, d, true, conditionsData);
            if (!approved) {
                continue;
            }
            for (String c : d.conditions) {
                Set<String> asyncConditions = getAsyncConditions(c);
                if (null == asyncConditions) {
                    continue;
                }
                if (actionAsyncNeeded == null) {
                    actionAsyncNeeded = new HashSet<>();
                }
                actionAsyncNeeded.addAll(asyncConditions);
            }

            if (null == actionAsyncNeeded) {
                continue;
            }

            for (String c : actionAsyncNeeded) {
                if (!asyncNeeded.containsKey(c)) {
                    asyncNeeded.put(c, new ArrayList<LocalActionDto>());
                }
                asyncNeeded.get(c).add(d);
            }
        }
        return asyncNeeded;
    }
    /**
     * Starts the async work. Health data is queried only when the stored copy is older than three
     * minutes, and the check request is sent whenever a candidate needs it. Each flag is stored as
     * false before its request is sent, so the closing direct call waits for it; when nothing was
     * started, that call chooses at once.
     */
    public static boolean getLocalAction(final String on, final LocalActionsDto localActions, final GetLocalActionCallback c) {
        Map<String, List<LocalActionDto>> asyncNeeded = getNeededAsyncConditions(on, localActions);
        final HashMap<String, Boolean> asyncDone = new HashMap<>();

        if (asyncNeeded.containsKey("health")) {
            long lastHealthUpdateTime = PreferencesUtils.getPrefs(SameApplication.sameApp).getLong(SETTINGS_HEALTH_UPDATE_TIME, 0);
            if (lastHealthUpdateTime < System.currentTimeMillis() - 3 * 60 * 1000) {
                asyncDone.put("health", false);

                LedongliService.query(SameApplication.sameApp, "step,km,calorie", new LedongliService.Listener() {
                    @Override
                    public void onCallback(boolean isNotInstalled, String error, LedongliService.LedongliData ld) {
                        // On error the stored values stay as they were, but the flag still becomes
                        // true, so the choice proceeds on older or default data.
                        if (null == error && ld != null) {
                            SharedPreferences.Editor editor = PreferencesUtils.getPrefs(SameApplication.sameApp).edit();
                            editor.putFloat(SETTINGS_HEALTH_LAST_KM, Float.valueOf(ld.km));
                            editor.putFloat(SETTINGS_HEALTH_LAST_STEP, Float.valueOf(ld.step));
                            editor.putInt(SETTINGS_HEALTH_LAST_AVAILABLE, 1);
                            editor.putLong(SETTINGS_HEALTH_UPDATE_TIME, System.currentTimeMillis());
                            editor.commit();
                        }

                        asyncDone.put("health", true);
                        getLocalActionWithAsyncActionDone(asyncDone, on, localActions, c);
                    }
                }, 1000);
            }
        }

        if (asyncNeeded.containsKey("check")) {
            // Joins the candidate ids with commas for the status query, for example "a,b".
            StringBuilder sb = new StringBuilder();
            for (LocalActionDto d : asyncNeeded.get("check")) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                if (!TextUtils.isEmpty(d.id)) {
                    sb.append(d.id);
                }
            }

            // Cleared first so an unanswered request leaves every check condition false instead of
            // reusing an older answer.
            checkResult = null;
            asyncDone.put("check", false);
            SameApplication.sameApp.mHttp.postDTOTransparent(
                    String.format("/activity/local-action-status?ids=%s", Util.urlEncode(sb.toString())),
                    HttpAPI.map("|TIMEOUT|", "1500"),
                    LocalActionsShouldShowDTO.class,
                    new HttpAPI.Listener<LocalActionsShouldShowDTO>() {
                        @Override
                        public void onSuccess(LocalActionsShouldShowDTO data, String message) {
                            super.onSuccess(data, message);

                            checkResult = new HashMap<>();
                            if (data.enabled_ids != null) {
                                for (String id : data.enabled_ids) {
                                    checkResult.put(id, true);
                                }
                            }
                            if (data.disabled_ids != null) {
                                for (String id : data.disabled_ids) {
                                    // Stored as -1, so these actions stay blocked on later
                                    // launches until their count is overwritten or clearSettings
                                    // runs.
                                    setAppearanceCount(id, -1);
                                }
                            }
                        }

                        @Override
                        public void onFail(int status, String message) {
                        }

                        @Override
                        public void onDone() {
                            super.onDone();

                            // Marks the check step done and re-runs the choice; without a
                            // successful answer, checkResult is still null and check conditions
                            // fail.
                            asyncDone.put("check", true);
                            getLocalActionWithAsyncActionDone(asyncDone, on, localActions, c);
                        }
                    });
        }
        getLocalActionWithAsyncActionDone(asyncDone, on, localActions, c);

        return false;
    }


    /**
     * Copies the cached HTML into a new temp file named with the current time, deletes older files
     * with the same prefix in that directory so only the newest copy remains, and returns its file
     * URI. With no cached content or on IOException, the original URL comes back, and doSplash
     * then classes it as remote.
     */
    static String moveCachedUrlToLocal(String url) {
        String htmlContent = (String) HttpAPI.getCache(url, String.class, false);
        if (!TextUtils.isEmpty(htmlContent)) {
            try {
                File temp = File.createTempFile("localActionsHtml_" + System.currentTimeMillis(), ".html");
                File[] olds = temp.getParentFile().listFiles();
                if (olds != null) {
                    for (File old : olds) {
                        if (old.getName().startsWith("localActionsHtml_") && !old.equals(temp)) {
                            old.delete();
                        }
                    }
                }
                FileUtils.writeTextFile(temp, htmlContent);
                return temp.toURI().toString();
            } catch (IOException e) {
            }
        }
        return url;
    }
    /**
     * Tests for the asset by opening it under local_actions/; any IOException, including a missing
     * file, means absent.
     */
    static boolean existsLocalUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        InputStream inputStream = null;
        AssetManager assetManager = SameApplication.sameApp.getResources().getAssets();
        try {
            inputStream = assetManager.open("local_actions/" + url);
            return null != inputStream;
        } catch (IOException e) {
            return false;
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * Builds the WebView asset URL under the same local_actions/ folder that existsLocalUrl tests.
     */
    static String parseLocalUrl(String urlTemplate) {
        return "file:///android_asset/local_actions/" + urlTemplate;
    }

    /**
     * setupRegularSplash runs when no action qualifies, and setupWebView runs after the action's
     * WebView has been configured on the dialog.
     */
    public interface SplashHandlerCallback {
        void setupRegularSplash();
        void setupWebView();
    }
    /**
     * Runs the choice for a trigger and builds the splash page for the result. The page source is
     * the bundled asset if present, else the cached copy, else the remote URL. When the load
     * completes, the dismiss time is set from the action's duration, or to now when the bridge
     * reports an error.
     */
    static void doSplash(String on, final SplashDialog splashDialog, final SplashHandlerCallback c) {
        LocalActionsHelper.GetLocalActionCallback getLocalActionCallback = new LocalActionsHelper.GetLocalActionCallback() {
            @Override
            public void callback(LocalActionDto d, HashMap<String, Object> conditionsData) {
                if (null != d) {
                    // A duration of 0 falls back to 6000 ms; -1 means the page stays until
                    // dismissed another way, and becomes Long.MAX_VALUE below.
                    final long duration = (0 == d.body.duration) ? 6000l : d.body.duration;
                    // Math.max never shortens an already later dismiss time, and the 7 s gives the
                    // page room to load before the splash closes.
                    splashDialog.setAutoDismissAtTime(Math.max(splashDialog.getAutoDismissAtTime(), System.currentTimeMillis() + 7000));

                    String url;
                    boolean isLocal = LocalActionsHelper.existsLocalUrl(d.body.url_local);
                    if (!isLocal) {
                        url = LocalActionsHelper.moveCachedUrlToLocal(d.body.url);
                    } else {
                        url = LocalActionsHelper.parseLocalUrl(d.body.url_local);
                    }

                    final SwipeRefreshWebView webView = new SwipeRefreshWebView(splashDialog.getHomePageActivity());
                    WebViewCommonHandlers.setupWebViewPullToRefresh(webView, url);
                    final WebViewJavascriptBridge bridge = new WebViewJavascriptBridge(splashDialog, webView.getRefreshableView(), new WebViewCommonHandlers.SameWebViewChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            super.onProgressChanged(view, newProgress);

                            // Progress of 100 is the load-finished signal, and the bridge's error
                            // state decides between closing at once and presenting the page for
                            // the duration.
                            if (newProgress >= 100) {
                                if (splashDialog.getBridge().isError()) {
                                    LogUtils.e(TAG, "splash webview 载入出错，关闭 splash");
                                    splashDialog.webviewLoadStatus = "splash_failed";
                                    splashDialog.setAutoDismissAtTime(0);
                                } else {
                                    LogUtils.i(TAG, "splash webview 载入成功，呈现 splash");
                                    splashDialog.webviewLoadStatus = "splash_finished";
                                    webView.setRefreshing(false);
                                    splashDialog.setAutoDismissAtTime(-1 == duration ? Long.MAX_VALUE : (System.currentTimeMillis() + duration));
                                    splashDialog.presentWebView();
                                }
                            }
                        }
                    });
                    // The condition data becomes the page's JavaScript config, so a page can read
                    // values such as "health.step" or "action.id".
                    bridge.webViewJavascriptConfig = conditionsData;
                    WebViewCommonHandlers.registerCommonHandles(splashDialog, bridge);

                    webView.config(bridge, url);
                    splashDialog.configAsLocalActionWebView(webView, bridge, url, d);
                    c.setupWebView();

                    String loadUrlType;
                    // The order matters: an http URL means neither the asset nor a cached copy was
                    // used. A file URI from moveCachedUrlToLocal with isLocal false is counted as
                    // "remote_downloaded".
                    if (url.toLowerCase().startsWith("http")) {
                        loadUrlType = "remote";
                    } else if (isLocal) {
                        loadUrlType = "local";
                    } else {
                        loadUrlType = "remote_downloaded";
                    }
                    StatisticEventUtils.onEvent("la-show-splash", Util.map("type", loadUrlType, "duration", Long.toString(duration), "url", d.getId()));
                } else {
                    c.setupRegularSplash();
                    splashDialog.setAutoDismissAtTime(0);
                }
            }
        };

        // The callback may run during this call or later, when the async conditions finish.
        if (LocalActionsHelper.getLocalAction(on, LocalActionsHelper.getCachedLocalActions(), getLocalActionCallback)) {
            splashDialog.setAutoDismissAtTime(Math.max(splashDialog.getAutoDismissAtTime(), System.currentTimeMillis() + 500));
        }
    }

    /**
     * Reads the no_splash extra, starts the download loop after 15 s, and then either shows the
     * regular splash at once or waits for a server config before choosing a local action.
     */
    public static void onSplash(final SplashDialog splashDialog, final SplashHandlerCallback c) {
        boolean noSplash = splashDialog.getHomePageActivity().getIntent().getBooleanExtra("no_splash", false);
        StatisticEventUtils.onEvent("la-launch", Util.map("no_splash", noSplash ? "true" : "false"));

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalActionsHelper.downloadLocalActions();
                LocalActionsHelper.kickOffNextDownload();
            }
        }, 15000);

        // With no_splash the regular splash is set up and dismissed at once, and the config is
        // refreshed with no listener.
        if (noSplash) {
            c.setupRegularSplash();
            splashDialog.setAutoDismissAtTime(0);
            ServerConfigUtils.requestServerConfig(7 * 60 * 60 * 1000, null);
        } else {
            final boolean isFromLogin = splashDialog.getHomePageActivity().getIntent().getBooleanExtra("is_from_login", false);
            final boolean isFromRegister = splashDialog.getHomePageActivity().getIntent().getBooleanExtra("is_from_register", false);
            // 7天以内尝试刷新一次，超过7天，超时设为10秒
            ServerConfigUtils.requestServerConfig(7 * 24 * 60 * 60 * 1000, 10 * 1000, new HttpAPI.Listener<ServerConfigDto>() {
                @Override
                public void onSuccess(ServerConfigDto config, String result) {
                    super.onSuccess(config, result);

                    ServerConfigUtils.requestServerConfig(7 * 60 * 60 * 1000, null);

                    // The trigger name filters actions by their on field. The login extra wins
                    // when both extras are set; otherwise the trigger is "splash".
                    String on = "splash";
                    if (isFromLogin) {
                        on = "logged_in";
                    } else if (isFromRegister) {
                        on = "registered";
                    }
                    LocalActionsHelper.doSplash(on, splashDialog, c);
                }
            });
        }
    }

    public static void onPageSwitch(Context context, Intent intent) {
    }

}
