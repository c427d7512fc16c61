/*
 * Holds the deny_except list of radio users used by permission rules.
 */
package com.nortarix.android.bean;

import java.util.List;

public class RadioPermissionsUsersDto extends BaseDto {

	private static final long serialVersionUID = 7941504730637169401L;

	public List<RadioUserDto> deny_except;

}
