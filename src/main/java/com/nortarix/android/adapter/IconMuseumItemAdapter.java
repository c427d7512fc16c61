/*
 * Binds a list of IconMuseumChannelDto to grid cells, each showing a channel icon fetched through
 * Volley's shared image loader and the channel name. getView inflates a cell once, caches its two
 * child views in a ViewHolder tag, then rebinds data on every call, so recycled cells always get
 * the current position's values. The list is kept by reference rather than copied, so a caller
 * that changes it must call notifyDataSetChanged.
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
import com.nortarix.android.bean.IconMuseumChannelDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;

import java.util.List;

/**
 * 图标博物馆一行里的频道格子：频道图标和频道名
 */
public class IconMuseumItemAdapter extends BaseAdapter {

    /**
     * Icon size in dp, converted to pixels per cell by DisplayUtils.dip2px and used for both width
     * and height of the requested image.
     */
    private static final int CHANNEL_ICON_WIDTH = 48; // dp

    private Context mContext;
    private List<IconMuseumChannelDto> mChannels;

    public IconMuseumItemAdapter(Context context, List<IconMuseumChannelDto> channels) {
        mContext = context;
        mChannels = channels;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so an adapter built without data shows no cells instead of
        // failing.
        return mChannels == null ? 0 : mChannels.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null rather than throwing when no list was given; a position outside the list
        // still throws from List.get.
        return mChannels == null ? null : mChannels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled view already carries the ViewHolder stored below, so the findViewById lookups
        // are skipped.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_icon_museum_channel_item, parent, false);
            holder.mIconNiv = (NetworkImageView) convertView.findViewById(R.id.icon_museum_channel_niv);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.icon_museum_channel_name_tv);
            convertView.setTag(holder);
        }
        IconMuseumChannelDto channel = mChannels.get(position);
        // A null entry is skipped, leaving the cell's views as they were.
        if (channel != null) {
            int width = DisplayUtils.dip2px(mContext, CHANNEL_ICON_WIDTH);
            // The default image shows while the request is in flight and when the URL is null or
            // empty.
            holder.mIconNiv.setDefaultImageResId(R.drawable.channel_default_icon);
            // The same pixel width is passed for both dimensions, and one loader instance from
            // VolleyTool is shared by every cell.
            holder.mIconNiv.setImageUrl(ImageUtils.formateImageUrl(channel.getIcon(), width, width),
                    VolleyTool.getInstance(mContext).getmImageLoader());
            holder.mNameTv.setText(channel.getName());
        }
        return convertView;
    }

    /**
     * Holds the two child views per cell so findViewById runs only when a cell is first inflated.
     */
    private static class ViewHolder {
        NetworkImageView mIconNiv;
        TextView mNameTv;
    }
}
