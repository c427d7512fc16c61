/*
 * Lists friends as an avatar plus a user name. setData replaces the list and redraws. Each row
 * requests its avatar through Volley's shared image loader, at a square pixel size derived from
 * USER_AVATAR_WIDTH.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;

import java.util.List;

public class InviteFriendsAdapter extends BaseAdapter {

    private Context mContext;

    /**
     * Null until setData; getCount then reports 0, so getView is not asked for any row.
     */
    private List<UserInfo> mFriends;

    /**
     * Converted to pixels with dip2px on each bind, so the requested size follows screen density.
     */
    public static final int USER_AVATAR_WIDTH = 38; // dp

    public InviteFriendsAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<UserInfo> data) {
        mFriends = data;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return mFriends == null ? 0 : mFriends.size();
    }

    @Override
    public Object getItem(int position) {
        return mFriends == null ? null : mFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Recycled rows reuse the holder kept in their tag.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_invite_friends, null);
            holder.avatarNiv = (NetworkImageView) convertView.findViewById(R.id.user_avatar_niv);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name_tv);
            convertView.setTag(holder);
        }
        UserInfo item = mFriends.get(position);
        // A null entry leaves a recycled row showing whatever it held before.
        if (item != null) {
            final int width = DisplayUtils.dip2px(mContext, USER_AVATAR_WIDTH);
            // The same pixel width is passed for both dimensions, requesting a square avatar
            // image.
            String avatar = ImageUtils.formateImageUrl(item.getAvatar(), width, width);
            holder.avatarNiv.setImageUrl(avatar, VolleyTool.getInstance(mContext).getmImageLoader());
            holder.userName.setText(item.getUsername());
        }
        return convertView;
    }

    private static class ViewHolder {
        NetworkImageView avatarNiv;
        TextView userName;
    }
}
