/*
 * Shows text with :name: codes replaced by emoji characters from EmojiLibrary.map, while
 * remembering the text exactly as it was set. Every setText stores the raw text and passes the
 * converted text to TextView.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.nortarix.android.utils.EmojiLibrary;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 显示emoji的TextView：文字里的":name:"按EmojiLibrary换成emoji字符显示，
 * getOriginText()拿到换之前的原文
 */
public class SameEmojiconTextView extends TextView {

    /**
     * Names are letters, digits, underscores, plus and minus between two colons, such as :+1: or
     * :thumbs-up:.
     */
    private static final Pattern EMOJI_NAME = Pattern.compile(":([\\w+\\-]+):");

    private CharSequence mOriginText;

    public SameEmojiconTextView(Context context) {
        super(context);
    }

    public SameEmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SameEmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor already comes here, so the origin text is never left unset.
        mOriginText = text;
        super.setText(toEmoji(text), type);
    }

    public CharSequence getOriginText() {
        return mOriginText == null ? "" : mOriginText;
    }

    /**
     * Names missing from the library stay as they are, e.g. ":sunny: :nope:" gives "☀ :nope:".
     */
    static CharSequence toEmoji(CharSequence text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        Matcher m = EMOJI_NAME.matcher(text);
        // The buffer is created only on the first known name, so text without one is returned as
        // the same object, spans included.
        StringBuffer sb = null;
        while (m.find()) {
            String emoji = EmojiLibrary.map.get(m.group(1));
            if (emoji != null) {
                if (sb == null) {
                    sb = new StringBuffer();
                }
                // quoteReplacement stops a $ or backslash in the emoji from being read as a group
                // reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(emoji));
            }
        }
        if (sb == null) {
            return text;
        }
        m.appendTail(sb);
        // After a replacement the result is a plain String, so any spans of the input are dropped.
        return sb.toString();
    }
}
