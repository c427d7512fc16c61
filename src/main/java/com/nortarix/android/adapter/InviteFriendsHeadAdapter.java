/*
 * Lays out a strip of chatroom user heads that always ends with an invite button. getCount adds
 * one slot for that button and pads the total to at least MIN_COUNT. getView fills each position
 * as a user, a grey placeholder, or the trailing invite button. mItems is never null, because the
 * constructor and setItems both replace null with an empty list.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsHeadAdapter extends BaseAdapter {

    private Context mContext;

    private int mCurChoosePos = 0;

    private LayoutInflater mInflater;

    /**
     * Smallest number of slots shown, including the invite button.
     */
    private static final int MIN_COUNT = 4;

    private List<ChatroomDtoCluster.ChatroomUser> mItems;


    public InviteFriendsHeadAdapter(Context context, List<ChatroomDtoCluster.ChatroomUser> items) {
        mContext = context;
        if (items == null) {
            mItems = new ArrayList<>();
        } else {
            mItems = items;
        }
        mInflater = LayoutInflater.from(mContext);
    }

    public void setCurrentItem(final int pos) {
        mCurChoosePos = pos;
        notifyDataSetChanged();
    }

    public int getCurrentItem() {
        return mCurChoosePos;
    }

    @Override
    public int getCount() {
        // Example: 1 user gives max(2, 4) = 4 slots (user, two placeholders, invite); 5 users give
        // 6 slots.
        return (mItems.size() + 1) > MIN_COUNT ? mItems.size() + 1 : MIN_COUNT;
    }

    @Override
    public Object getItem(int position) {
        // Placeholder slots and the invite slot return null.
        return mItems.size() > position ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_user_head_with_name, null);
            holder.mIconNiv = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.user_head_niv);
            holder.mNameTv = (TextView) convertView.findViewById(R.id.user_name_tv);
            convertView.setTag(holder);
        }

        // Checked first so the last slot is always the invite button, even when users fill every
        // other slot.
        if (position == getCount() - 1) {
            holder.mIconNiv.setImageResource(R.drawable.icon_add);
            holder.mNameTv.setText(R.string.invite);
            // Every branch sets the text colour, so a recycled invite cell does not pass its
            // colour on to a user or placeholder cell.
            holder.mNameTv.setTextColor(mContext.getResources().getColor(R.color.chat_room_create_btn_slt));
        } else {
            if (mItems.size() > position) {
                // Avatars are requested as 40dp squares converted to pixels.
                final int width = DisplayUtils.dip2px(mContext, 40);
                final String avatar = ImageUtils.formateImageUrl(mItems.get(position).avatar, width, width);
                holder.mIconNiv.setImageUrl(avatar, VolleyTool.getInstance(mContext).getmImageLoader());
                holder.mNameTv.setText(mItems.get(position).name);
                holder.mNameTv.setTextColor(mContext.getResources().getColor(R.color.white));
            } else {
                // Padding slots between the last user and the invite button get a grey icon and a
                // placeholder label.
                holder.mIconNiv.setImageResource(R.drawable.icon_chat_room_same_grey);
                holder.mNameTv.setText("无");
                holder.mNameTv.setTextColor(mContext.getResources().getColor(R.color.white));
            }
        }
        return convertView;
    }

    public void setItems(List<ChatroomDtoCluster.ChatroomUser> items) {
        // notifyDataSetChanged makes the view ask for the padded count again, computed from the
        // new list size.
        mItems = items == null ? new ArrayList<ChatroomDtoCluster.ChatroomUser>() : items;
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        RoundedCornerNetworkImageView mIconNiv;
        TextView mNameTv;
    }
}
