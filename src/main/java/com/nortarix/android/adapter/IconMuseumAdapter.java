/*
 * Feeds a list view with one row per icon-museum entry: a coloured bar, the entry's start year and
 * month, two titles, an icon image, and a non-scrolling grid of the entry's channels. Each row's
 * grid adapter is created lazily in getView and cached in mItemAdapters by row position, so the
 * grid's click listener can find it again later. setData replaces the list and drops that cache,
 * so cached child adapters never outlive the entries they were built from. Tapping a channel cell
 * opens the channel info screen with that channel's id and logs an analytics event.
 */
package com.nortarix.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.IconMuseumChannelDto;
import com.nortarix.android.bean.IconMuseumItemDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.ForbidScrollGridView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IconMuseumAdapter extends BaseAdapter {

    private Context mContext;

    private List<IconMuseumItemDto> mDatas;
    /**
     * Child grid adapters keyed by row position; recreated empty whenever the list is replaced,
     * since a position would otherwise still map to an old entry's channels.
     */
    private Map<Integer, IconMuseumItemAdapter> mItemAdapters;

    @SuppressLint("UseSparseArrays")
    public IconMuseumAdapter(Context context, List<IconMuseumItemDto> icons) {
        mContext = context;
        mDatas = icons;
        // The capacity comes from getCount(), so mDatas must already be assigned; a null list
        // gives a capacity of 0.
        mItemAdapters = new HashMap<>(getCount());
    }

    @SuppressLint("UseSparseArrays")
    public void setData(List<IconMuseumItemDto> icons) {
        mDatas = icons;
        // The cache is swapped before notifyDataSetChanged so redrawn rows build their grid
        // adapters from the new entries.
        mItemAdapters = new HashMap<>(getCount());
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas == null ? null : mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled row carries the ViewHolder stored in its tag when it was first inflated
        // below.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_icon_museum_item, null);
            holder.mIconBarLl = convertView.findViewById(R.id.icon_museum_bar_ll);
            holder.mIconYearTv = (TextView) convertView.findViewById(R.id.icon_year_tv);
            holder.mIconMonthTv = (TextView) convertView.findViewById(R.id.icon_month_tv);
            holder.mIconEnNameTv = (TextView) convertView.findViewById(R.id.icon_en_name_tv);
            holder.mIconNameTv = (TextView) convertView.findViewById(R.id.icon_name_tv);
            holder.mChannelIconNiv = (NetworkImageView) convertView.findViewById(R.id.icon_bar_niv);
            holder.mIconsFsgv = (ForbidScrollGridView) convertView.findViewById(R.id.icon_museum_fsgv);
            convertView.setTag(holder);
        }
        // Reads mDatas without a null check; this holds because getCount() returns 0 for a null
        // list, so no row is requested.
        IconMuseumItemDto item = mDatas.get(position);
        if (item != null) {
            // A non-empty colour string goes through Color.parseColor (for example "#FF8800"); a
            // null or empty one falls back to the orange colour resource.
            if (!TextUtils.isEmpty(item.getColor())) {
                holder.mIconBarLl.setBackgroundColor(Color.parseColor(item.getColor()));
            } else {
                holder.mIconBarLl.setBackgroundColor(mContext.getResources().getColor(R.color.text_orange));
            }
            // start_dt is turned into a string and formatted as year-dash-month; the result is
            // split at the first dash, giving the four-digit year before it and the two-digit
            // month after it.
            final String date = StringUtils.formatDate(String.valueOf(item.getStart_dt()), "yyyy-MM");

            int splitIdx = date.indexOf("-");
            String year = date.substring(0, splitIdx);
            String month = date.substring(splitIdx + 1);
            holder.mIconYearTv.setText(year);
            holder.mIconMonthTv.setText(month);
            holder.mIconEnNameTv.setText(item.getEn_title());
            holder.mIconNameTv.setText(item.getTitle());
            holder.mChannelIconNiv.setImageUrl(item.getIcon(), VolleyTool.getInstance(mContext).getmImageLoader());
            // Reusing the cached adapter means a row scrolled back into view keeps its grid
            // adapter instead of building a new one.
            IconMuseumItemAdapter itemAdapter = mItemAdapters.get(position);
            if (itemAdapter == null) {
                itemAdapter = new IconMuseumItemAdapter(mContext, item.getChannels());
                mItemAdapters.put(position, itemAdapter);
            }
            holder.mIconsFsgv.setAdapter(itemAdapter);
            // The row position is copied into a final local so the anonymous listener can capture
            // it; the listener's own position parameter is the tapped grid cell.
            final int posFinal = position;
            holder.mIconsFsgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter is looked up at click time rather than captured, so the lookup
                    // goes to the current cache.
                    IconMuseumItemAdapter adapter = mItemAdapters.get(posFinal);
                    if (adapter != null) {
                        IconMuseumChannelDto iconItem = (IconMuseumChannelDto) adapter.getItem(position);
                        Intent intent = new Intent(mContext, ChannelInfoActivity.class);
                        intent.putExtra("channel_id", iconItem.getId());
                        mContext.startActivity(intent);
                        final HashMap<String, String> properties = new HashMap<>();
                        // The event records this adapter's class name as the screen the channel
                        // was opened from.
                        properties.put("key_event_activity", IconMuseumAdapter.class.getName());
                        MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", properties);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Holds the row's child views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        View mIconBarLl;
        TextView mIconYearTv;
        TextView mIconMonthTv;
        TextView mIconEnNameTv;
        TextView mIconNameTv;
        NetworkImageView mChannelIconNiv;
        ForbidScrollGridView mIconsFsgv;
    }
}
