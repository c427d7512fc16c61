/*
 * Binds a link card. The thumbnail is loaded through Volley's image loader at a square size
 * derived from IMAGE_WIDTH dp. A tap opens the link URL through SameUrlHandler, or shows a toast
 * when the URL is empty. A long press opens the base action dialog, and message type 17 also shows
 * a caption from the media text.
 */
package com.nortarix.android.viewholder.chat;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

public class ChatOfficalLinkViewHolder extends BaseChatViewHolder {

	private static final String TAG=ChatOfficalLinkViewHolder.class
			.getSimpleName();

	public ChatOfficalLinkViewHolder(ChatViewHolderFactory factory,
			int type, View convertView) {
		super(factory, type, convertView);
	}

	/**
	 * Thumbnail width and height in dp; both are converted to pixels with dip2px before the image
	 * URL is formatted.
	 */
	public static final int IMAGE_WIDTH=220;
	
	
	@Override
	public BaseChatViewHolder handleItem(int position, final ChatMessage entity) {
		super.handleItem(position, entity);
		RoundedCornerNetworkImageView linkNiv=(RoundedCornerNetworkImageView)getView(R.id.chat_offical_link_rcniv);
		// Resource id 0 sets no default image for the view.
		linkNiv.setDefaultImageResId(0);
		if(entity.linkDto()!=null && entity.linkDto().link_thumb!=null){
			linkNiv.setImageUrl(ImageUtils.formateImageUrl(entity.linkDto().link_thumb, DisplayUtils.dip2px(mContext, IMAGE_WIDTH), DisplayUtils.dip2px(mContext, IMAGE_WIDTH)), VolleyTool.getInstance(mContext).getmImageLoader());
		}else{
			// The null call keeps every bind updating the image URL, including messages that have
			// no link or no thumbnail.
			linkNiv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
		}
		linkNiv.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				showBaseChatActionDialog();
				return true;
			}
		});
		// The listener is installed only when link_url is non-null and is cleared otherwise, so a
		// reused view never keeps an earlier message's link.
		if(entity.linkDto()!=null && entity.linkDto().link_url!=null){
			linkNiv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					// A non-null but empty link_url still gets a listener, which shows the toast
					// instead of opening anything.
					if(TextUtils.isEmpty(entity.linkDto().link_url)){
						ToastUtil.showToast(mContext, "无效的链接",0);
					}else{
						SameUrlHandler.handleUrl(mContext, Uri.parse(entity.linkDto().link_url), false);
					}
					
				}
			});
		}else{
			linkNiv.setOnClickListener(null);
		}
		TextView msgTv= (TextView)getView(R.id.msg_tv);
		// Only type 17 shows the caption; when it is hidden, the text is also reset to empty.
		if(entity.type==17){
			msgTv.setVisibility(View.VISIBLE);
			msgTv.setText(entity.media.getTxt());
		}else{
			msgTv.setVisibility(View.GONE);
			msgTv.setText("");
		}
		
		return this;
	}

}
