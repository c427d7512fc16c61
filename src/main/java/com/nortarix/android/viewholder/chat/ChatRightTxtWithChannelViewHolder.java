/*
 * Renders a right-side text chat item with a channel. The parent class binds the shared layout
 * first, and then this class shows or hides a like label that carries a money amount.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.db.ChatMessage;

import java.text.DecimalFormat;

public class ChatRightTxtWithChannelViewHolder extends ChatTxtWithChannelViewHolder {
	@SuppressWarnings({ "unused" })
	private static final int mLayoutId = R.layout.chatting_item_msg_text_right_with_channel;

	public ChatRightTxtWithChannelViewHolder(ChatViewHolderFactory factory, int type, View convertView) {
		super(factory, type, convertView);
	}

	public static int getLayoutId() {
		return R.layout.chatting_item_msg_text_right_with_channel;
	}

	@Override
	public BaseChatViewHolder handleItem(int position, final ChatMessage entity) {
		super.handleItem(position, entity);

		TextView likeTv = (TextView) getView(R.id.chat_like_tv);
		if ((entity.type == 14 || entity.type == 2) && entity.amount > 0) {
			// The amount is stored in hundredths, so 1234 becomes 12.34. The "##0.00" pattern
			// keeps two decimals, so 5 prints as 0.05.
			float amount = entity.amount / 100.0f;
			DecimalFormat df = new DecimalFormat("##0.00");
			likeTv.setText(String.format("并转出 %s 元", df.format(amount)));
			likeTv.setVisibility(View.VISIBLE);
		} else {
			likeTv.setVisibility(View.GONE);
		}
		return this;
	}
}
