/*
 * Fills a grid with online users, one row per UserInfo, showing an avatar and a name. An entry
 * whose user id equals MORE_ITEM_ID is drawn as a "more" cell with an animated background instead
 * of an avatar. getView reuses recycled cells through a ViewHolder kept in the view's tag, so each
 * cell has to reset the state the other kind of cell sets.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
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

public class OnlineUserAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<UserInfo> items;

    /**
     * A list entry whose user id equals -1 is drawn as the "more" cell.
     */
    public static final long MORE_ITEM_ID = -1;
    /**
     * Avatar size in dp, converted to pixels and used for both the width and the height of the
     * image request.
     */
    private static final int USER_AVATAR_WIDTH = 36;

    public OnlineUserAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The list reference is kept as given, and getItems returns that same reference.
     */
    public void setItems(List<UserInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<UserInfo> getItems() {
        return this.items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            // Inflated without a parent, so the grid supplies the cell's layout params.
            convertView = inflater.inflate(R.layout.layout_sense_viewer_gridview_item, null);
            holder.avatarNiv = (NetworkImageView) convertView.findViewById(R.id.avatar_iv);
            holder.nameTv = (TextView)convertView.findViewById(R.id.user_id_tv);
            convertView.setTag(holder);
        }

        // A null entry matches neither branch below, so a recycled cell keeps whatever it showed
        // last.
        UserInfo item = items.get(position);
        if (item != null && item.getUserId() != MORE_ITEM_ID) {
            String avatar = item.getAvatar();
            int width = DisplayUtils.dip2px(context, USER_AVATAR_WIDTH);
            // Asks for a square image whose width and height are both the converted pixel size.
            String avatarUrl = ImageUtils.formateImageUrl(avatar, width, width);

            //清除动画背景,否则无法显示用户头像
            holder.avatarNiv.setBackgroundDrawable(null);
            holder.avatarNiv.setImageUrl(avatarUrl, VolleyTool.getInstance(context).getmImageLoader());
            holder.nameTv.setText(item.getUsername());
            holder.nameTv.setVisibility(View.VISIBLE);
        } else if (item != null && item.getUserId() == MORE_ITEM_ID){
            // the more user item
            holder.avatarNiv.setImageUrl(null, VolleyTool.getInstance(context).getmImageLoader());
            holder.avatarNiv.setBackgroundResource(R.drawable.anim_online_users);
            // The background was just set from an animation resource, so it is an
            // AnimationDrawable, and it does not run until start is called.
            AnimationDrawable ad = (AnimationDrawable) holder.avatarNiv.getBackground();
            ad.start();
            holder.nameTv.setText(R.string.tv_more);
            holder.nameTv.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        NetworkImageView avatarNiv;
        TextView nameTv;
    }
}
