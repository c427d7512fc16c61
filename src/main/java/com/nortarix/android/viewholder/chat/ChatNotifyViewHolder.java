/*
 * Binds a notice row whose text comes from the message media, then sets the row's top padding by
 * comparing the sender uid with that of the previous message in the adapter data.
 */
package com.nortarix.android.viewholder.chat;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.utils.DisplayUtils;

public class ChatNotifyViewHolder extends BaseChatViewHolder{
	
	private static final int mLayoutId=R.layout.chatting_item_msg_notify;
	
	public ChatNotifyViewHolder(ChatViewHolderFactory factory, int type,
			View convertView) {
		super(factory, type, convertView);
	}
	
	@Override
	public ChatNotifyViewHolder handleItem(int position,ChatMessage entity){
		// Unlike the other holders, this one does not call super.handleItem, so only the text and
		// the padding are bound here.
		TextView contentTv=(TextView)this.getView(R.id.tv_chatcontent);
		contentTv.setText(entity.media.getTxt());
		
		boolean equalBefore=false;
		ChatMessage beforeEntity=null;
		// At position 0, or when the previous index is outside the adapter data, equalBefore stays
		// false and the row gets the 25dp gap.
		if(position>0 && position-1<mAdapter.getData().size()){
			beforeEntity=mAdapter.getData().get(position-1);
			Long fromUid = entity.fuid;
			Long beforeFromUid = beforeEntity.fuid;
			// Both uids must be non-null and equal; a null on either side counts as a different
			// sender.
			if (beforeFromUid != null
					&& fromUid != null&& fromUid
							.longValue() ==(beforeFromUid.longValue())) {
				equalBefore = true;
			}else{
				equalBefore = false;
			}
		}
		int paddingTop;
		if (equalBefore){
			// The same sender gets the default spacing computed from both messages, while a change
			// of sender gets a fixed 25dp gap converted to pixels.
			paddingTop=getDefaultPaddingTop(mContext,entity,beforeEntity);
		}else{
			paddingTop=DisplayUtils.dip2px(mContext, 25);
		}
		LinearLayout root=(LinearLayout)this.getView(R.id.chat_root);
		// Only the top padding changes; the other three sides are kept as the layout set them.
		root.setPadding(root.getPaddingLeft(), paddingTop, root.getPaddingRight(), root.getPaddingBottom());
		return this;
	}

	public static int getLayoutId(){
		return R.layout.chatting_item_msg_notify;
	}
}
