/*
 * Base adapter for rows that show a user avatar and a name. Subclasses supply the count, the
 * items, and each position's username, id and avatar URL. getView inflates or recycles a row and
 * asks for a square avatar image whose side is the pixel width from getUserAvatarWidth, loaded
 * through the shared Volley image loader. Subclasses may override getLayoutResId and
 * getUserAvatarWidth, but the layout must contain user_avatar_niv and user_name_tv.
 */
package com.nortarix.android.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;

public abstract class AbstractUserListAdapter extends BaseAdapter {
	/**
	 * Avatar side in dp; getUserAvatarWidth converts it to pixels before the image URL is built.
	 */
	public static final int USER_AVATAR_WIDTH = 38;

	public abstract String getUsername(int position);
	
	public abstract String getUserId(int position);
	
	protected abstract String getAvatar(int position);
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null != convertView) {
			// A recycled row already carries the holder that was stored in its tag when it was
			// first inflated.
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(SameApplication.getAppContext());
			// Inflated with a null root, so layout params on the layout's root element are not
			// applied.
			convertView = inflater.inflate(getLayoutResId(), null);
			
			holder.avatarNiv = (NetworkImageView) convertView.findViewById(R.id.user_avatar_niv);
			holder.userName = (TextView) convertView.findViewById(R.id.user_name_tv);
			convertView.setTag(holder);
		}
		
		int width = getUserAvatarWidth();

        String url = getAvatar(position);
        if (!TextUtils.isEmpty(url)) {
            url = ImageUtils.formateImageUrl(url, width, width);
            holder.avatarNiv.setImageUrl(url, VolleyTool.getInstance(SameApplication.getAppContext()).getmImageLoader());
        } else {
            // Setting a null URL clears the image this recycled row showed for its previous user.
            holder.avatarNiv.setImageUrl(null, VolleyTool.getInstance(SameApplication.getAppContext()).getmImageLoader());
        }
        String username = getUsername(position);
        if (!TextUtils.isEmpty(username)) {
            holder.userName.setText(username);
        } else {
            // An empty text is set explicitly so a recycled row never keeps the previous user's
            // name.
            holder.userName.setText("");
        }

        return convertView;
	}
	
	protected int getUserAvatarWidth() {
		return DisplayUtils.dip2px(SameApplication.getAppContext(), USER_AVATAR_WIDTH);
	}
	
	protected int getLayoutResId() {
		return R.layout.item_invite_friends;
	}
	
	protected static class ViewHolder {
		NetworkImageView avatarNiv;
		TextView userName;
	}
	
}
