/*
 * Shows channel entries as list rows and opens a channel's info screen when a row is tapped.
 * getView binds each ChannelSectionDetailDto into a recycled row and stores the item in that row's
 * ViewHolder. onItemClick reads the same holder back from the tapped view's tag, so clicks depend
 * on getView having tagged the row. A tap starts ChannelInfoActivity with the channel id, name and
 * cate as extras, then records an analytics event.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.UpdateFragment;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChannelSectionDetailDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.SameCommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

public class UpdateChannelAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	private Context context;
	private LayoutInflater inflater;
	private List<ChannelSectionDetailDto> items;
	/**
	 * Icon edge in dp; getView converts it to pixels so the requested image matches the displayed
	 * size.
	 */
	public static final int CHANNEL_ICON_WIDTH = 44;

	private static class ViewHolder {
		NetworkImageView imageView;
		TextView tvName;
		TextView tvNum;
		ImageView typeIv;
		ChannelSectionDetailDto data;
	}

	public UpdateChannelAdapter(Context context,
			List<ChannelSectionDetailDto> items) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public void setItems(List<ChannelSectionDetailDto> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public List<ChannelSectionDetailDto> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list asks getView for no rows while items is unset.
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, final View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View returnView = convertView;

		// A recycled row already carries its ViewHolder as a tag. A new row is inflated against
		// the parent for its layout params but is not attached to it.
		if (returnView != null) {
			holder = (ViewHolder) returnView.getTag();
		} else {
			holder = new ViewHolder();
			returnView = inflater.inflate(R.layout.channel_listview_item_type,
					parent, false);
			holder.imageView = (NetworkImageView) returnView
					.findViewById(R.id.channel_lv_image);
			holder.tvName = (TextView) returnView
					.findViewById(R.id.channel_lv_name);
			holder.tvNum = (TextView) returnView.findViewById(R.id.channel_num);
			holder.typeIv = (ImageView) returnView
					.findViewById(R.id.channel_type_iv);
			returnView.setTag(holder);
		}

		ChannelSectionDetailDto item = items.get(position);
		// Stored even when item is null, so a recycled holder never keeps the previous row's data
		// for a later click.
		holder.data = item;
		if (item != null) {
			int size = DisplayUtils.dip2px(context, CHANNEL_ICON_WIDTH);
			String imageUrl = ImageUtils.formateImageUrl(item.getIcon(), size,
					size);
			holder.imageView.setImageUrl(imageUrl, VolleyTool.getInstance(
					context).getmImageLoader());

			holder.tvName.setText(item.getName());
			// A times value of "0" empties the count and lets the name fill the row height,
			// centred vertically. Any other value shows the formatted count, gives the name zero
			// height and a 6dp top margin, and aligns it to the bottom. Both branches set all of
			// these properties because a recycled row may come from either case.
			if ("0".equals(item.getTimes())) {
				holder.tvNum.setText("");

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.tvName
						.getLayoutParams();
				params.setMargins(0, 0, 0, 0);
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				holder.tvName.setLayoutParams(params);
				holder.tvName.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				String nums = context.getString(R.string.recommend_item_content_no, item.getTimes());
				holder.tvNum.setText(nums);

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.tvName
						.getLayoutParams();
				params.setMargins(0, DisplayUtils.dip2px(context, 6), 0, 0);
				params.height = 0;
				holder.tvName.setLayoutParams(params);
				holder.tvName.setGravity(Gravity.BOTTOM);
			}
			// The cate string selects the type badge icon.
			holder.typeIv.setImageResource(SameCommonUtils.getChannelCateIconRes(item.getCate()));
		}
		return returnView;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// Views without a holder tag, and holders whose data is null, are ignored.
		if (view != null && view.getTag() != null) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder.data != null) {
				Intent infoIntent = new Intent(context,
						ChannelInfoActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("channel_id",
						holder.data.getId());
				bundle.putString("channel_name",
						holder.data.getName());
				bundle.putString("cate",
						holder.data.getCate());
				infoIntent.putExtras(bundle);
				// The activity is started from the adapter's context. The analytics event is sent
				// afterwards and names UpdateFragment as its source.
				context.startActivity(infoIntent);
				
				HashMap<String, String> eventParams = new HashMap<String, String>();
				eventParams.put("key_event_activity", UpdateFragment.class.getName());
				MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", eventParams);
			}

		}
	}

}
