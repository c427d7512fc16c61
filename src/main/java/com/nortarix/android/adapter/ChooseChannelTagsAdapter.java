/*
 * Lists channel tags as rows showing a name and a check hook, and highlights each tag whose
 * is_choosen flag is set. Rows are recycled through a ViewHolder kept in the view's tag. setData
 * swaps in a whole new list and refreshes the view.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelTagItemDto;

import java.util.List;

public class ChooseChannelTagsAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private Context mContext;
	private List<ChannelTagItemDto> mChannelTags;
	
	public ChooseChannelTagsAdapter(Context c, List<ChannelTagItemDto> tags){
		mContext = c;
		mChannelTags = tags;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public void setData(List<ChannelTagItemDto> tags){
		mChannelTags = tags;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list shows no rows instead of failing.
		return mChannelTags == null ? 0 : mChannelTags.size();
	}

	@Override
	public Object getItem(int position) {
		return mChannelTags == null ? null : mChannelTags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder; a new row is inflated and its two child
		// views are looked up once and stored in a new holder.
		if(convertView != null){
			holder = (ViewHolder) convertView.getTag();
		}else{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.layout_choose_tags_list_item, null);
			holder.tagNameTv = (TextView) convertView.findViewById(R.id.choose_tag_name_tv);
			holder.hookIv = (ImageView) convertView.findViewById(R.id.choose_tag_hook_iv);
			convertView.setTag(holder);
		}
		
		ChannelTagItemDto item = mChannelTags.get(position);
		if(item != null){
			holder.tagNameTv.setText(item.name);
			// Both branches set the text color and the hook visibility, so a recycled row never
			// keeps the previous tag's chosen state.
			if(item.is_choosen ){
				holder.tagNameTv.setTextColor(mContext.getResources().getColor(R.color.text_orange));
				holder.hookIv.setVisibility(View.VISIBLE);
			}else{
				holder.tagNameTv.setTextColor(mContext.getResources().getColor(R.color.dark_gray_other));
				holder.hookIv.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	private static class ViewHolder{
		TextView tagNameTv;
		ImageView hookIv;
	}
}
