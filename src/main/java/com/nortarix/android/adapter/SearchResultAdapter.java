/*
 * Lists channel search results with an icon, a name, a category icon and, depending on mType, a
 * record count line. setChannelList and setType both refresh the list. getView binds each row
 * through a holder kept in the view tag. It also adjusts padding so the first row keeps a slightly
 * reduced top padding and the other rows have none.
 */
package com.nortarix.android.adapter;

import android.content.Context;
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

import java.util.List;

public class SearchResultAdapter extends BaseAdapter {

    /**
     * Values for setType; in getView, any value other than TYPE_SHOW_RECORDS_NUMBER hides the
     * count line.
     */
    public static final int TYPE_SHOW_NO_RECORDS_NUMBER = 1;
    public static final int TYPE_SHOW_RECORDS_NUMBER = 0;

    private Context mContext;
    private List<SearchChannelDto> mChannelList;

    private int mType = TYPE_SHOW_RECORDS_NUMBER;


    public SearchResultAdapter(Context context, List<SearchChannelDto> list) {
        this.mContext = context;
        this.mChannelList = list;
    }

    public void setChannelList(List<SearchChannelDto> list) {
        this.mChannelList = list;
        notifyDataSetChanged();
    }

    public void setType(int type) {
        this.mType = type;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mChannelList == null ? 0 : mChannelList.size();
    }

    @Override
    public Object getItem(int position) {
        return mChannelList == null ? null : mChannelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            // Inflating against parent without attaching gives the row layout params suited to the
            // parent.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.search_channel_result_listview_item, parent, false);
            holder.mChannelIconNiv = (NetworkImageView) convertView.findViewById(R.id.search_result_icon_niv);
            holder.mChannelNameTv = (TextView) convertView.findViewById(R.id.search_result_channel_name_tv);
            holder.mChannelRecordsCount = (TextView) convertView.findViewById(R.id.search_result_channel_records_tv);
            holder.mChannelTypeIv = (ImageView) convertView.findViewById(R.id.search_result_channel_type_iv);
            convertView.setTag(holder);
            // Read right after inflation, before getView changes the padding, so it holds the
            // layout's own top padding even after the view has been recycled and zeroed.
            holder.mBasePaddingTop = convertView.getPaddingTop();
        }

        SearchChannelDto item = mChannelList.get(position);

        holder.mChannelIconNiv.setImageUrl(item.getIcon(), VolleyTool.getInstance(mContext).getmImageLoader());
        holder.mChannelNameTv.setText(item.getName());

        if (mType == TYPE_SHOW_RECORDS_NUMBER) {
            holder.mChannelRecordsCount.setVisibility(View.VISIBLE);
            // Only the exact string "0" takes the compact layout; a null or empty count goes to
            // the formatted branch. Both branches reset the name's params because recycled rows
            // keep the last ones.
            if("0".equals(item.getTimes())) {
                holder.mChannelRecordsCount.setText("");
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mChannelNameTv.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                holder.mChannelNameTv.setLayoutParams(params);
                holder.mChannelNameTv.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                String times = mContext.getString(R.string.recommend_item_content_no, item.getTimes());
                holder.mChannelRecordsCount.setText(times);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.mChannelNameTv.getLayoutParams();
                params.setMargins(0, DisplayUtils.dip2px(mContext, 6), 0, 0);
                params.height = 0;
                holder.mChannelNameTv.setLayoutParams(params);
                holder.mChannelNameTv.setGravity(Gravity.BOTTOM);
            }
        } else {
            // With counts hidden, the name's layout params stay as the previous bind left them.
            holder.mChannelRecordsCount.setVisibility(View.GONE);
        }
        holder.mChannelTypeIv.setImageResource(SameCommonUtils.getChannelCateIconRes(item.getCate()));

        //第一项的上边距减小2像素，其余项去掉padding
        if (position == 0) {
            // The 2 px come off the layout's original top padding, so 10 becomes 8.
            convertView.setPadding(convertView.getPaddingLeft(), holder.mBasePaddingTop - 2, convertView.getPaddingRight(), convertView.getPaddingBottom());
        } else {
            // Rows after the first lose all padding; when such a view is reused at position 0,
            // only its top padding is restored, so its left, right and bottom padding stay 0.
            convertView.setPadding(0, 0, 0, 0);
        }

        return convertView;
    }


    private static class ViewHolder {

        NetworkImageView mChannelIconNiv;
        TextView mChannelNameTv;
        TextView mChannelRecordsCount;
        ImageView mChannelTypeIv;
        /**
         * Top padding of the inflated layout, kept per view so that position 0 can be derived from
         * it after recycling.
         */
        int mBasePaddingTop;
    }
}
