/*
 * Playable radio song: id, name, album and artist names, source and art URLs, and duration.
 */
package com.nortarix.android.bean;

public class RadioSongDto extends BaseDto {

	public long id;

	public String name;

	public String album_name;

	public String artist_name;

	public String source_url;

	public String album_art_url;

	public int duration;

}
