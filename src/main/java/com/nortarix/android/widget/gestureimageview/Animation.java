package com.nortarix.android.widget.gestureimageview;

/**
 * Interface considered an animation
 * 
 *
 */
public interface Animation {
	
	/**
	 * Applies an update to the {@link GestureImageView} based on the passed in time
	 * 
	 * @param view
	 * @param time - Maximum time slice each update
	 * @return More updates to process
	 */
	public boolean update(GestureImageView view, long time);

}
