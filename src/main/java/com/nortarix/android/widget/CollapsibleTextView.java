/*
 * Shows a block of text that collapses to ten lines with a tap-to-expand label when it is longer,
 * and offers a copy dialog on long press. setDesc sets the text and marks it expanded; the next
 * layout pass, gated by flag so it runs once per reset, either hides the label for short text or
 * posts InnerRunnable, which flips between collapsed and expanded and tells the
 * ExpandedCallBackListener. Taps on the text or the label clear flag and request layout, so each
 * tap toggles once.
 */
package com.nortarix.android.widget;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.utils.DialogUtils;

public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {
    private Context mContext;
    private static final int DEFAULT_MAX_LINE_COUNT = 10;
    private static final int COLLAPSIBLE_STATE_NONE = 0;
    private static final int COLLAPSIBLE_STATE_SHRINKUP = 1;
    private static final int COLLAPSIBLE_STATE_SPREAD = 2;
    private TextView desc;
    /**
     * When true, onLayout skips the line check; it is set by the first check and cleared by taps,
     * resetFlag and expand(false).
     */
    private boolean flag;
    /**
     * COLLAPSIBLE_STATE_NONE means ten lines or fewer, so no toggle; SHRINKUP means collapsed;
     * SPREAD means fully shown.
     */
    private int mState;
    private TextView descOp;
    private String shrinkup = "收起";
    private String spread = "...显示更多";

    public CollapsibleTextView(Context context) {
        this(context, null);
    }

    public CollapsibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        View view = inflate(context, R.layout.collapsible_textview, this);
        view.setPadding(0, -1, 0, 0);
        desc = (TextView) view.findViewById(R.id.desc_tv);
        descOp = (TextView) view.findViewById(R.id.desc_op_tv);
        descOp.setOnClickListener(this);
        desc.setOnClickListener(this);
    }

    public final void setDesc(final CharSequence charSequence, TextView.BufferType bufferType) {
        desc.setText(charSequence, bufferType);

        desc.setVisibility(View.VISIBLE);
        // Marked expanded so that the layout check, if the text runs past ten lines, toggles it to
        // collapsed.
        mState = COLLAPSIBLE_STATE_SPREAD;
        desc.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCopyDialog(charSequence + "");
                return true;
            }
        });
        requestLayout();
    }

    private void showCopyDialog(final String content) {
        // One-button dialog whose copy button writes the text to the clipboard and shows a toast;
        // it returns quietly if the clipboard service or the content is null.
        DialogUtils.showDialog(mContext, mContext.getString(R.string.info_txt), null, new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
            @Override
            public String getTitle() {
                return mContext.getString(R.string.copy_txt);
            }

            @Override
            public void onClick(Dialog dialog) {
                ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                if(cmb == null || content == null){
                    return;
                }
                cmb.setText(content);
                Toast.makeText(mContext, R.string.copy_txt_success,Toast.LENGTH_LONG).show();
            }
        }});
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        flag = false;
        requestLayout();
    }

    private ExpandedCallBackListener mListener;

    /**
     * A null argument is ignored, so once set the listener cannot be cleared through this method.
     */
    public void setExpandedListener(ExpandedCallBackListener eListener) {
        if (eListener != null) {
            this.mListener = eListener;
        }
    }

    public void resetFlag() {
        flag = false;
    }

    public void setFlag(boolean b) {
        this.flag = b;
    }

    class InnerRunnable implements Runnable {
        @Override
        public void run() {
            // Example: new text of 15 lines starts in SPREAD, so the first run limits it to 10
            // lines, shows ...显示更多 and moves to SHRINKUP; the next tap shows all 15 lines with 收起.
            if (mState == COLLAPSIBLE_STATE_SPREAD) {
                desc.setMaxLines(DEFAULT_MAX_LINE_COUNT);
                descOp.setVisibility(View.VISIBLE);
                descOp.setText(spread);
                mState = COLLAPSIBLE_STATE_SHRINKUP;
            } else if (mState == COLLAPSIBLE_STATE_SHRINKUP) {
                desc.setMaxLines(Integer.MAX_VALUE);
                descOp.setVisibility(View.VISIBLE);
                descOp.setText(shrinkup);
                mState = COLLAPSIBLE_STATE_SPREAD;
            }
            // The listener gets true after expanding and false after collapsing.
            if (mState != COLLAPSIBLE_STATE_NONE && mListener != null)
                mListener.onExpanded(mState == COLLAPSIBLE_STATE_SPREAD ? true : false);
        }
    }

    public interface ExpandedCallBackListener {
        public void onExpanded(boolean isExpanded);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (flag) {
            return;
        }
        flag = true;
        // For longer text the toggle runs in a posted task after this layout pass, not from inside
        // onLayout.
        if (desc.getLineCount() <= DEFAULT_MAX_LINE_COUNT) {
            mState = COLLAPSIBLE_STATE_NONE;
            descOp.setVisibility(View.GONE);
        } else {
            post(new InnerRunnable());
        }
    }

    public void expand(boolean val) {
        // Does nothing in state NONE, which holds for short text and before the first setDesc.
        if (!isExpandable()) {
            return;
        }
        // Expanding is applied directly, without waiting for a layout pass.
        if (val) {
            desc.setMaxLines(Integer.MAX_VALUE);
            descOp.setVisibility(View.VISIBLE);
            descOp.setText(shrinkup);
            mState = COLLAPSIBLE_STATE_SPREAD;
            if (mListener != null) {
                mListener.onExpanded(mState == COLLAPSIBLE_STATE_SPREAD ? true : false);
            }
        } else {
            // Collapsing goes through the layout check, which toggles from the current state,
            // so the state is set to expanded first to make the check collapse.
            mState = COLLAPSIBLE_STATE_SPREAD;
            flag = false;
            requestLayout();
        }
    }

    public boolean isExpanded() {
        return mState == COLLAPSIBLE_STATE_SPREAD;
    }

    public boolean isExpandable() {
        return mState != COLLAPSIBLE_STATE_NONE;
    }

    public TextView getTextView() {
        return desc;
    }
}
