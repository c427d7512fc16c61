/*
 * A single punch record: content values, creation time in epoch seconds, and id.
 */
package com.nortarix.android.bean;

public class PunchDto {

	public PunchContentDto content;

	public long created_at;

	public long id;
}
