/*
 * Plain liked flag, set through the constructor or directly.
 */
package com.nortarix.android.bean;

public class SenseLikedStatus {
	
	public SenseLikedStatus(boolean liked) {
		this.liked = liked;
	}
	
	public boolean liked;
}
