/*
 * Builds the list item for a word post and, when the post's media links to a channel, shows that
 * channel's icon and name in a tappable row that opens the channel screen and logs an analytics
 * event. The row is found in the item view on every bind and shown or hidden each time, and the
 * base class binds the shared views last.
 */
package com.nortarix.android.widget.sense;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.adapter.ChannelInfoDetailAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.NewChannelInfoDetailChannelDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class WordSenseViewCreator extends CommonSenseViewCreator {
	
	@Override
	protected int getClassCate() {
		return 1;
	}

	@Override
	protected int getClassViewResId() {
		return R.layout.channel_info_listview_item_word;
	}

	@Override
	protected void configNewViewHolder(ViewHolder holder, FrameLayout convertView) {
		super.configNewViewHolder(holder, convertView);

	}
	
	@Override
	protected void updateView(final int position, ViewHolder holder) {
		// The channel stays null when the post has no media, which takes the hiding branch below.
		NewChannelInfoDetailChannelDto mediaChannel = null;
		
		if( holder.data.media != null ){
			mediaChannel = holder.data.media.getChannel();	
		}
		
		if( mediaChannel != null ){			
			String mediaChannelIcon = mediaChannel.getIcon();
			final String mediaChannelName = mediaChannel.getName();
			// These views are looked up on each bind rather than kept on the holder, since
			// configNewViewHolder adds nothing for this item type.
			NetworkImageView mediaChannelIconIv = (NetworkImageView)holder.convertView.findViewById(R.id.media_channel_photo);
			TextView mediaChannelNameTv = (TextView)holder.convertView.findViewById(R.id.media_channel_content);
			LinearLayout mediaChannelLayout = (LinearLayout)holder.convertView.findViewById(R.id.media_channel_layout);
			
			mediaChannelLayout.setVisibility(View.VISIBLE);
			
			final NewChannelInfoDetailChannelDto dto = mediaChannel;
			mediaChannelLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					Intent intent = new Intent(mContext, ChannelInfoActivity.class);
					Bundle bundle = new Bundle();
					// The channel screen gets the channel id and name through the bundle.
					bundle.putLong("channel_id", dto.getId());
					bundle.putString("channel_name", mediaChannelName);
					intent.putExtras(bundle);
					mContext.startActivity(intent);

					// The analytics event records the adapter class name under key_event_activity.
					HashMap<String,String> params = new HashMap<String,String>();
					params.put("key_event_activity", ChannelInfoDetailAdapter.class.getName());
					MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", params);
				}
			});
			
			// The icon is requested as a CHANNEL_ICON_WIDTH dp square, converted to pixels for this
			// device.
			mediaChannelIconIv.setImageUrl(ImageUtils.formateImageUrl(
					mediaChannelIcon, DisplayUtils.dip2px(mContext, CHANNEL_ICON_WIDTH), DisplayUtils.dip2px(mContext, CHANNEL_ICON_WIDTH)),
					VolleyTool.getInstance(mContext).getmImageLoader());			
			mediaChannelNameTv.setText(mediaChannelName);
		}else{
			// The row is hidden explicitly because the VISIBLE set in the other branch would
			// otherwise stay on the same view for a post without a channel.
			LinearLayout mediaChannelLayout = (LinearLayout)holder.convertView.findViewById(R.id.media_channel_layout);
			mediaChannelLayout.setVisibility(View.GONE);
		}
		
		// The base class binds its shared views after the channel row.
		super.updateView(position, holder);
	}
}
