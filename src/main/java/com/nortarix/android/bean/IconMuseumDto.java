package com.nortarix.android.bean;

import java.util.List;

/**
 * Wraps IconMuseumItemDto results. The accessors pass the same list reference without copying.
 */
public class IconMuseumDto extends BaseDto {

	private static final long serialVersionUID = 1047251027212654289L;
	private List<IconMuseumItemDto> results;

	/**
	 * @return the results
	 */
	public List<IconMuseumItemDto> getResults() {
		return results;
	}

	/**
	 * @param results
	 *            the results to set
	 */
	public void setResults(List<IconMuseumItemDto> results) {
		this.results = results;
	}

}
