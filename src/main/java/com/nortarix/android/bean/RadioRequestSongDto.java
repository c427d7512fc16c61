/*
 * Song named in a request: id, name, album, artist and two URLs.
 */
package com.nortarix.android.bean;

public class RadioRequestSongDto extends BaseDto {

	public long id;

	public String name;

	public String album;

	public String artist;

	public String source_url;

	public String album_art_url;
}
