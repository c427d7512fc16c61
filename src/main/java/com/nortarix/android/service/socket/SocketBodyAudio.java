/*
 * Serializable holder for the audio part of a socket message body: the voice file address and its
 * animation image address, which getChatMessage copies into the media.
 */
package com.nortarix.android.service.socket;

import java.io.Serializable;

public class SocketBodyAudio implements Serializable {

	/**
	 * 语音地址
	 */
	private String audio;

	/**
	 * 语音动画地址
	 */
	private String sticker_img_url;

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getSticker_img_url() {
		return sticker_img_url;
	}

	public void setSticker_img_url(String sticker_img_url) {
		this.sticker_img_url = sticker_img_url;
	}
}
