/*
 * Fills a grid with one avatar per UserInfo. The list is replaced through setItems, which also
 * refreshes the grid. The avatar's pixel size is computed once in the constructor from 36 dp and
 * used for square image URLs. Views are reused through a ViewHolder kept in each view's tag.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;

import java.util.List;

public class SenseViewerAdapter extends BaseAdapter {

    private static final int USER_AVATAR_WIDTH = 36;
    private List<UserInfo> items;
    private Context context;
    private LayoutInflater inflater;
    private int mUserAvatarWidthPx;

    public SenseViewerAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Computed once here because the context never changes. Every row then reuses the same
        // pixel size.
        mUserAvatarWidthPx = DisplayUtils.dip2px(context, USER_AVATAR_WIDTH);
    }

    /**
     * Refreshing right away makes the grid query getCount again. Passing null yields an empty
     * grid.
     */
    public void setItems(List<UserInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    public List<UserInfo> getItems() {
        return items;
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
    public long getItemId(int id) {
        // The row id is simply the position.
        return id;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Passing the parent with attachToRoot false lets the item layout's own layout params
            // be resolved against the grid without adding the view to it.
            convertView = inflater.inflate(R.layout.layout_sense_viewer_gridview_item, parent, false);
            ViewHolder vh = new ViewHolder();
            vh.mIvAvatar = (NetworkImageView) convertView.findViewById(R.id.avatar_iv);
            convertView.setTag(vh);
        }
        // The tag is read on both paths, so freshly inflated and recycled views are handled the
        // same way.
        ViewHolder vh = (ViewHolder) convertView.getTag();
        UserInfo item = items.get(position);
        // A null entry skips binding, so the view keeps whatever image it showed last.
        if (item != null) {
            String avatar = item.getAvatar();
            String avatarUrl = ImageUtils.formateImageUrl(avatar, mUserAvatarWidthPx, mUserAvatarWidthPx);
            vh.mIvAvatar.setImageUrl(avatarUrl, VolleyTool.getInstance(context).getmImageLoader());
        }
        return convertView;
    }

    private class ViewHolder {
        NetworkImageView mIvAvatar;
    }
}
