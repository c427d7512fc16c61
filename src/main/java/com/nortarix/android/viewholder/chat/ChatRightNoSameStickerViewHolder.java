/*
 * Uses ChatStickerViewHolder's binding with the right no-same sticker layout; unlike
 * ChatRightStickerViewHolder, it keeps the parent's image corner radius instead of overriding it.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatRightNoSameStickerViewHolder extends ChatStickerViewHolder {
	private static final int mLayoutId=R.layout.chatting_item_sticker_no_same_right;
	public ChatRightNoSameStickerViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	
	public static int getLayoutId(){
		return  R.layout.chatting_item_sticker_no_same_right;
	}
}
