/*
 * Right-side hongbao row: ChatHongbaoViewHolder does the binding, and the static getLayoutId
 * returns the right hongbao layout id.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatRightHongbaoViewHolder extends ChatHongbaoViewHolder {
	private static final int mLayoutId=R.layout.chatting_item_honbao_right;
	public ChatRightHongbaoViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	public static int getLayoutId(){
		return  R.layout.chatting_item_honbao_right;
	}
}
