/*
 * Shows text cut with "..." so that it fits a fixed number of lines, minus a reserved width.
 * setAutoText sets the full text first and ellipsizes it on the next global layout, once the
 * view's width is known; setAutoTextInListView ellipsizes immediately against a width the caller
 * passes in.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.utils.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自动判断是否要在末尾加上“...”
 */
public class AutoEllipsisTextView extends TextView {

    private static final String TAG = AutoEllipsisTextView.class.getSimpleName();


    private String mText;
    /**
     * 150 is read as dp and converted in the constructor unless the emptyWidth attribute gives a
     * positive size.
     */
    private int mEmptyWidth = 150;
    /**
     * Number of lines the text may fill before it is cut.
     */
    private int mDefLine = 2;

    public AutoEllipsisTextView(Context context) {
        this(context, null);
    }

    public AutoEllipsisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AutoEllipsisTextView);
        int emptyWidth = (int) ta.getDimension(R.styleable.AutoEllipsisTextView_emptyWidth, 0);
        ta.recycle();
        if (emptyWidth > 0) {
            mEmptyWidth = emptyWidth;
        } else {
            mEmptyWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mEmptyWidth, context.getResources().getDisplayMetrics());
        }


    }

    public void setAutoText(CharSequence text) {
        mText = text == null ? "" : text.toString();
        final String textFinal = mText;
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A later setAutoText call replaces mText, so a listener for older text does
                // nothing.
                if (mText.equals(textFinal)) {
                    // With 2 lines, a 600 px content width and a 300 px reserve, the text may take
                    // 2*600-300 = 900 px on a single measured line.
                    int availableTextWidth = mDefLine * (getWidth() - getPaddingLeft() - getPaddingRight()) - mEmptyWidth;
                    Paint paint = getPaint();
                    paint.setTextSize(getTextSize());
                    String ellipsizeStr = (String) TextUtils.ellipsize(mText, (TextPaint) paint, availableTextWidth, TextUtils.TruncateAt.END);
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    LogUtils.d(TAG, "text:" + mText);
                    LogUtils.d(TAG, "ellipsizeStr:" + ellipsizeStr);
                    setText(ellipsizeStr);
                }
            }
        });
        setText(text);
        invalidate();
    }

    public void setAutoTextInListView(CharSequence text, int availableTextWidth) {
        if (text == null) {
            setText("");
            return;
        }
        LogUtils.d(TAG, "setAutoTextInListView:" + text.toString());
        // This pattern also matches spaces and empty runs, so every whitespace character is
        // removed and words are joined before the text is ellipsized.
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        Matcher m = p.matcher(text.toString());
        mText = m.replaceAll("");
        String ellipsizeStr = (String) TextUtils.ellipsize(mText, getPaint(), availableTextWidth, TextUtils.TruncateAt.END);
        LogUtils.d(TAG, "ellipsizeStr:" + ellipsizeStr);
        setText(ellipsizeStr);
    }
}
