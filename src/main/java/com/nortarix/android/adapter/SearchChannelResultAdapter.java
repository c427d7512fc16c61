/*
 * Turns channel search results into a sectioned list. Each section starts with a header row whose
 * item_type is ITEM_TYPE_HEADER, followed by normal channel rows. setLocalData stores the followed
 * channels and shows them alone under one header. setData then filters fresh search results
 * against that stored list, so calling setLocalData first is what lets setData split results into
 * followed and unfollowed sections. getView reads item_type to choose between the two view
 * holders, each of which carries its own layout id.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.bean.SearchChannelDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.SameCommonUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchChannelResultAdapter extends BaseAdapter {

    public static final int TYPE_SECTION_HEADER = 1;
    public static final int TYPE_SECTION_ITEM = 0;


    /**
     * These values are stored in SearchChannelDto.item_type and returned as they are from
     * getItemViewType; header rows are DTOs built here with only a name and this type set.
     */
    public static final int ITEM_TYPE_HEADER = -1;
    public static final int ITEM_TYPE_NORMAL = 0;


    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Backs the rows; after setData or setLocalData it is a freshly built list that includes the
     * header entries, so positions count headers too.
     */
    private List<SearchChannelDto> mChannelList;
    /**
     * Followed channels kept from setLocalData; filterData uses this list both to match search
     * results and as the whole content of the followed section.
     */
    private List<SearchChannelDto> mLocalChannelList;

    public SearchChannelResultAdapter(Context context, List<SearchChannelDto> data) {
        this.mContext = context;
        this.mChannelList = data;
        this.mInflater = LayoutInflater.from(mContext);
    }

    /**
     * filterData runs before the refresh so unsectioned results never render; the list passed in
     * is itself trimmed, because filterData calls removeAll on it before building the new list.
     */
    public void setData(List<SearchChannelDto> data) {
        mChannelList = data;
        //将数据进行过滤
        filterData();
        notifyDataSetChanged();
    }

    public void setLocalData(List<SearchChannelDto> data) {
        mLocalChannelList = data;

        // With followed channels the rows are one header and then all of them, so 3 local channels
        // give 4 rows; with null or empty input the adapter shows nothing rather than keeping the
        // old rows.
        if (mLocalChannelList != null && mLocalChannelList.size() > 0) {
            List<SearchChannelDto> allChannels = new ArrayList<SearchChannelDto>();
            SearchChannelDto bookSectionHeader = new SearchChannelDto();
            bookSectionHeader.item_type = ITEM_TYPE_HEADER;
            bookSectionHeader.setName("已关注的频道");
            allChannels.add(bookSectionHeader);
            allChannels.addAll(mLocalChannelList);
            mChannelList = allChannels;
            notifyDataSetChanged();
        } else {
            mChannelList = new ArrayList<SearchChannelDto>();
            notifyDataSetChanged();
        }
    }

    private void filterData() {

        // A null or empty search result leaves mChannelList as it is, with no headers added.
        if(mChannelList != null && mChannelList.size() > 0) {

            //已关注与未关注的频道
            List<SearchChannelDto> bookChannels = new ArrayList<SearchChannelDto>();
            List<SearchChannelDto> unbookChannels = new ArrayList<SearchChannelDto>();

            if(mLocalChannelList != null && mLocalChannelList.size() > 0) {
                //找出所有已经关注的频道
                for(SearchChannelDto searchItem : mChannelList) {
                    for(SearchChannelDto localItem : mLocalChannelList) {
                        if(searchItem.getChannel_id() == localItem.getChannel_id()) {
                            bookChannels.add(searchItem);
                        }
                    }
                }
                //从数据源中移除所有已经关注的频道
                mChannelList.removeAll(bookChannels);
                unbookChannels.addAll(mChannelList);
            }else {
                //没有本地关注的频道
                unbookChannels.addAll(mChannelList);
            }

            // Rebuilds in a fixed order: the followed header and the whole local list (not only
            // the matched results), then the unfollowed header and the remaining results. Example:
            // 2 local channels and 5 results of which 1 matches give 1 + 2 + 1 + 4 = 8 rows.
            List<SearchChannelDto> allChannels = new ArrayList<SearchChannelDto>();
            if (mLocalChannelList != null && mLocalChannelList.size() > 0) {
                SearchChannelDto bookSectionHeader = new SearchChannelDto();
                bookSectionHeader.item_type = ITEM_TYPE_HEADER;
                bookSectionHeader.setName("已关注的频道");
                allChannels.add(bookSectionHeader);
                allChannels.addAll(mLocalChannelList);
            }

            // The unfollowed header is added only when at least one result is left, so no empty
            // section appears.
            if(unbookChannels.size() > 0) {
                SearchChannelDto unbookSctionHeader = new SearchChannelDto();
                unbookSctionHeader.item_type = ITEM_TYPE_HEADER;
                unbookSctionHeader.setName("未关注的频道");
                allChannels.add(unbookSctionHeader);
                allChannels.addAll(unbookChannels);
            }

            mChannelList = allChannels;
        }
    }

    @Override
    public int getCount() {
        return mChannelList == null ? 0 : mChannelList.size();
    }

    @Override
    public Object getItem(int position) {
        return mChannelList == null ? 0 :  mChannelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows report ITEM_TYPE_HEADER and channel rows report whatever item_type their own
        // DTO carries.
        return mChannelList.get(position).item_type;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SearchChannelDto item = mChannelList.get(position);


        // The recycled convertView is cast to the holder of the chosen type, so this relies on the
        // list view handing back a view of the same type for this position.
        if (getItemViewType(position) == ITEM_TYPE_HEADER) {
            HeaderViewHolder holder;
            if (convertView != null) {
                holder = (HeaderViewHolder) convertView.getTag();
            } else {
                holder = new HeaderViewHolder();
                convertView = mInflater.inflate(HeaderViewHolder.mLayoutId, null);
                holder.headerTv = (TextView) convertView.findViewById(R.id.list_header_title);
                convertView.setTag(holder);
            }
            handleHeaderItem(holder, item);
        } else {

            NormalViewHolder holder;
            if (convertView != null) {
                holder = (NormalViewHolder) convertView.getTag();
            } else {
                holder = new NormalViewHolder();
                convertView = mInflater.inflate(NormalViewHolder.mLayoutId, null);
                holder.avatarNiv = (NetworkImageView) convertView.findViewById(R.id.channel_avatar_niv);
                holder.titleTv = (TextView) convertView.findViewById(R.id.channel_title_tv);
                holder.contentTv = (TextView) convertView.findViewById(R.id.channel_content_tv);
                holder.cateIv = (ImageView) convertView.findViewById(R.id.channel_cate_iv);
                holder.dividerIv = (ImageView) convertView.findViewById(R.id.divider_image);
                convertView.setTag(holder);
            }
            handleNormalItem(holder, item, position);
        }

        return convertView;
    }

    private void handleHeaderItem(HeaderViewHolder holder, SearchChannelDto data) {
        holder.headerTv.setText(data.getName());
    }

    /**
     * Binds one channel row; layout params and divider visibility are set in every branch because
     * a recycled row keeps whatever the previous channel left on it.
     */
    private void handleNormalItem(NormalViewHolder holder, SearchChannelDto data, int pos) {

        holder.avatarNiv.setImageUrl(data.getIcon(), VolleyTool.getInstance(mContext).getmImageLoader());
        holder.titleTv.setText(data.getName());
        // With no count (null, empty or "0") the content text is cleared and the title fills the
        // row height, centred vertically; otherwise the count is formatted into the content line,
        // and the title gets a 6 dp top margin, zero height and bottom gravity.
        if(TextUtils.isEmpty(data.getTimes()) || "0".equals(data.getTimes())) {
            holder.contentTv.setText("");
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.titleTv.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            holder.titleTv.setLayoutParams(params);
            holder.titleTv.setGravity(Gravity.CENTER_VERTICAL);
        } else {

            String times = mContext.getString(R.string.recommend_item_content_no, data.getTimes());
            holder.contentTv.setText(times);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.titleTv.getLayoutParams();
            params.setMargins(0, DisplayUtils.dip2px(mContext, 6), 0, 0);
            params.height = 0;
            holder.titleTv.setLayoutParams(params);
            holder.titleTv.setGravity(Gravity.BOTTOM);
        }
        holder.cateIv.setImageResource(SameCommonUtils.getChannelCateIconRes(data.getCate()));
        // The divider is hidden under the last row and under any row followed by a header.
        // Example: rows [header, a, b, header, c] hide it under b (position 2, next is a header)
        // and under c (position 4, the last), while a keeps it.
        if (pos == getCount() - 1 || (pos < getCount() - 1 && getItemViewType(pos + 1) == ITEM_TYPE_HEADER)){
            holder.dividerIv.setVisibility(View.INVISIBLE);
        }else {
            holder.dividerIv.setVisibility(View.VISIBLE);
        }

    }

    private static class BaseViewHolder {
    }

    private static class NormalViewHolder extends BaseViewHolder{
        /**
         * Layout inflated for channel rows whenever getView gets no recycled view.
         */
        public static int mLayoutId = R.layout.layout_channel_info_list_item;
        NetworkImageView avatarNiv;
        TextView titleTv;
        TextView contentTv;
        ImageView cateIv;
        ImageView dividerIv;
    }

    private static class HeaderViewHolder extends BaseViewHolder{
        public static int mLayoutId = R.layout.layout_search_channel_section_header;
        TextView headerTv;
    }
}
