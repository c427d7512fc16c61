/*
 * After the parent binds the text, this row shows an extra line with a transferred amount for
 * message types 14 and 2 when the amount is positive, and hides that line for every other message.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.db.ChatMessage;

import java.text.DecimalFormat;

public class ChatLeftTxtWithChannelViewHolder extends ChatTxtWithChannelViewHolder {
	private static final int mLayoutId=R.layout.chatting_item_msg_text_left_with_channel;

	public ChatLeftTxtWithChannelViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	
	public static int getLayoutId(){
		return  R.layout.chatting_item_msg_text_left_with_channel;
	}

	@Override
	public BaseChatViewHolder handleItem(int position, ChatMessage entity) {
		// The parent binding runs first, so this method only adjusts the extra line.
		super.handleItem(position, entity);

		TextView likeTv = (TextView)getView(R.id.chat_like_tv);
		if((entity.type==14
				||entity.type==2) && entity.amount>0){
			// The amount is divided by 100 and formatted with two decimals: 1250 gives 12.5, shown
			// as 12.50; 0 or a negative amount takes the hiding branch instead.
			float amontYuan=(float)entity.amount/100;
			DecimalFormat df = new DecimalFormat("##0.00");
			String dfStr=df.format(amontYuan);
			likeTv.setText(String.format("并转入 %s 元", dfStr));
			likeTv.setVisibility(View.VISIBLE);
		}else{
			// Hiding is needed so a reused row does not keep the line from a message bound
			// earlier.
			likeTv.setVisibility(View.GONE);
		}
		
		return this;
	}
	
}
