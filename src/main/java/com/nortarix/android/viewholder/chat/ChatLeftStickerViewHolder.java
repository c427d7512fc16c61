/*
 * Left sticker row that reuses ChatStickerViewHolder's binding with its own layout and overrides
 * only the image corner radius.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatLeftStickerViewHolder extends ChatStickerViewHolder {

	private static final int mLayoutId=R.layout.chatting_item_msg_sticker_left;
	public ChatLeftStickerViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	
	public static int getLayoutId() {
		return R.layout.chatting_item_msg_sticker_left;
	}
	
	/**
	 * Returning 0 replaces whatever radius ChatStickerViewHolder would otherwise use.
	 */
	@Override
	protected int getImageCornerRadius() {
		return 0;
	}
}
