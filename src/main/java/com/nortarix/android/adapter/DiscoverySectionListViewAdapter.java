/*
 * Shows a list of discovery sections as one flat ListView, where each DiscoveryItemDto becomes a
 * header row carrying its title, category and channel id, followed by that section's channel rows.
 * handleData builds the flat list. getItemViewType reads each entry's stored type to pick one of
 * the two row layouts. getView reuses recycled rows through the view holder kept in the row's tag,
 * then fills them through handleHeaderItem or handleNormalItem. A header's "more" link opens
 * either the update screen or the channel info screen, and setDatas rebuilds the list and
 * refreshes the view.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.RecommendFragment;
import com.nortarix.android.activity.UpdateActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChannelSectionDetailDto;
import com.nortarix.android.bean.DiscoveryItemDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.SameCommonUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DiscoverySectionListViewAdapter extends BaseAdapter {
    /**
     * Icon size in dp; it is converted to pixels on each bind and used as both the requested width
     * and height of the icon URL.
     */
    public static final int CHANNEL_ICON_WIDTH = 44;
    /**
     * Type values stored on each entry: handleData sets TYPE_HEADER on the rows it creates, and
     * getView compares against both values to choose the row layout.
     */
    public static final int TYPE_HEADER = -1;
    public static final int TYPE_NORMAL = 0;

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Flat list with header entries placed between channel entries; it stays null until handleData
     * gets a non-null list, and getCount treats null as zero rows.
     */
    private List<ChannelSectionDetailDto> mDatas;

    public DiscoverySectionListViewAdapter(Context context, List<DiscoveryItemDto> datas) {
        mContext = context;
        handleData(datas);
        mInflater = LayoutInflater.from(mContext);
    }

    // Flattens the sections into one list: a header entry followed by the section's channels
    private void handleData(List<DiscoveryItemDto> datas) {
        // A null input leaves the previous list in place, so setDatas(null) keeps the old rows but
        // still notifies.
        if (datas != null) {
            // A fresh list on every call replaces the old entries instead of appending to them.
            // Example: sections with 3 and 2 channels give 7 entries, with a header at 0, channels
            // at 1 to 3, a header at 4 and channels at 5 and 6.
            mDatas = new ArrayList<ChannelSectionDetailDto>();
            for (DiscoveryItemDto data : datas) {
                ChannelSectionDetailDto headerDto = new ChannelSectionDetailDto();
                headerDto.setType(TYPE_HEADER);
                headerDto.setName(data.getTitle());
                headerDto.setCate(data.getCate());
                // The header reuses the id field to carry the section's channel_id;
                // handleHeaderItem compares it with the museum id and sends it as the "channel_id"
                // extra.
                headerDto.setId(data.getChannel_id());
                mDatas.add(headerDto);
                // Channels are added as received, so each one is drawn according to the type value
                // it already carries.
                mDatas.addAll(data.getChannels());
            }
        }
    }

    public void setDatas(List<DiscoveryItemDto> datas) {
        handleData(datas);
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
        // Ids are not used; every row reports 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return mDatas.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, header and channel, so the ListView keeps a separate recycle pool for each
        // and a recycled view always matches the tag cast below.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChannelSectionDetailDto item = mDatas.get(position);
        if (getItemViewType(position) == TYPE_HEADER) {
            HeaderViewHolder viewHolder = null;
            if (convertView != null) {
                viewHolder = (HeaderViewHolder) convertView.getTag();
            } else {
                viewHolder = new HeaderViewHolder();
                // Inflated without a parent view, and the holder is attached as the tag so later
                // binds can skip the findViewById lookups.
                convertView = mInflater.inflate(HeaderViewHolder.mLayoutId, null);
                viewHolder.mNameTv = (TextView) convertView.findViewById(R.id.list_header_title);
                viewHolder.mMoreTv = (TextView) convertView.findViewById(R.id.list_header_more);
                convertView.setTag(viewHolder);
            }
            handleHeaderItem(viewHolder, item);
        } else if (getItemViewType(position) == TYPE_NORMAL) {
            NormalViewHolder viewHolder = null;
            if (convertView != null) {
                viewHolder = (NormalViewHolder) convertView.getTag();
            } else {
                viewHolder = new NormalViewHolder();
                convertView = mInflater.inflate(NormalViewHolder.mLayoutId, null);
                viewHolder.mChannelNiv = (NetworkImageView) convertView.findViewById(R.id.channel_lv_image);
                viewHolder.mNameTv = (TextView) convertView.findViewById(R.id.channel_lv_name);
                viewHolder.mNumTv = (TextView) convertView.findViewById(R.id.channel_num);
                viewHolder.mTypeIv = (ImageView) convertView.findViewById(R.id.channel_type_iv);
                viewHolder.mDivideIv = (ImageView) convertView.findViewById(R.id.divider_image);
                convertView.setTag(viewHolder);
            }
            handleNormalItem(viewHolder, item);
        }
        return convertView;
    }

    private void handleNormalItem(NormalViewHolder viewHolder, ChannelSectionDetailDto item) {
        if(item != null) {
            // Example: at a density of 2.0, 44 dp becomes 88 px, so an 88 by 88 image is
            // requested.
            int width = DisplayUtils.dip2px(mContext, CHANNEL_ICON_WIDTH);
            String url = ImageUtils.formateImageUrl(item.getIcon(), width, width);
            viewHolder.mChannelNiv.setImageUrl(url, VolleyTool.getInstance(mContext).getmImageLoader());
            viewHolder.mNameTv.setText(item.getName());
            // The museum entry is matched by comparing ids as strings, and its times value is
            // shown raw, without the count format.
            if((RecommendFragment.ICON_MUSEUM_ID + "").equals(item.getId() + "")) {
                viewHolder.mNumTv.setText(item.getTimes());
            } else if("0".equals(item.getTimes())){
                viewHolder.mNumTv.setText("");
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewHolder.mNameTv.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                viewHolder.mNameTv.setLayoutParams(params);
                viewHolder.mNameTv.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                // Any other count is put into the string resource, and the name gets a 6 dp top
                // margin, zero height and bottom gravity so that it sits above the count.
                String content = mContext.getString(R.string.recommend_item_content_no, item.getTimes());
                viewHolder.mNumTv.setText(content);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)viewHolder.mNameTv.getLayoutParams();
                params.setMargins(0, DisplayUtils.dip2px(mContext, 6), 0, 0);
                params.height = 0;
                viewHolder.mNameTv.setLayoutParams(params);
                viewHolder.mNameTv.setGravity(Gravity.BOTTOM);
            }
            viewHolder.mTypeIv.setImageResource(SameCommonUtils.getChannelCateIconRes(item.getCate()));
        }
    }

    private void handleHeaderItem(HeaderViewHolder viewHolder, final ChannelSectionDetailDto item) {
        viewHolder.mNameTv.setText(item.getName());
        // The museum section hides its "more" link; intValue unboxes the Integer constant for the
        // comparison.
        if(RecommendFragment.ICON_MUSEUM_ID.intValue() == item.getId()){
            viewHolder.mMoreTv.setVisibility(View.GONE);
        } else {
            viewHolder.mMoreTv.setVisibility(View.VISIBLE);
            // A new listener is set on every bind, replacing the one left on a recycled header by
            // an earlier item.
            viewHolder.mMoreTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    // The target screen is chosen by comparing the header's name with the
                    // update_channel string resource.
                    if(mContext.getString(R.string.update_channel).equals(item.getName())){
                        Intent intent = new Intent(mContext, UpdateActivity.class);
                        mContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(mContext, ChannelInfoActivity.class);
                        intent.putExtra("channel_id", item.getId());
                        mContext.startActivity(intent);

                        //send mobclick event
                        HashMap<String, String> map = new HashMap<String, String>();
                        // The analytics event records this adapter's class name under
                        // key_event_activity.
                        map.put("key_event_activity", DiscoverySectionListViewAdapter.class.getName());
                        MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", map);
                    }
                }
            });
        }
    }

    /**
     * Empty common base for the two view holder types.
     */
    private static class BaseViewHolder {

    }

    private static class NormalViewHolder extends BaseViewHolder {
        /**
         * Layout inflated for channel rows.
         */
        public static final int mLayoutId = R.layout.channel_listview_item_type;
        NetworkImageView mChannelNiv;
        TextView mNameTv;
        TextView mNumTv;
        ImageView mTypeIv;
        ImageView mDivideIv;
    }
    
    private static class HeaderViewHolder extends BaseViewHolder{
        /**
         * Layout inflated for section headers.
         */
        public static final int mLayoutId = R.layout.discovery_section_header;
        TextView mNameTv;
        TextView mMoreTv;
    }
}
