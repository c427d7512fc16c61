/*
 * Maps each touch to a character offset in the text layout and looks for a ClickableSpan at that
 * offset before delegating to LinkMovementMethod.
 */
package com.nortarix.android.bean;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 帖子正文里的链接点击：按在链接上才处理，其它触摸不消费，交给列表项本身
 */
public class CustomMovementMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        // Before the first layout pass there is nothing to hit-test, so the touch is left
        // unconsumed.
        if (layout == null) {
            return false;
        }
        // Converts view coordinates to layout coordinates by subtracting padding and adding
        // scroll; for example, a touch at x=50 with 10 px left padding and no scroll lands at
        // layout x=40.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
        if (links.length == 0) {
            // Clearing the selection drops any highlight left from an earlier link press.
            Selection.removeSelection(buffer);
            return false;
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
