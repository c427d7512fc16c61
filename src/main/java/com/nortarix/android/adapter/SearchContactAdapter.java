/*
 * Shows chat contacts found by a search as rows of avatar and name, reusing the chat contact row
 * layout with its time and draft views hidden. setData swaps the list and refreshes it. getView
 * binds each row from the contact's user field, using a view holder kept in the row's tag.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.List;

public class SearchContactAdapter extends BaseAdapter {

    /**
     * Avatar size in dp; getView converts it to pixels with DisplayUtils.dip2px and requests a
     * square image of that size for both width and height.
     */
    public static final int AVATAR_IMAGE_WIDTH = 33;

    private Context mContext;

    private List<ChatContact> mContacts;

    public SearchContactAdapter(Context context, List<ChatContact> data) {
        this.mContext = context;
        this.mContacts = data;
    }

    public void setData(List<ChatContact> data) {
        this.mContacts = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mContacts == null ? 0 : mContacts.size();
    }

    @Override
    public ChatContact getItem(int position) {
        // Returns null instead of throwing when no list has been set; getView itself reads
        // mContacts directly.
        return mContacts == null ? null : mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if(convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        }else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_listview_item, null);
            holder.mAvatarRniv = (RoundedCornerNetworkImageView) convertView.findViewById(R.id.contact_lv_image);
            holder.mUserNameTv = (TextView) convertView.findViewById(R.id.contact_name);
            holder.mTimeTv = (TextView) convertView.findViewById(R.id.time);
            // The time and draft views are hidden once, when the row is created; nothing shows
            // them again, so recycled rows keep them hidden.
            holder.mTimeTv.setVisibility(View.GONE);
            holder.mDraftLl = convertView.findViewById(R.id.draft_ll);
            holder.mDraftLl.setVisibility(View.GONE);
            convertView.setTag(holder);
        }
        UserInfo item = mContacts.get(position).user;
        // Group and single-user contacts are bound the same way: the formatted avatar URL if there
        // is one, then the username.
        if(item != null && !item.isGroup) {
            if(!TextUtils.isEmpty(item.getAvatar())) {
                holder.mAvatarRniv.setImageUrl(ImageUtils.formateImageUrl(item.getAvatar(), DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH), DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH)),
                        VolleyTool.getInstance(mContext).getmImageLoader());
            } else {
                // Passing a null URL for an empty avatar replaces the previous contact's image on
                // a recycled row instead of leaving it in place.
                holder.mAvatarRniv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
            }
            holder.mUserNameTv.setText(item.getUsername());
        } else if(item != null && item.isGroup){
            if(!TextUtils.isEmpty(item.getAvatar())) {
                holder.mAvatarRniv.setImageUrl(ImageUtils.formateImageUrl(item.getAvatar(), DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH), DisplayUtils.dip2px(mContext, AVATAR_IMAGE_WIDTH)),
                        VolleyTool.getInstance(mContext).getmImageLoader());
            } else {
                holder.mAvatarRniv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
            }
            holder.mUserNameTv.setText(item.getUsername());
        }
        return convertView;
    }

    /**
     * Stored as the row's tag; it caches the looked-up child views so findViewById runs only when
     * a row is inflated.
     */
    private static class ViewHolder {
        private RoundedCornerNetworkImageView mAvatarRniv;
        private TextView mUserNameTv;
        private TextView mTimeTv;
        private View mDraftLl;
    }
}
