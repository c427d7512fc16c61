/*
 * A next string plus favourite entries, each with an id, a creation time and a MusicDto.
 */
package com.nortarix.android.bean;

import java.util.ArrayList;

/**
 * 
 * <br>类描述: 用户收藏的歌曲
 * 
 */
public class UserSongsDto {

	public String next;

	public ArrayList<FavDto> results;

	/**
	 * Inner rather than static classes, so each instance needs an enclosing UserSongsDto.
	 */
	public class FavDto {
		public long id;

		public long created_at;

		public MusicDto song;

	}

	public class MusicDto {
		public long id;

		public String title;

		public String cover;

		public String album_name;

		public String author;

		public String src;

	}
}
