/*
 * Right-side variant of ChatOfficalLinkViewHolder: thumbnail, caption, click and long-click
 * handling are all inherited, and getLayoutId supplies the right link layout id.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatRightOfficalLinkViewHolder extends ChatOfficalLinkViewHolder {

	private static final int mLayoutId=R.layout.chatting_item_offical_link_right;
	
	public ChatRightOfficalLinkViewHolder(ChatViewHolderFactory factory,
			int type, View convertView) {
		super(factory, type, convertView);
	}
	
	public static int getLayoutId(){
		return  R.layout.chatting_item_offical_link_right;
	}
	
}
