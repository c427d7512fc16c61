/*
 * Shows the avatars of a sticker's collectors in a grid, reusing the sense viewer grid item
 * layout. Each avatar is requested as a square sized from 36 dp. setCollectors swaps in a new list
 * and refreshes the grid. Views are reused through a ViewHolder kept in each view's tag.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.bean.StickerCollectorDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;

import java.util.List;

public class StickerCollectorsAdapter extends BaseAdapter {

	private Context mContext;
	private List<StickerCollectorDto> mCollectors;
	
	public StickerCollectorsAdapter(Context c, List<StickerCollectorDto> data){
		mContext = c;
		mCollectors = data;
	}
	
	/**
	 * Avatar edge in dp. It is converted to pixels twice for every bound row, once for the width
	 * and once for the height.
	 */
	private static final int USER_AVATAR_WIDTH = 36;
	
	/**
	 * A null list is allowed; getCount then returns 0.
	 */
	public void setCollectors(List<StickerCollectorDto> data){
		mCollectors = data;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mCollectors == null ? 0 : mCollectors.size();
	}

	@Override
	public Object getItem(int position) {
		return mCollectors == null ? null : mCollectors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are not used; every row reports 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		// A recycled view already holds its ViewHolder, so the avatar lookup runs only when a view
		// is first inflated.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_sense_viewer_gridview_item, null);
			holder.mAvatarNiv = (NetworkImageView) convertView.findViewById(R.id.avatar_iv);
			convertView.setTag(holder);
		}
		
		StickerCollectorDto item = mCollectors.get(position);
		// A null entry skips the image request, so the view keeps its previous image.
		if(item != null){
			holder.mAvatarNiv.setImageUrl(
					ImageUtils.formateImageUrl(item.getAvatar(), 
							DisplayUtils.dip2px(mContext, USER_AVATAR_WIDTH),
							DisplayUtils.dip2px(mContext, USER_AVATAR_WIDTH)), 
							VolleyTool.getInstance(mContext).getmImageLoader());
		}
		
		return convertView;
	}

	private static class ViewHolder{
		NetworkImageView mAvatarNiv;
	}
}
