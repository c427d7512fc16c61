/*
 * Wraps Android SharedPreferences. Each instance binds to one named preferences file chosen at
 * construction and offers typed write, read and remove calls on it. Static helpers reach the fixed
 * channel file or the app's default preferences file without an instance. Every write goes through
 * a fresh Editor and a synchronous commit, and the write methods return that commit's boolean
 * result. String lists are stored as one comma-joined string and split back on read, and the key
 * constants only name entries without tying a key to a given file.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreferencesUtils {

    /**
     * These name preferences files; CHANNEL_SHARED_PREFS is the one getPrefs opens, and
     * DEFAULT_SHARED_PREFS is not opened anywhere in this class.
     */
    public static final String DEFAULT_SHARED_PREFS = "default_shared_prefs";
    public static final String CHANNEL_SHARED_PREFS = "channel_shared_prefs";

    // keys
    public static final String KEY_KEYBORD_HEIGHT = "keybord_height";
    public static final String KEY_VOICE_MODE = "key_voice_mode";// 语音消息播放模式
    public static final String KEY_PAYMENT_MY_BALANCE = "key_payment_my_balance";// 钱包余额

    public static final String KEY_WELCOME_STATUP_VERSION = "key_welcome_statup_version";
    public static final String KEY_NOT_RECEIVE_PUSH_MESSAGE = "key_not_receive_push_message";
    public static final String KEY_RECEIVE_OFFICAL_PUSH = "key_receive_offical_push";
    public static final String KEY_SPEECH_RECOGNIZE = "key_speech_recognize";// 语音识别
    public static final String KEY_OPEN_LOG = "key_open_log";
    public static final String KEY_CHANNEL_SIZE = "key_channel_size";
    public static final String KEY_SHOW_ALARM_DIALOG_TIP = "key_show_alarm_dialog_tip";
    public static final String KEY_QR_CODE_CHANNEL_ID = "key_qr_code_channel_id";
    public static final String KEY_MY_CREATE_CHANNEL_ADDED = "key_my_create_channel_added";
    public static final String KEY_MY_CREATE_CHANNEL_TOPED = "key_my_create_channel_toped";
    /**
     * first click I music sense
     */
    public static final String KEY_HAVE_I_MUSIC_SENSE_LIKE = "key_have_i_music_sense_like";
    public static final String KEY_HAVE_I_SENT_GOLDEN_LIKE = "key_have_i_sent_golden_like";
    public static final String KEY_SHARE_SAVE_MONEY_CARD_DATE = "key_share_save_money_card_date";

    public static final String KEY_STICKER_PROMPT = "key_sticker_prompt";

    public static final String KEY_ALL_BLACK_LIST = "key_all_black_list";
    public static final String KEY_DONT_SEE_AGAIN_SENSE_LIST = "key_dont_see_again_sense_list";

    public static final String FIRST_CLEAR_DEFAULT_AVATAR = "FIRST_CLEAR_DEFAULT_AVATAR";

    public static final String KEY_ALREADY_SHOW_DOWNLOAD_MUSIC_CASE = "key_already_show_download_music_case";

    public static final String FIRST_DOWNLOAD_MY_LIKE_MEDIA = "first_download_my_like_media";

    public static final String KEY_FIRST_PAGE_CONTACT_FETCHED = "key_first_page_contact_fetched";
    public static final String KEY_CONTACT_BOOK_FETCHED = "key_contact_book_fetched";

    public static final String KEY_IS_SYNCED_ALL_CONTACT = "key_is_synced_all_contact";

    public static final String KEY_STICK_CONTACT_FETCHED = "key_stick_contact_fetched";

    public static final String KEY_ENALBE_PUSH_VIBRATE = "key_enalbe_push_vibrate";
    public static final String KEY_ENABLE_PUSH_SOUND = "key_enable_push_sound";
    public static final String KEY_IDENTIFY_NUMBER_PHONE = "key_identify_number_phone";
    /**
     * 验证手机号码的区号
     */
    public static final String KEY_IDENTIFY_NUMBER_ZONE_CODE = "key_identify_number_zone_code";
    public static final String KEY_IDENTIFY_PASSWORD = "key_identify_password";

    public static final String KEY_OP_PLAYED = "key_op_played";
    public static final String KEY_NETWORK_TYPE = "network_type";
    public static final String NETWORK_DIALOG_SHOW = "NETWORK_DIALOG_SHOW";
    public static final String NETWORK_3G_ISOPEN = "NETWORK_3G_ISOPEN";
    public static final String PUSH_SERVER_SHOW = "PUSH_SERVER_SHOW";
    /**
     * This key and the next hold a %s placeholder, a String.format pattern that gives one entry
     * per value; for example, formatting with 42 yields
     * key_radio_quote_auto_show_actions_dialog_42.
     */
    public static final String KEY_RADIO_QUOTE_AUTO_SHOW_ACTIONS_DIALOG = "key_radio_quote_auto_show_actions_dialog_%s";
    public static final String KEY_HAD_SHOW_FIRST_SENSE_SHOWCASE = "key_had_show_first_sense_showcase_%s";
    public static final String KEY_ENABLE_LOCK_SCREEN = "key_enable_lock_screen";

    /**
     * Set once in the constructor; every instance method reads or edits only this file.
     */
    private SharedPreferences mPrefs;

    /**
     * Opens the channel file in MODE_PRIVATE and hands back the raw SharedPreferences rather than
     * this wrapper.
     */
    public static SharedPreferences getPrefs(final Context context) {
        return context.getSharedPreferences(CHANNEL_SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public PreferencesUtils(final Context context, String PrefsName, int mode) {
        mPrefs = context.getSharedPreferences(PrefsName, mode);
    }

    /**
     * Each single-value write opens its own Editor and commits at once; commit blocks until the
     * value is written and returns false if the write fails, so several calls make several
     * separate commits.
     */
    public boolean write(String key, boolean value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public boolean write(String key, int value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public boolean write(String key, String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public boolean write(String key, float value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    public boolean write(String key, long value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    /**
     * Takes alternating keys and values and stores them all as strings in one commit. The loop
     * stops at length - 1, so with ("a", "1", "b") only a=1 is written and the unpaired "b" is
     * dropped, and an empty array commits nothing.
     */
    public boolean write(String... keyValues) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (int i = 0; i < keyValues.length - 1; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        return editor.commit();
    }

    /**
     * A null or empty list is stored as the empty string, which readStringList turns back into an
     * empty list; otherwise items are joined with commas, so [x, y] becomes "x,y".
     */
    public boolean writeStringList(String key, List<String> strs) {
        if (strs != null && strs.size() > 0) {
            return write(key, StringUtils.join(strs.toArray(), ',', 0, strs.size()));
        } else {
            return write(key, "");
        }
    }

    /**
     * Returns a new mutable list. A missing key reads as "" and yields an empty list; otherwise
     * the stored string is split on commas.
     */
    public List<String> readStringList(String key) {
        String strs = readString(key);
        if (StringUtils.isEmpty(strs)) {
            return new ArrayList<>();
        } else {
            String[] list = strs.split(",");
            return new ArrayList<String>(Arrays.asList(list));
        }
    }

    public boolean readBoolean(String key) {
        return mPrefs.getBoolean(key, false);
    }

    public boolean readBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    /**
     * Missing int, float and long entries read as -1, so a stored -1 can't be told apart from an
     * absent key; use readInt(key, defaultValue) where that matters for ints.
     */
    public int readInt(String key) {
        return mPrefs.getInt(key, -1);
    }

    public int readInt(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    /**
     * Returns "" for a missing key.
     */
    public String readString(String key) {
        return mPrefs.getString(key, "");
    }

    public float readFloat(String key) {
        return mPrefs.getFloat(key, -1);
    }

    public long readLong(String key) {
        return mPrefs.getLong(key, -1);
    }

    /**
     * Removes every entry of this file only, and the commit result is discarded.
     */
    public void clear() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.clear();
        editor.commit();
    }

    public void removeByKey(String strKey) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.remove(strKey);
        editor.commit();
    }

    /**
     * Removes all given keys in one commit, unlike removeByKey, which commits on each call.
     */
    public boolean removeByKeys(String... strKey) {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (int i = 0; i < strKey.length; i++) {
            editor.remove(strKey[i]);
        }
        return editor.commit();
    }

    /**
     * Uses the app's default preferences file, not mPrefs. A key never marked reads true, so this
     * returns true until markFirstDone stores false under the same key.
     */
    public static boolean isFirst(final Context context, final String KEY) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY, true);
    }

    public static void markFirstDone(final Context context, final String KEY) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY, false)
                .commit();
    }
}
