/*
 * Uses ChatStickerViewHolder's binding with the left no-same sticker layout; unlike
 * ChatLeftStickerViewHolder, it keeps the parent's image corner radius instead of overriding it.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatLeftNoSameStickerViewHolder extends ChatStickerViewHolder {

	private static final int mLayoutId=R.layout.chatting_item_sticker_no_same_left;
	public ChatLeftNoSameStickerViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	
	public static int getLayoutId(){
		return  R.layout.chatting_item_sticker_no_same_left;
	}
}
