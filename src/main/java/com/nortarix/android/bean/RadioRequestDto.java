/*
 * Song request for a channel: the requesting user, the song and the channel id; isFromWeb starts
 * as true.
 */
package com.nortarix.android.bean;

public class RadioRequestDto extends BaseDto {

	private static final long serialVersionUID = -1714976993520066387L;

	// 是否是点歌
	public boolean isFromWeb = true;

	// 申请点歌的用户
	public RadioUserDto user;

	// 点的歌曲
	public RadioRequestSongDto song;

	// 点的频道
	public long channel_id;
}
