/*
 * Pairs ChatHongbaoViewHolder's binding with the left-side hongbao layout; the static getLayoutId
 * exposes that layout id, and the constructor only forwards its arguments.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatLeftHongbaoViewHolder extends ChatHongbaoViewHolder {
	private static final int mLayoutId=R.layout.chatting_item_hongbao_left;
	public ChatLeftHongbaoViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	public static int getLayoutId(){
		return  R.layout.chatting_item_hongbao_left;
	}
}
