/*
 * Static helpers that validate and normalize strings, convert hex, format times, durations,
 * numbers and sizes, and turn text into clickable spans. The validators are null-safe and match
 * whole strings with anchored regexes, some after trimming. Time helpers take seconds unless they
 * say otherwise and multiply by 1000 before building a Date. URLSpanNotUnderLine backs the link
 * detection in findLinkAndMakeClickable, while the two underlined spans pass their own text to a
 * listener on click.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串、时间、数字格式化和可点击文字的工具方法。时间戳除特别说明外都以秒为单位。
 */
public class StringUtils {

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern CHINESE_MOBILE_PATTERN = Pattern.compile("^1\\d{10}$");
    /**
     * Digits only, with no leading plus sign; for example, "+8613800000000" fails.
     */
    private static final Pattern FOREIGN_MOBILE_PATTERN = Pattern.compile("^\\d{6,15}$");
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("^\\d+$");
    /**
     * An optional minus sign, then digits with an optional fractional part; ".5", "5." and "+5"
     * all fail.
     */
    private static final Pattern FLOAT_NUMERIC_PATTERN = Pattern.compile("^-?\\d+(\\.\\d+)?$");
    // 网页链接和应用内链接（same2.0://）
    private static final Pattern LINK_PATTERN = Pattern.compile(
            "(?i)(?:https?://|same2\\.0://)[a-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");
    /**
     * These suffixes are compared in lower case against the path with any query string removed.
     */
    private static final String[] IMAGE_SUFFIXES = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    public static boolean isEmail(String str) {
        return str != null && EMAIL_PATTERN.matcher(str.trim()).matches();
    }

    /**
     * 大陆手机号：1 开头的 11 位数字
     */
    public static boolean isChineseMobile(String str) {
        return str != null && CHINESE_MOBILE_PATTERN.matcher(str.trim()).matches();
    }

    /**
     * 其他地区的手机号：6 到 15 位数字
     */
    public static boolean isForeignMobile(String str) {
        return str != null && FOREIGN_MOBILE_PATTERN.matcher(str.trim()).matches();
    }

    public static boolean isNumeric(String str) {
        return str != null && NUMERIC_PATTERN.matcher(str).matches();
    }

    public static boolean isFloatNumeric(String str) {
        return str != null && FLOAT_NUMERIC_PATTERN.matcher(str).matches();
    }

    public static boolean isHttpUrl(String str) {
        if (str == null) {
            return false;
        }
        String s = str.trim().toLowerCase(Locale.ROOT);
        return s.startsWith("http://") || s.startsWith("https://");
    }

