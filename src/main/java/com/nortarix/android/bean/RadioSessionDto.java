/*
 * Scheduled radio play: double timing values, scheduled and start/end timestamps, duration, like
 * state and count, the song, and from/to users.
 */
package com.nortarix.android.bean;

public class RadioSessionDto extends BaseDto {

	public double offset;

	public double start_in;

	public double remaining;

	public boolean is_requested;

	public String id;

	public long scheduled_at;

	public long startTimestamp;

	public long endTimestamp;

	public int duration;

	public boolean liked;

	public int likes;

	public RadioSongDto song;

	public RadioUserDto from_user;

	public RadioUserDto to_user;

}
