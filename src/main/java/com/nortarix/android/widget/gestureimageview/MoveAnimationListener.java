package com.nortarix.android.widget.gestureimageview;

/**
 * Listens for a move animation
 * 
 *
 */
public interface MoveAnimationListener {
	
	/**
	 * Called when a moving animation is updated
	 * 
	 * @param x - new x position
	 * @param y - new y potition
	 */
	public void onMove(float x, float y);

}