    public static boolean isImageFile(String path) {
        if (isEmpty(path)) {
            return false;
        }
        String p = path.toLowerCase(Locale.ROOT);
        // Cutting at the first ? lets URLs such as a.png?w=100 count as images.
        int query = p.indexOf('?');
        if (query >= 0) {
            p = p.substring(0, query);
        }
        for (String suffix : IMAGE_SUFFIXES) {
            if (p.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean beginsWith(String str, String prefix) {
        return str != null && prefix != null && str.startsWith(prefix);
    }

    /**
     * 去掉首尾所有的字符 c
     */
    public static String trimAll(String str, char c) {
        if (str == null) {
            return null;
        }
        int start = 0;
        int end = str.length();
        // Both loops stop when start meets end, so a string made only of c becomes empty. For
        // example, trimAll("//a/b//", '/') gives "a/b".
        while (start < end && str.charAt(start) == c) {
            start++;
        }
        while (end > start && str.charAt(end - 1) == c) {
            end--;
        }
        return str.substring(start, end);
    }

    /**
     * 去掉所有空白字符，例如 "138 0000 0000" 变成 "13800000000"
     */
    public static String removeSpace(String str) {
        // The \s class does not include the no-break space U+00A0, so it is listed separately.
        return str == null ? null : str.replaceAll("[\\s\\u00a0]", "");
    }

    /**
     * 把 array[start, end) 用 separator 连起来，null 元素记为空串
     */
    public static String join(Object[] array, char separator, int start, int end) {
        // For example, ["a", null, "c"] with '/', 0 and 3 gives "a//c"; start >= end gives an
        // empty string.
        if (array == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (i > start) {
                sb.append(separator);
            }
            if (array[i] != null) {
                sb.append(array[i]);
            }
        }
        return sb.toString();
    }

    public static String encodeUrlKeyword(String keyword) {
        if (keyword == null) {
            return "";
        }
        try {
            return URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not reached
            // in practice.
            return keyword;
        }
    }

    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Shifting and then masking with 0x0f removes sign extension; for example, byte -1
            // (0xff) gives "ff" rather than a negative index.
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    public static byte[] hexToBytes(String hex) {
        // Each pair of characters becomes one byte, and an odd trailing character is ignored; for
        // example, "0aff" gives {10, -1}.
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 秒数的字符串按 format 格式化，不是数字时返回 ""
     */
    public static String formatDate(String seconds, String format) {
        return formatDate(seconds, format, Locale.getDefault());
    }

    public static String formatDate(String seconds, String format, Locale locale) {
        try {
            // Any parse failure, including a null seconds value, lands in the catch and yields an
            // empty string.
            return new SimpleDateFormat(format, locale).format(new Date(Long.parseLong(seconds.trim()) * 1000L));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 毫秒时间按 format 格式化
     */
    public static String formatDate(long milliseconds, String format) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * 相对时间：一分钟内“刚刚”，一小时内“N分钟前”，一天内“N小时前”，更早的按 yyyy-MM-dd
     */
    public static String formatTime(Context context, long seconds) {
        return formatTime(context, seconds, "yyyy-MM-dd");
    }

    public static String formatTime(Context context, String seconds) {
        try {
            return formatTime(context, Long.parseLong(seconds.trim()));
        } catch (Exception e) {
            return "";
        }
    }

    public static String formatTime(Context context, long seconds, String format) {
        // diff is in seconds. A future timestamp makes it negative, which still reads as just now;
        // 7200 seconds ago gives "2小时前".
        long diff = System.currentTimeMillis() / 1000 - seconds;
        if (diff < 60) {
            return "刚刚";
        } else if (diff < 3600) {
            return (diff / 60) + "分钟前";
        } else if (diff < 86400) {
            return (diff / 3600) + "小时前";
        }
        // Older times are converted back to milliseconds for the Date-based overload.
        return formatDate(seconds * 1000L, format);
    }

    /**
     * 秒数显示为 "mm:ss"，例如 65 为 "01:05"
     */
    public static String formatDuaration(int seconds) {
        // Minutes are not capped at 59; for example, 3725 gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 歌曲时长显示为 "m:ss"，例如 245 为 "4:05"
     */
    public static String getSongDurationStr(long seconds) {
        // Negative durations display as "0:00".
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatHour(int hour) {
        return String.format(Locale.US, "%02d", hour);
    }

    public static String formatMinute(int minute) {
        return String.format(Locale.US, "%02d", minute);
    }

    /**
     * "HH:mm" 或 "HH:mm:ss" 换算成当天的秒数，例如 "06:30" 为 23400；格式不对时为 0
     */
    public static int getSecondsFromTime(String time) {
        int seconds = 0;
        try {
            // Hours, minutes and seconds are taken by position, so "1:02:03" is 3600+120+3 = 3723;
            // parts beyond the third are ignored.
            String[] parts = time.trim().split(":");
            int[] units = {3600, 60, 1};
            for (int i = 0; i < parts.length && i < units.length; i++) {
                seconds += Integer.parseInt(parts[i].trim()) * units[i];
            }
        } catch (Exception e) {
            // Any non-numeric part, or a null time, makes the whole result 0.
            return 0;
        }
        return seconds;
    }

    /**
     * 今天零点（本地时区）的秒数
     */
    public static long getTodaysTimestampSeconds() {
        return getSpecificDayTimestampSeconds(Calendar.getInstance());
    }

    /**
     * cal 那一天零点（本地时区）的秒数，cal 本身不变
     */
    public static long getSpecificDayTimestampSeconds(Calendar cal) {
        // Works on a clone so the caller's Calendar keeps its time; the zeroed fields give
        // midnight in that calendar's time zone.
        Calendar day = (Calendar) cal.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis() / 1000;
    }

    /**
     * 整数不带小数点，其余最多两位小数，例如 12.0 为 "12"，12.345 为 "12.35"
     */
    public static String formatValueAsFloat(float value) {
        // Casting to long and comparing detects whole values; for example, 12.0f equals 12L, so no
        // decimal point is printed.
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        // The 0.## pattern drops trailing zeros, so 12.5 prints as "12.5" rather than "12.50".
        return new DecimalFormat("0.##").format(value);
    }

    public static String formatValueAsFloat(String value) {
        if (!isFloatNumeric(value)) {
            // Non-numeric input is passed through unchanged, and null becomes an empty string.
            return value == null ? "" : value;
        }
        return formatValueAsFloat(Float.parseFloat(value));
    }

    /**
     * 文件大小，si 为 true 时按 1000 进位，否则按 1024，例如 1536 为 "1.5KB"
     */
    public static String getStringForSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + "B";
        }
        // exp is the largest power of unit that fits. For 1536 with 1024, exp is 1, giving 1.5 and
        // prefix K; 1500000 with si gives exp 2 and "1.5MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        return new DecimalFormat("0.#").format(bytes / Math.pow(unit, exp)) + "KMGTPE".charAt(exp - 1) + "B";
    }

    public static boolean haveLink(String text) {
        // Uses find rather than matches, so a link anywhere in the text counts.
        return text != null && LINK_PATTERN.matcher(text).find();
    }

    /**
     * 文字里的每个链接都变成可点击（不带下划线），点击时把链接交给 listener
     */
    public static SpannableStringBuilder findLinkAndMakeClickable(String text, URLSpanNotUnderLine.HandleClickListener listener) {
        // Null text gives an empty builder. Each span's URL is the matched text, and size, bold,
        // color and background are passed as 0 or false, so the span uses the link color and keeps
        // the text size.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text == null ? "" : text);
        if (text != null) {
            Matcher m = LINK_PATTERN.matcher(text);
            while (m.find()) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of a link outside
                // its span.
                ssb.setSpan(new URLSpanNotUnderLine(m.group(), listener, 0, false, 0, 0), m.start(), m.end(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ssb;
    }

    /**
     * 带下划线的可点击文字，点击时把 text 交给 listener
     */
    public static class URLSpanWithUnderLine extends ClickableSpan {

        public interface HandleClickListener {
            void onClick(View v, String url);
        }

        private final String mText;
        private final HandleClickListener mListener;

        public URLSpanWithUnderLine(String text, HandleClickListener listener) {
            mText = text;
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onClick(widget, mText);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The super call applies the default link color and underline before the explicit
            // underline.
            super.updateDrawState(ds);
            ds.setUnderlineText(true);
        }
    }

    /**
     * 不带下划线的链接。textSize 为像素，0 表示不改字号；color 为 0 时用链接色；bgColor 为 0 时无底色。
     * listener 为 null 时点击什么也不做。
     */
    public static class URLSpanNotUnderLine extends URLSpan {

        public interface HandleClickListener {
            void onClick(View widget, String clickString);
        }

        private final HandleClickListener mListener;
        private final int mTextSize;
        private final boolean mBold;
        private final int mColor;
        private final int mBgColor;

        public URLSpanNotUnderLine(String url, HandleClickListener listener, int textSize, boolean bold, int color, int bgColor) {
            super(url);
            mListener = listener;
            mTextSize = textSize;
            mBold = bold;
            mColor = color;
            mBgColor = bgColor;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onClick(widget, getURL());
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(mColor != 0 ? mColor : ds.linkColor);
            if (mTextSize > 0) {
                ds.setTextSize(mTextSize);
            }
            if (mBold) {
                ds.setTypeface(Typeface.DEFAULT_BOLD);
            }
            if (mBgColor != 0) {
                ds.bgColor = mBgColor;
            }
            // The underline is turned off last, overriding any underline set earlier on this
            // paint.
            ds.setUnderlineText(false);
        }
    }

    /**
     * 指定颜色、带下划线的可点击文字，点击时把 text 交给 listener
     */
    public static class UnderLineClickableSpan extends URLSpanWithUnderLine {

        /**
         * Extends the parent listener without adding methods, so one implementation can serve both
         * span types.
         */
        public interface HandleClickListener extends URLSpanWithUnderLine.HandleClickListener {
        }

        private final int mColor;

        public UnderLineClickableSpan(String text, int color, HandleClickListener listener) {
            super(text, listener);
            mColor = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Skips the super call, so linkColor is never applied and the given color always
            // shows.
            ds.setColor(mColor);
            ds.setUnderlineText(true);
        }
    }
}
