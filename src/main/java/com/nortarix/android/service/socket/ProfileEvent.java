/*
 * Event carrying a user profile update; UPDATE_ALL is its only type and mUser holds the user info.
 */
package com.nortarix.android.service.socket;

import com.nortarix.android.db.UserInfo;

public class ProfileEvent
{
	public enum ProfileEventType
	{
		UPDATE_ALL	// 更新用户信息
	};

	public ProfileEventType	mType;
	public UserInfo		mUser = null;

	public ProfileEvent(ProfileEventType type, UserInfo user)
	{
		mType = type;
		mUser = user;
	}
}
