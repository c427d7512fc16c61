/*
 * Splits a "punched,unpunched" string at its first comma: getPunchedEmoji returns the part before
 * it and getUnpunchedEmoji the part after, so "a,b" gives "a" and "b". Both return null for null,
 * empty or comma-free input.
 */
package com.nortarix.android.utils;

import android.text.TextUtils;

public class EmojiUtils {

    public static String getPunchedEmoji(String emojis) {
        String ret = null;
        if (!TextUtils.isEmpty(emojis)) {
            if (emojis.contains(",")) {
                int indexOfComma = emojis.indexOf(',');
                ret = emojis.substring(0, indexOfComma);
            }
        }
        return ret;
    }

    public static String getUnpunchedEmoji(String emojis) {
        String ret = null;
        if (!TextUtils.isEmpty(emojis)) {
            if (emojis.contains(",")) {
                int indexOfComma = emojis.indexOf(',');
                // Only the first comma splits, so "a,b,c" gives "b,c".
                ret = emojis.substring(indexOfComma + 1);
            }
        }
        return ret;
    }
}
