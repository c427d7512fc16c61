/*
 * Extra ids attached to a radio order: song, user, channel and friend.
 */
package com.nortarix.android.bean;

public class RadioOrderExtraDto extends BaseDto {

	public long song_id;

	public long user_id;

	public long channel_id;

	public long friend_id;

}
