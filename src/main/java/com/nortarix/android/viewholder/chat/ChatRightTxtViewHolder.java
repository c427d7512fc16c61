/*
 * Right-side text row: all binding is inherited from ChatTxtViewHolder, and the static getLayoutId
 * names the right text layout.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatRightTxtViewHolder extends ChatTxtViewHolder {
	private static final int mLayoutId=R.layout.chatting_item_msg_text_right;

	public ChatRightTxtViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	
	public static int getLayoutId(){
		return  R.layout.chatting_item_msg_text_right;
	}
	
}
