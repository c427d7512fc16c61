/*
 * Holds notice details as a list of NoticeDetailDtoNew, which is null until the setter stores one.
 */
package com.nortarix.android.bean;

import java.util.List;

public class NoticeInfoDtoNew extends BaseDto {
	private List<NoticeDetailDtoNew> results;

	public List<NoticeDetailDtoNew> getResults() {
		return results;
	}

	public void setResults(List<NoticeDetailDtoNew> results) {
		this.results = results;
	}

}
