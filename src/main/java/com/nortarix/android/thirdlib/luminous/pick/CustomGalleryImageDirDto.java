/*
 * Groups the images of one media bucket with a display name and a thumbnail path.
 */
package com.nortarix.android.thirdlib.luminous.pick;

import com.nortarix.android.bean.BaseDto;

import java.util.ArrayList;

/**
 * 
 * @desc 图片分类集合
 */
public class CustomGalleryImageDirDto extends BaseDto{
	public String dir_name;
	public String thumb_path;
	public ArrayList<CustomGallery>images;
}
