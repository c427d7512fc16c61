package com.nortarix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 不滚动的ListView：测量时展开全部item，用在ScrollView里面
 */
public class ForbidScrollListView extends ListView {

    public ForbidScrollListView(Context context) {
        super(context);
    }

    public ForbidScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForbidScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest AT_MOST size makes the list measure every item, so the outer ScrollView scrolls
        // instead of the list.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
