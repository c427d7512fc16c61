/*
 * Lists share targets horizontally. Each ShareToDto supplies a label through getTarget and a
 * drawable resource id through getDrawable, shown in a rounded-corner image view. Row views are
 * reused through a ViewHolder stored in the view's tag.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.bean.ShareToDto;
import com.nortarix.android.widget.imageview.RoundedCornerImageView;

import java.util.List;

public class ShareHorizontalListViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<ShareToDto> mShares;

	public ShareHorizontalListViewAdapter(Context c, List<ShareToDto> shares) {
		this.mContext = c;
		this.mShares = shares;
	}

	@Override
	public int getCount() {
		return mShares == null ? 0 : mShares.size();
	}

	@Override
	public Object getItem(int position) {
		return mShares == null ? null 
				: mShares.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are not used by this adapter; every row reports 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// A recycled view already holds its ViewHolder, so the child lookups happen only when a
		// view is first inflated.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_channel_share_listview_item, null);
			holder.mIconIv = (RoundedCornerImageView) convertView.findViewById(R.id.contacts_avatar_iv);
			holder.mTargetTv = (TextView) convertView.findViewById(R.id.contacts_name_tv);
			convertView.setTag(holder);
		}

		// Both the label and the icon are rebound on every call, so a recycled view always shows
		// the current item rather than the one it held before.
		holder.mTargetTv.setText(mShares.get(position).getTarget());
		holder.mIconIv.setImageResource(mShares.get(position).getDrawable());

		return convertView;
	}

	public static class ViewHolder {
		RoundedCornerImageView mIconIv;
		TextView mTargetTv;
	}
}
