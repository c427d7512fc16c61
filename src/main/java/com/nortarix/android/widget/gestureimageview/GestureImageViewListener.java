/*
 * Callbacks that carry scale, position and touch coordinates for a gesture image view.
 */
package com.nortarix.android.widget.gestureimageview;

public interface GestureImageViewListener {
    public void onScale(float scale);
    public void onPosition(float x, float y);
    public void onTouch(float x, float y);

}
