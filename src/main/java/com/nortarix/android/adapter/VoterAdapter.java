/*
 * Supplies a grid of voter avatars from a list given at construction. getView recycles cells
 * through a holder kept as the view tag. It loads each voter's avatar through the shared Volley
 * image loader, asking for a square image 36 dp wide converted to pixels.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.bean.VoterDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;

import java.util.List;

public class VoterAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<VoterDto> mVoters;
	
	private static final int USER_AVATAR_WIDTH = 36;
	private LayoutInflater mInflater;
	
	/**
	 * The list is held as passed and this class has no setter for it, so callers that change it
	 * must call notifyDataSetChanged themselves; null is allowed and yields no cells.
	 */
	public VoterAdapter(Context context, List<VoterDto> voterList) {
		mContext = context;
		mVoters = voterList;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mVoters == null ? 0 : mVoters.size();
	}

	@Override
	public Object getItem(int position) {
		return mVoters == null ? null : mVoters.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids cannot tell voters apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView != null) {
			holder = (ViewHolder)convertView.getTag();
		} else {
			holder = new ViewHolder();
			// Inflating against the parent without attaching lets the cell pick up layout params
			// from the grid.
			convertView = mInflater.inflate(R.layout.layout_sense_viewer_gridview_item, parent, false);
			holder.avatarNiv= (NetworkImageView)convertView.findViewById(R.id.avatar_iv);
			convertView.setTag(holder);
		}
		
		VoterDto item = mVoters.get(position);
		if(item != null) {												
			int avatarWidth = DisplayUtils.dip2px(mContext, USER_AVATAR_WIDTH);
			String url = ImageUtils.formateImageUrl(item.getAvatar(), avatarWidth, avatarWidth);
			holder.avatarNiv.setImageUrl(url, VolleyTool.getInstance(mContext).getmImageLoader());
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		NetworkImageView avatarNiv;
	}
}
