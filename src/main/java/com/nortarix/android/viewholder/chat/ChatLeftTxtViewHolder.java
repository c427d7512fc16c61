/*
 * Left-side text row: all binding is inherited from ChatTxtViewHolder, and the static getLayoutId
 * names the left text layout.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatLeftTxtViewHolder extends ChatTxtViewHolder {
	private static final int mLayoutId=R.layout.chatting_item_msg_text_left;

	public ChatLeftTxtViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	
	public static int getLayoutId(){
		return  R.layout.chatting_item_msg_text_left;
	}
}
