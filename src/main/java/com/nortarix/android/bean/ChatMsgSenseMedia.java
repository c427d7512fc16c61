/*
 * Holds two ChatMsgSenseMediaContent values, music and movie, behind plain getters and setters;
 * either stays null until set.
 */
package com.nortarix.android.bean;

public class ChatMsgSenseMedia extends BaseDto {
	private static final long serialVersionUID = 9059434742493975330L;
	private ChatMsgSenseMediaContent music;
	private ChatMsgSenseMediaContent movie;
	public ChatMsgSenseMediaContent getMusic() {
		return music;
	}
	public void setMusic(ChatMsgSenseMediaContent music) {
		this.music = music;
	}
	public ChatMsgSenseMediaContent getMovie() {
		return movie;
	}
	public void setMovie(ChatMsgSenseMediaContent movie) {
		this.movie = movie;
	}
	
	
}
