/*
 * Holds one gallery entry: an image file path and its selection flag.
 */
package com.nortarix.android.thirdlib.luminous.pick;

/**
 * 
 * @desc 图片明细
 */
public class CustomGallery {
	public String sdcardPath;

	public boolean isSeleted = false;
}
