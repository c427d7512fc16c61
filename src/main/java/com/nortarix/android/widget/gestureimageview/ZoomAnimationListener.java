package com.nortarix.android.widget.gestureimageview;

/**
 * Listener for zooming an image 
 * 
 */
public interface ZoomAnimationListener {

	/**
	 * Called when a zoom event has occurred
	 * @param focusX - X to be focused during a zoom event
	 * @param focusY - Y to be focused during a zoom event
	 * @param newZoom - The resulting new zoom amount
	 */
	public void onZoom(float newZoom, float focusX, float focusY);

	/**
	 * Called when zooming is complete
	 */
	public void onComplete();

}
