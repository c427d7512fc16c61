/*
 * Invited user's id, username, avatar, mobile and inviter.
 */
package com.nortarix.android.bean;

public class RadioInviteUserDto {

	public long id;

	public String username;

	public String avatar_url;

	public String mobile;

	public RadioUserDto inviter;

}
