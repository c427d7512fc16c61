/*
 * Typed findViewById helpers; the cast to the caller's expected view type is unchecked, so a wrong
 * type fails where the result is used.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

public class ViewUtils {
    public static <T extends View> T find(@NonNull View parent, int id){
        return (T) parent.findViewById(id);
    }

    public static <T extends View> T find(@NonNull Activity activity, int id){
        return (T) activity.findViewById(id);
    }
}
