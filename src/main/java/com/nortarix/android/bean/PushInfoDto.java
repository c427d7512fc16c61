/*
 * Push payload carrying a type code that defaults to 0, and a link.
 */
package com.nortarix.android.bean;

public class PushInfoDto extends BaseDto {

	public int type = 0;

	public String link_url;

}
