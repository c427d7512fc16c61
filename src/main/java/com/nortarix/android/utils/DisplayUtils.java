/*
 * Converts between dp and pixels using the display density, and reads the screen width and the
 * system status bar height.
 */
package com.nortarix.android.utils;

import android.content.Context;

/**
 * dp 和像素的换算、屏幕尺寸
 */
public class DisplayUtils {

    /**
     * dp 换成像素，四舍五入，例如 density 为 3 时 33dp 为 99px
     */
    public static int dip2px(Context context, float dpValue) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * 像素换成 dp
     */
    public static float px2dip(Context context, float pxValue) {
        // No rounding is applied; for example, 99px at density 3 gives 33.0dp.
        return pxValue / context.getResources().getDisplayMetrics().density;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 状态栏高度，单位 dp；系统没有给出时为 0
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimension, which leads to the 0
        // result below.
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId <= 0) {
            return 0;
        }
        // The pixel size is turned into dp and rounded; for example, 72px at density 3 gives 24.
        return Math.round(px2dip(context, context.getResources().getDimensionPixelSize(resId)));
    }
}
