/*
 * Shows network stickers, each loaded at a fixed size into a NetworkImageView through the shared
 * Volley image loader. setData replaces the list and refreshes the view. Rows are reused through a
 * ViewHolder stored in the view tag.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.bean.ChooseNetworkStickerDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.ImageUtils;

import java.util.List;

public class ChooseNetworkStickerAdapter extends BaseAdapter{
	/**
	 * Width and height requested for each sticker image through ImageUtils.formateImageUrl; it is
	 * public and not final, so a change affects every later bind.
	 */
	public static int STICKER_WIDTH = 60;
	
	private List<ChooseNetworkStickerDto> mStickerUrls;
	private Context mContext;
	
	public ChooseNetworkStickerAdapter(Context c, List<ChooseNetworkStickerDto> data){
		mContext = c;
		mStickerUrls = data;
	}
	
	public void setData(List<ChooseNetworkStickerDto> data){
		mStickerUrls = data;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mStickerUrls == null ? 0 : mStickerUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return mStickerUrls == null ? null : mStickerUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView != null){
			holder = (ViewHolder) convertView.getTag();
		}else{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_choose_network_sticker_item, null);
			holder.mStickerIv = (NetworkImageView) convertView.findViewById(R.id.sticker_network_niv);
			convertView.setTag(holder);
		}
		
		// Each bind sets the URL for this position, so a recycled row does not keep the address of
		// the sticker it showed before.
		holder.mStickerIv.setImageUrl(ImageUtils.formateImageUrl(mStickerUrls.get(position).getSrc(), STICKER_WIDTH, STICKER_WIDTH), VolleyTool.getInstance(mContext).getmImageLoader());
		
		return convertView;
	}

	private static class ViewHolder{
		NetworkImageView mStickerIv;
	}
	
}
