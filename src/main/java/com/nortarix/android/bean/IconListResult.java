/*
 * Wraps the list of icon categories and does not extend BaseDto.
 */
package com.nortarix.android.bean;

import java.util.List;

public class IconListResult {
	public List<IconCategoryDto> categories;
}
