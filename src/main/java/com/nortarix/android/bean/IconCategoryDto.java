/*
 * Groups IconInfoDto entries under one category, with a title, an etitle and a category_id.
 */
package com.nortarix.android.bean;

import java.util.List;

public class IconCategoryDto extends BaseDto {
	private static final long serialVersionUID = -2404022221652734042L;
	public String title;
	public String etitle;
	public int category_id;

	public List<IconInfoDto> list;

}
