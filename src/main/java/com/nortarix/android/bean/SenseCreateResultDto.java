/*
 * Sense creation response: id and creation time as strings, plus r and detail.
 */
package com.nortarix.android.bean;

public class SenseCreateResultDto extends BaseDto {

	private static final long serialVersionUID = -2821384028868580946L;

	public String id;

	public String created_at;
	
	public String r;
	
	public String detail;
}
