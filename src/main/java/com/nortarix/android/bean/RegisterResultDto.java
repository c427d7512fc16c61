/*
 * Registration response carrying a LoginUserDto for the user.
 */
package com.nortarix.android.bean;

public class RegisterResultDto extends BaseDto {

	public LoginUserDto user;
}
