/*
 * Sizes itself from the width offered by its parent and ignores the height spec. Its width is that
 * width divided by the column count, and its height is the width divided by the factor, both
 * forced as exact sizes. The setters reject non-positive values and re-layout only on a real
 * change.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 按宽度定高的RelativeLayout：宽 = 父布局给的宽 / columnCount，高 = 宽 / factor。
 * 例如1列、factor 3时，三个格子竖着排满一个正方形；3列、factor 1时是3x3的正方形格子。
 */
public class SquareRelativeLayout extends RelativeLayout {

    private int mColumnCount = 1;
    private float mFactor = 1;

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 宽度占父布局的几分之一
     */
    public void setColumnCount(int columnCount) {
        if (columnCount > 0 && columnCount != mColumnCount) {
            mColumnCount = columnCount;
            requestLayout();
        }
    }

    /**
     * 宽高比，高 = 宽 / factor
     */
    public void setFactor(float factor) {
        if (factor > 0 && factor != mFactor) {
            mFactor = factor;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) / mColumnCount;
        // For a 300 px parent with 3 columns and factor 0.5, the layout is 100 px wide and 200 px
        // tall; the int cast truncates, so factor 3 would give a height of 33.
        int height = (int) (width / mFactor);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
