/*
 * Supplies the left-side voice layout to ChatNormalAudioViewHolder, whose handleItem does all the
 * binding; this class adds nothing beyond that layout id.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;

import com.nortarix.android.R;

public class ChatLeftAudioViewHolder extends ChatNormalAudioViewHolder {
	private static final int mLayoutId=R.layout.chatting_item_voice_msg_left;
	public ChatLeftAudioViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	
	public static int getLayoutId(){
		return  R.layout.chatting_item_voice_msg_left;
	}

}
