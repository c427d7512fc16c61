/*
 * Shows a horizontal row of contacts, one view per ContactDetailDtoNew, each with an avatar loaded
 * through the shared Volley image loader and a user name. An item flagged as "more" shows a fixed
 * drawable and the label "more" instead of a user. Row views are recycled, with a ViewHolder
 * stored in the view's tag at first inflation. Only the row at position 0 gets a 40-pixel left
 * padding.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.bean.ContactDetailDtoNew;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;

import java.util.List;

public class SendToContactHorizontalListViewAdapter extends BaseAdapter {

	private Context mContext;
	private List<ContactDetailDtoNew> mShares;
	/**
	 * Avatar size in dp. Each row converts it to pixels and uses it as both the width and the
	 * height of the requested image URL.
	 */
	private static final int USER_AVATAR_WIDTH = 58;

	public SendToContactHorizontalListViewAdapter(Context c, List<ContactDetailDtoNew> shares) {
		this.mContext = c;
		this.mShares = shares;
	}

	@Override
	public int getCount() {
		return mShares == null ? 0 : mShares.size();
	}

	@Override
	public Object getItem(int position) {
		return mShares == null ? null : mShares.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Unlike getCount and getItem, this has no null check. It relies on rows being requested
		// only when getCount is above zero, which requires a non-null list.
		final ContactDetailDtoNew item = mShares.get(position);
		ViewHolder holder = null;

		// A recycled row already carries its ViewHolder in the tag, so the findViewById lookups
		// happen only once per inflated view.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_share_listview_item, null);
			holder.mIconIv = (NetworkImageView) convertView.findViewById(R.id.contacts_avatar_iv);
			holder.mTargetTv = (TextView) convertView.findViewById(R.id.contacts_name_tv);
			convertView.setTag(holder);
		}

		if (item.isMore()) {
			// A null URL drops whatever avatar this recycled view was bound to before, so the
			// "more" background is not covered by an old user image.
			holder.mIconIv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
			holder.mIconIv.setBackgroundResource(R.drawable.channel_share_more_hl);
			holder.mTargetTv.setText("more");
		} else {
			final UserInfo user = item.getUser();
			if (user != null) {
				holder.mTargetTv.setText(user.getUsername());

				int width = DisplayUtils.dip2px(mContext, USER_AVATAR_WIDTH);
				String avatarUrl = ImageUtils.formateImageUrl(user.getAvatar(), width, width);
				holder.mIconIv.setImageUrl(avatarUrl, VolleyTool.getInstance(mContext).getmImageLoader());
				// Resets the background, because the "more" branch may have set a drawable on this
				// same recycled view.
				holder.mIconIv.setBackgroundDrawable(new BitmapDrawable());
			} else {
				// A user-less item blanks both the name and the image, so no text or avatar from a
				// previous row stays visible.
				holder.mTargetTv.setText("");
				holder.mIconIv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
				holder.mIconIv.setBackgroundDrawable(new BitmapDrawable());
			}
		}

		// Padding is set on both branches because views are recycled. A reused first-row view
		// would otherwise keep its 40-pixel left padding at another position.
		if (position == 0) {
			convertView.setPadding(40, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
		} else {
			convertView.setPadding(0, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
		}

		return convertView;
	}

	public static class ViewHolder {
		NetworkImageView mIconIv;
		TextView mTargetTv;
	}

}
