/*
 * Right-side voice row that inherits all binding from ChatNormalAudioViewHolder; getLayoutId
 * returns the value held in the static mLayoutId field.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatRightAudioViewHolder extends ChatNormalAudioViewHolder {

	private static int mLayoutId=R.layout.chatting_item_voice_msg_right;
	
	public ChatRightAudioViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	
	public static int getLayoutId(){
		return mLayoutId;
	}

}
