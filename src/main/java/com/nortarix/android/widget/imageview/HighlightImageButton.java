/*
 * Shows a pressed-state colour highlight on an image while it is being touched. One internal touch
 * listener is installed in the constructor. It applies the normal or selected filter on touch-down
 * and clears it on release, cancel or a move that leaves the view. It then forwards every event to
 * the listener the caller registered through setOnTouchListener. The three filters are rebuilt
 * whenever their setters run, and setEnabled swaps in the disabled filter.
 */
package com.nortarix.android.widget.imageview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;

public class HighlightImageButton extends ImageView {

    /**
     * Filter for a press while not selected; null means a press shows no highlight.
     */
    private LightingColorFilter mColorFilter = null;
    private LightingColorFilter mSelectedColorFilter = null;
    /**
     * Applied only by setEnabled(false); it stays null unless a non-zero disable colour was given.
     */
    private LightingColorFilter mDisableColorFilter = null;

    /**
     * Reached only through the wrapper installed in the constructor, so it sees every touch event
     * before the caller's listener does.
     */
    private OnTouchListener mHighlightListener = new OnTouchListener() {

        private Rect mTouchRect = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            NBSEventTrace.onTouchEvent(v, event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isSelected()) {
                    setColorFilter(mSelectedColorFilter);
                } else {
                    setColorFilter(mColorFilter);
                }
                // The bounds are in parent coordinates, so the move check adds getLeft/getTop to
                // the view-local event coordinates to compare them in the same space.
                mTouchRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // This clears any filter, including a disabled filter set earlier by
                // setEnabled(false).
                setColorFilter(null);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // If false, it represents out of the touch area, then restore.
                if (!mTouchRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    setColorFilter(null);
                }
            }

            // The caller's listener decides whether the event is consumed; with none registered,
            // false lets the view's normal touch handling continue.
            return mOutListener != null ? mOutListener.onTouch(v, event) : false;
        }
    };

    private OnTouchListener mOutListener = null;

    public HighlightImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // A color of 0 means no filter.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HighlightImageButton);
        int addColor = a.getColor(R.styleable.HighlightImageButton_highlightColor, 0);
        int selectedAddColor = a.getColor(R.styleable.HighlightImageButton_selectedHighlightColor, 0);
        int disableAddColor = a.getColor(R.styleable.HighlightImageButton_disableHighlightColor, 0);
        a.recycle();

        setHightlightFilter(addColor);
        setSelectedHightlightFilter(selectedAddColor);
        if (disableAddColor != 0) {
            setDisableHightlightFilter(disableAddColor);
        }
        // super is called because this class's own setOnTouchListener only stores the caller's
        // listener and would never install the highlight logic.
        super.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NBSEventTrace.onTouchEvent(v, event);
                return mHighlightListener.onTouch(v, event);
            }
        });
    }

    public HighlightImageButton(Context context) {
        this(context, null, 0);
    }

    public HighlightImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A non-zero addColor becomes the add component of a LightingColorFilter, and 0 clears it. The
     * new filter is used from the next touch-down, not on the current image.
     */
    public void setHightlightFilter(int addColor) {
        if (addColor == 0) {
            mColorFilter = null;
        } else {
            mColorFilter = new android.graphics.LightingColorFilter(Color.parseColor("#00000000"), addColor);
        }
    }

    public void setSelectedHightlightFilter(int addColor) {
        if (addColor == 0) {
            mSelectedColorFilter = null;
        } else {
            mSelectedColorFilter = new android.graphics.LightingColorFilter(Color.parseColor("#00000000"), addColor);
        }
    }

    public void setDisableHightlightFilter(int addColor) {
        if (addColor == 0) {
            mDisableColorFilter = null;
        } else {
            mDisableColorFilter = new android.graphics.LightingColorFilter(Color.parseColor("#00000000"), addColor);
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        // The listener is not handed to View; it is kept and invoked by the highlight listener
        // after the highlight is updated, and null simply stops forwarding.
        mOutListener = l;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling applies the disabled filter only when one exists; enabling, or disabling
        // without one, removes whatever filter is showing.
        if (!enabled && mDisableColorFilter != null) {
            setColorFilter(mDisableColorFilter);
        } else {
            setColorFilter(null);
        }
        super.setEnabled(enabled);
    }
}
