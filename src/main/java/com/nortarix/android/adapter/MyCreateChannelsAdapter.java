/*
 * Fills a ListView with the channels in a list, one row per channel. Each row shows the channel's
 * icon, name, creation time and a status text and icon derived from its verify and active flags.
 * getView reuses recycled rows through a ViewHolder stored in the row's tag, so findViewById runs
 * only when a row is first inflated. setData swaps the whole list and asks the list to redraw.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.bean.MyCreateChannelItemDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.StringUtils;

import java.util.List;

public class MyCreateChannelsAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    private List<MyCreateChannelItemDto> mChannelsList;
    private Context mContext;
    /**
     * Icon size in dp; getView converts it to pixels and uses it for both the width and the height
     * of the image request.
     */
    public static final int IMAGE_WIDTH = 44;

    public MyCreateChannelsAdapter(Context c, List<MyCreateChannelItemDto> data) {
        this.mContext = c;
        this.mChannelsList = data;
        this.mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Replaces the list reference; a null list makes getCount return 0, so no rows are drawn.
     */
    public void setData(List<MyCreateChannelItemDto> data) {
        mChannelsList = data;

        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mChannelsList == null ? 0 : mChannelsList.size();
    }

    @Override
    public Object getItem(int position) {
        return mChannelsList == null ? null : mChannelsList.get(position);
    }

    /**
     * Every row reports the same id of 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder as its tag, so the lookups below are
        // skipped.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            // Inflated without a parent, so the list supplies the row's layout params when it adds
            // the view.
            convertView = mInflater.inflate(R.layout.my_create_channel_listview_item, null);
            holder.mIconNiv = (NetworkImageView) convertView.findViewById(R.id.channel_lv_image);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.channel_lv_name);
            holder.mStatusTv = (TextView) convertView.findViewById(R.id.channel_status_tv);
            holder.mStatusIv = (ImageView) convertView.findViewById(R.id.channel_type_iv);
            holder.mCreateTimeTv = (TextView) convertView.findViewById(R.id.channel_create_time_tv);
            convertView.setTag(holder);
        }

        // Rows are bound only for positions below getCount, so this is reached only with a
        // non-null list.
        MyCreateChannelItemDto item = mChannelsList.get(position);
        if (item != null) {
            holder.mIconNiv.setImageUrl(ImageUtils.formateImageUrl(item.getIcon(), DisplayUtils.dip2px(mContext, IMAGE_WIDTH),
                    DisplayUtils.dip2px(mContext, IMAGE_WIDTH)), VolleyTool.getInstance(mContext).getmImageLoader());
            holder.mNameTv.setText(item.getName());

            // A recycled row that matches none of the three verify/active combinations keeps the
            // status text and icon it showed before.
            if (item.getVerify() == 0) {
                //审核中
                holder.mStatusTv.setText(R.string.channel_status_no_verify);
                holder.mStatusIv.setImageResource(R.drawable.my_create_channel_status_no_verify);
            } else if (item.getVerify() == 1 && item.getIs_active() == 0) {
                //已通过未开始
                holder.mStatusTv.setText(R.string.channel_status_no_active);
                holder.mStatusIv.setImageResource(R.drawable.my_create_channel_status_no_active);
            } else if (item.getVerify() == 1 && item.getIs_active() == 1) {
                //已通过已开始
                holder.mStatusTv.setText(R.string.channel_status_is_active);
                holder.mStatusIv.setImageResource(R.drawable.my_create_channel_status_is_active);
            }

            // created_at is turned into a string before StringUtils.formatTime formats it.
            holder.mCreateTimeTv.setText(StringUtils.formatTime(mContext, "" + item.getCreated_at()));
        }

        return convertView;
    }

    /**
     * Caches the row's child views so that getView finds them only once per inflated row.
     */
    private static class ViewHolder {
        NetworkImageView mIconNiv;
        TextView mNameTv;
        TextView mStatusTv;
        ImageView mStatusIv;
        TextView mCreateTimeTv;
    }
}
