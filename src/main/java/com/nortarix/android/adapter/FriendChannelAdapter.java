/*
 * Lists friend channels with an avatar, a name and a category icon, using a normal or an edit
 * layout chosen at construction. getView builds the row and holder for the current mode, then
 * binds the channel at that position. In edit mode each row's delete area posts a
 * RemoveFriendChannelEvent with the row position to the default EventBus, while the entry itself
 * is dropped from the list only by removeItem. setData and removeItem both notify the list so that
 * rows are rebuilt.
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
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChangeChannelSettingsActivity;
import com.nortarix.android.bean.FriendChannelDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.SameCommonUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

public class FriendChannelAdapter extends BaseAdapter {
    public static final int MODE_NORMAL = 1;
    /**
     * Edit mode has the value 2, one more than normal mode.
     */
    public static final int MODE_EDITED = MODE_NORMAL + 1;

    private static final int AVATAR_WIDTH = 44;

    private Context mContext;
    private LayoutInflater mInflater;

    private List<FriendChannelDto> mChannels;
    /**
     * The mode is set only in the constructor, so every recycled view comes from the same layout
     * and its holder fields match that layout.
     */
    private int mMode = MODE_NORMAL;

    public FriendChannelAdapter(Context context, List<FriendChannelDto> datas, int mode) {
        mContext = context;
        // The caller's list is held by reference, so removeItem also changes the caller's list.
        mChannels = datas;
        mMode = mode;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setData(List<FriendChannelDto> datas) {
        mChannels = datas;
        notifyDataSetChanged();
    }

    public List<FriendChannelDto> getData() {
        return mChannels;
    }

    /**
     * remove(int) shifts later entries down by one; the notify then rebinds the rows so their
     * delete listeners capture the new positions.
     */
    public void removeItem(int position) {
        if (mChannels != null) {
            mChannels.remove(position);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mChannels == null ? 0 : mChannels.size();
    }

    @Override
    public Object getItem(int position) {
        return mChannels == null ? null : mChannels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            viewHolder = new ViewHolder();
            if (mMode == MODE_EDITED) {
                // Inflated against the parent with attachToRoot false, so the parent's layout
                // params apply without adding the view to it yet.
                convertView = mInflater.inflate(R.layout.layout_edit_mode_friend_channel_item, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.layout_friend_channel_item, parent, false);
            }
            convertView.setTag(viewHolder);
            viewHolder.avatarNiv = (NetworkImageView) convertView.findViewById(R.id.friend_channel_iv);
            viewHolder.nameTv = (TextView) convertView.findViewById(R.id.friend_channel_name_tv);
            viewHolder.typeIv = (ImageView) convertView.findViewById(R.id.friend_channel_type_iv);
            if (mMode == MODE_EDITED) {
                // The delete area is looked up only in edit mode; in normal mode the field stays
                // null and is never read.
                viewHolder.deleteRl = convertView.findViewById(R.id.friend_channel_delete_rl);
            }
        }
        FriendChannelDto item = (FriendChannelDto) getItem(position);
        if (item != null) {
            // The avatar is requested at 44 dp converted to pixels, in both dimensions.
            viewHolder.avatarNiv.setImageUrl(ImageUtils.formateImageUrl(item.getIcon(), DisplayUtils.dip2px(mContext, AVATAR_WIDTH), DisplayUtils.dip2px(mContext, AVATAR_WIDTH)), VolleyTool.getInstance(mContext).getmImageLoader());
            viewHolder.nameTv.setText(item.getName());
            viewHolder.typeIv.setImageResource(SameCommonUtils.getChannelCateIconRes(item.getCate()));
            if (mMode == MODE_EDITED) {
                // A new listener is set on each bind, so a recycled row reports its current
                // position and not the one it was built for.
                viewHolder.deleteRl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        EventBus.getDefault().post(new ChangeChannelSettingsActivity.RemoveFriendChannelEvent(position));
                    }
                });
            }
        }
        return convertView;
    }

    private static class ViewHolder {
        public NetworkImageView avatarNiv;
        public ImageView typeIv;
        public TextView nameTv;
        public View deleteRl;
    }
}
