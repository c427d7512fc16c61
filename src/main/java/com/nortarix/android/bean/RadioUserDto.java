/*
 * Radio user profile with an id, two name fields, two avatar fields and a type string; the two
 * constants are fixed type values.
 */
package com.nortarix.android.bean;

public class RadioUserDto extends BaseDto {

	public final static String TYPE_MOBILE = "mobile";

	public final static String TYPE_SAME = "same";

	private static final long serialVersionUID = 7682911546574633502L;

	public long id;

	public String name;

	public String username;

	public String avatar;

	public String avatar_url;

	public String type;
}
