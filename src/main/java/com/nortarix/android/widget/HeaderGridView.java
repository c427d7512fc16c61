/*
 * A GridView subclass that adds no behaviour of its own; each constructor passes straight to
 * GridView.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 打卡历史的网格，ChannelCardHistoryActivity在“非list”样式下用它代替ListView
 */
public class HeaderGridView extends GridView {

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
