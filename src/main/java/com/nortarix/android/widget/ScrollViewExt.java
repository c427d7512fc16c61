/*
 * A ScrollView subclass that adds nothing to ScrollView; its constructors only pass their
 * arguments on.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 电台页的ScrollView，换肤动画时读写滚动位置、截取drawing cache
 */
public class ScrollViewExt extends ScrollView {

    public ScrollViewExt(Context context) {
        super(context);
    }

    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
