/*
 * Holds a single hint string for the identify code fetch result.
 */
package com.nortarix.android.bean;

public class FetchIdentifyCodeDto extends BaseDto {

	private static final long serialVersionUID = 6869922473123839968L;

	public String hint;
	
}
