/*
 * Binds a recommended-channel sense item: a channel row with icon and name is shown along with the
 * content the base creator draws. Tapping the row opens that channel's info screen and logs an
 * analytics event. configNewViewHolder looks up the row views once per new holder, and updateView
 * fills them on each bind before it hands over to super.updateView.
 */
package com.nortarix.android.widget.sense;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.adapter.ChannelInfoDetailAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class RecommondChannelSenseViewCreator extends CommonSenseViewCreator {

	@Override
	protected int getClassCate() {
		return 5;
	}
	@Override
	protected int getClassViewResId() {
		return R.layout.channel_info_listview_item_word;
	}
	
	@Override
	protected void configNewViewHolder(ViewHolder holder, FrameLayout convertView) {
		super.configNewViewHolder(holder, convertView);
		holder.channelInfoLl = convertView.findViewById(R.id.media_channel_layout);
		holder.channelIconNiv = (NetworkImageView) convertView.findViewById(R.id.media_channel_photo);
		holder.channelContentTv = (TextView) convertView.findViewById(R.id.media_channel_content);
	}
	
	@Override
	protected void updateView(final int position, final ViewHolder holder) {
		// Visibility is set back to VISIBLE on every bind, because the else branch below may have
		// hidden the row for an earlier item in this holder.
		holder.channelInfoLl.setVisibility(View.VISIBLE);
		holder.channelInfoLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				// The listener reads holder.data at click time, so it acts on whatever item the
				// holder is bound to then, and does nothing if that item has no channel.
				if (holder.data.media != null && holder.data.media.getChannel() != null) {
					Intent intent = new Intent(mContext,ChannelInfoActivity.class);
					intent.putExtra("channel_id",holder.data.media.getChannel().getId());
					mContext.startActivity(intent);
					
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("key_event_activity", ChannelInfoDetailAdapter.class.getName());
					MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", map);
				}
			}
		});
		
		if(holder.data.media != null && holder.data.media.getChannel() != null){
			// The icon is requested at CHANNEL_ICON_WIDTH dp converted to pixels, for both width
			// and height.
			int channelIconSize = DisplayUtils.dip2px(mContext, CHANNEL_ICON_WIDTH);
			String icon_url = ImageUtils.formateImageUrl(holder.data.media.getChannel().getIcon(), channelIconSize, channelIconSize);
			holder.channelIconNiv.setImageUrl(icon_url, VolleyTool.getInstance(mContext).getmImageLoader());
			holder.channelContentTv.setText(holder.data.media.getChannel().getName());
		}else{
			// Clearing the image URL and the name keeps a reused holder from showing the previous
			// item's channel; the row is then hidden.
			holder.channelIconNiv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
			holder.channelContentTv.setText("");
			holder.channelInfoLl.setVisibility(View.GONE);
		}
		
		super.updateView(position, holder);
	}
}
