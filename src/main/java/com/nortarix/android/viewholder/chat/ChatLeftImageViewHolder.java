/*
 * Left-side picture row: binding comes entirely from ChatImageViewHolder, and the static
 * getLayoutId returns the left picture layout, with none of the right variant's send-progress
 * overlay.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatLeftImageViewHolder extends ChatImageViewHolder {

	private static final int mLayoutId=R.layout.chatting_item_msg_pic_left;
	
	public ChatLeftImageViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	
	public static final int getLayoutId(){
		return  R.layout.chatting_item_msg_pic_left;
	}

}
