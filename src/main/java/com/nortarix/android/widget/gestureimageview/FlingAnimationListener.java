package com.nortarix.android.widget.gestureimageview;

/**
 * Listens for when a fling even occurs and finishes 
 * 
 *
 */
public interface FlingAnimationListener {
	
	/**
	 * Called on each step of a fling animation
	 * 
	 * @param x - distance moved on x
	 * @param y - distance moved on y
	 */
	public void onMove(float x, float y);
	
	/**
	 * Called when the fling animation has reached a logical end
	 */
	public void onComplete();
	
	

}
