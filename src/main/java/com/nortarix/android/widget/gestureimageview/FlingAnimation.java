package com.nortarix.android.widget.gestureimageview;

/**
 * Flings an image with a dampened velocity
 * 
 *
 */
public class FlingAnimation implements Animation {

	private float velocityX;
	private float velocityY;

	// dampen factor applied on each update
	private float factor = 0.95f;
	
	// velocity below which the fling ends
	private float threshold = 10f;
	
	private FlingAnimationListener listener;
	
	/**
	 * Each step moves by velocity times elapsed time, then damps the velocity. At 1000 px/s and 16
	 * ms, the image moves 16 px and the velocity becomes 950.
	 */
	@Override
	public boolean update(GestureImageView view, long time) {
		
		//Turn milli to seconds
		float s = time / 1000f;
		float dx = velocityX * s;
		float dy = velocityY * s;
		velocityX = velocityX * factor;
		velocityY = velocityY * factor;
		
		// The fling stays active only while both axes exceed the threshold.
		boolean active = Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold;
		if(listener != null) {
			listener.onMove(dx, dy);
			// onComplete fires in the same step as the last onMove. Without a listener, the end is
			// signalled only by the return value.
			if(!active) {
				listener.onComplete();
			}
		}
		return active;
	}
	
	/**
	 * Sets the initial velocity x
	 * @param velocityX
	 */
	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}
	
	/**
	 * Sets the initial velocity y
	 * @param velocityY
	 */
	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}
	
	/**
	 * Sets the dampening factor
	 * @param factor
	 */
	public void setFactor(float factor) {
		this.factor = factor;
	}
	
	/**
	 * Sets a {@link FlingAnimationListener} listener
	 * @param listener
	 */
	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}
}
