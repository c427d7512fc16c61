/*
 * Right-side iOS voice row: binding is inherited unchanged from ChatIosAudioViewHolder, and the
 * static getLayoutId supplies the right iOS voice layout id.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatRightIosAudioViewHolder extends ChatIosAudioViewHolder {

	private static final int mLayoutId=R.layout.chatting_item_voice_ios_right;
	
	public ChatRightIosAudioViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	
	public static int getLayoutId(){
		return  R.layout.chatting_item_voice_ios_right;
	}
}
