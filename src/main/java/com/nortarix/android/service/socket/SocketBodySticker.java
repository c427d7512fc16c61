/*
 * Serializable sticker attached to a message. It exposes getters only, and nothing in the class
 * writes its fields.
 */
package com.nortarix.android.service.socket;

import java.io.Serializable;

/**
 * 消息里的贴图
 */
public class SocketBodySticker implements Serializable {

	/**
	 * A fixed version id keeps previously serialized stickers readable.
	 */
	private static final long serialVersionUID = 5902274436817023915L;

	private long id;
	private int group;
	private String photo;
	private String thumb;
	private String bubble_size;

	public long getId() {
		return id;
	}

	public int getGroup() {
		return group;
	}

	public String getPhoto() {
		return photo;
	}

	public String getThumb() {
		return thumb;
	}

	public String getBubble_size() {
		return bubble_size;
	}
}
