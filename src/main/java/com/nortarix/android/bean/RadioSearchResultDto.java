/*
 * Search response wrapping one radio session found for the query.
 */
package com.nortarix.android.bean;

public class RadioSearchResultDto extends BaseDto {

	public RadioSessionDto session;
}
