package com.nortarix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的GridView：测量时展开全部行，用在ScrollView里面
 */
public class ForbidScrollGridView extends GridView {

    public ForbidScrollGridView(Context context) {
        super(context);
    }

    public ForbidScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForbidScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest AT_MOST size makes the grid measure every row, so the outer ScrollView scrolls
        // instead of the grid.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
