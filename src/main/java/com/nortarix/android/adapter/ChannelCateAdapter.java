/*
 * Binds a list of channel category entries to recycled list rows, each showing a network-loaded
 * icon, the name, an optional count line, a category icon and a divider. setChannelList swaps the
 * list and refreshes the view. getView reuses a row's ViewHolder from its tag when a view is
 * passed in, and otherwise inflates the row and caches a holder. It then fills the row from the
 * entry at that position, rewriting the name's layout params on every bind so a reused row never
 * keeps the layout of its last entry.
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
import com.nortarix.android.bean.ChannelCateItemDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.SameCommonUtils;

import java.util.List;

public class ChannelCateAdapter extends BaseAdapter {
    private  Context mContext;
    private List<ChannelCateItemDto> mChannelList;
    /**
     * Icon size in dp; getView converts it to pixels and requests the image at that width and
     * height.
     */
    public static final int CHANNEL_AVATAR_IMAGE_WIDTH = 44;
    public ChannelCateAdapter( Context c , List<ChannelCateItemDto> list) {
        mContext = c;
        mChannelList = list;
    }

    /**
     * Replaces the list reference without copying it; a null list gives zero rows.
     */
    public void setChannelList(List<ChannelCateItemDto> list) {
        mChannelList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mChannelList == null ? 0 : mChannelList.size();
    }

    @Override
    public Object getItem(int i) {
        return mChannelList == null ? null : mChannelList.get(i);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if(null != view) {
            holder = (ViewHolder) view.getTag();
        } else {
            holder = new ViewHolder();

            view = LayoutInflater.from(mContext).inflate(R.layout.channel_listview_item_type,
                    viewGroup, false);
            holder.mChannelNiv = (NetworkImageView) view.findViewById(R.id.channel_lv_image);
            holder.mChannelNameTv = (TextView) view.findViewById(R.id.channel_lv_name);
            holder.mChannelNumTv = (TextView) view.findViewById(R.id.channel_num);
            holder.mChannelTypeIv = (ImageView) view.findViewById(R.id.channel_type_iv);
            holder.mDivideLineIv = (ImageView) view.findViewById(R.id.divider_image);

            view.setTag(holder);
        }

        // getCount returns 0 for a null list, so this line is reached only when a list is set. A
        // null entry leaves the row as it was recycled or inflated.
        ChannelCateItemDto itemDto = mChannelList.get(i);
        if(null != itemDto) {
            int iconWidth = DisplayUtils.dip2px(mContext,CHANNEL_AVATAR_IMAGE_WIDTH);

            holder.mChannelNiv.setImageUrl(ImageUtils.formateImageUrl(itemDto.getIcon(),iconWidth,  iconWidth), VolleyTool.getInstance(mContext).getmImageLoader());

            holder.mChannelNameTv.setText(itemDto.getName());
            // A times value of "0" hides the count and lets the name fill the row height, centred
            // vertically. Any other value must parse as an integer, e.g. "12" is passed as 12 to
            // the format string, and the name is pushed down 6 dp and aligned to the bottom.
            if("0".equals(itemDto.getTimes())) {
                holder.mChannelNumTv.setText("");
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.mChannelNameTv.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                holder.mChannelNameTv.setLayoutParams(lp);
                holder.mChannelNameTv.setGravity(Gravity.CENTER_VERTICAL);
            } else{
                String content = mContext.getString(R.string.recommend_item_content_no,Integer.valueOf(itemDto.getTimes()));
                holder.mChannelNumTv.setText(content);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.mChannelNameTv.getLayoutParams();
                lp.setMargins(0,DisplayUtils.dip2px(mContext,6),0,0);
                lp.height = 0;
                holder.mChannelNameTv.setLayoutParams(lp);
                holder.mChannelNameTv.setGravity(Gravity.BOTTOM);
            }

            holder.mChannelTypeIv.setImageResource(SameCommonUtils.getChannelCateIconRes(itemDto.getCate()));
            // The last row hides its divider and every other row shows it again, since a recycled
            // row may have hidden it.
            if(i == getCount() -1) {
                holder.mDivideLineIv.setVisibility(View.GONE);
            } else {
                holder.mDivideLineIv.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    /**
     * Kept in the row's tag so findViewById runs only when a row is inflated.
     */
    private static class ViewHolder {
        TextView mChannelNameTv;
        TextView mChannelNumTv;
        ImageView mChannelTypeIv;
        ImageView mDivideLineIv;
        NetworkImageView mChannelNiv;
    }
}
