/*
 * Invite result holding a radio user and the invited user's record.
 */
package com.nortarix.android.bean;

public class RadioInviteResultDto {

	public RadioUserDto user;

	public RadioInviteUserDto invited_user;

}
