/*
 * Converts dp and sp to pixels with the system-wide display metrics. Example: at density 2, 10 dp
 * gives 20 px.
 */
package com.nortarix.android.widget.chart;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * dp/sp换算，用系统的屏幕密度，不需要Context
 */
public class Utils {

    public static float convertDpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return dp * metrics.density;
    }

    public static int convertSpToPixel(int sp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Adding 0.5 before the cast rounds positive values to the nearest pixel.
        return (int) (sp * metrics.scaledDensity + 0.5f);
    }
}
