/*
 * One page of music search items plus a next-page string.
 */
package com.nortarix.android.bean;

import java.util.List;

public class SearchMusicResultDto {

	public List<SearchMusicItemDto> results;

	public String next;
}
