/*
 * Shows a row of chat room member avatars, capped at mMaxCount cells, whose last cell is a "more"
 * button that opens the invite-friends screen. getCount adds one slot for that button before
 * applying the cap. For example, with a cap of 5 and 10 members, cells 0 to 3 show members and
 * cell 4 is the button. Tapping a member opens a user dialog inside ChatMsgActivity and the user's
 * profile elsewhere. setItems and setMaxCount both trigger a redraw, and a null list is replaced
 * by an empty one.
 */
package com.nortarix.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.BaseActivity;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.ChatRoomInviteFriendsActivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class UserHeadAdapter extends BaseAdapter {
	private static final int DEFAULT_ITEM_WIDTH = 43;
	private static final int IMG_SIZE = 33;
	private LayoutInflater mInflater;
	private List<ChatroomDtoCluster.ChatroomUser> mItems;
	private Context mContext;
	private int mMaxCount;

	public UserHeadAdapter(Context context, List<ChatroomDtoCluster.ChatroomUser> items, int maxCount) {
		mContext = context;
		if (items == null) {
			mItems = new ArrayList<ChatroomDtoCluster.ChatroomUser>();
		} else {
			mItems = items;
		}
		mInflater = LayoutInflater.from(mContext);
		mMaxCount = maxCount;
	}

	@Override
	public int getCount() {
		// Example: 3 members with a cap of 10 give 4 cells, the fourth being the button. No
		// members give 1 cell, just the button, and a cap of 0 gives none.
		return mItems == null ? 0 : Math.min(mItems.size() + 1, mMaxCount);
	}

	@Override
	public Object getItem(int position) {
		// Positions past the members, such as the button cell, yield null.
		return mItems != null && mItems.size() > position ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View retView = convertView;
		if (retView == null) {
			holder = new ViewHolder();
			// The cell is inflated without a parent, so the item root's layout params are not
			// resolved against the grid.
			retView = mInflater.inflate(R.layout.item_user_head, null);
            holder.mIconNiv = (RoundedCornerNetworkImageView) retView.findViewById(R.id.user_head_avatar_iv);
			retView.setTag(holder);
		} else {
			holder = (ViewHolder) retView.getTag();
		}
		
		int size = DisplayUtils.dip2px(mContext, IMG_SIZE);
		// The button check comes first. When the cap cuts members off, the last position still
		// indexes a member, but it shows the button instead.
		if (position == getCount() - 1) {
            // Clearing the URL stops a recycled avatar cell from loading a member image over the
            // more icon.
            holder.mIconNiv.setImageUrl(null, VolleyTool.getInstance(mContext).getmImageLoader());
            holder.mIconNiv.setBackgroundResource(R.drawable.icon_more_black_hor);
			holder.mIconNiv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					NBSEventTrace.onClickEvent(arg0);
					Intent intent = new Intent(mContext, ChatRoomInviteFriendsActivity.class);
					// Inside ChatMsgActivity the invite screen is started for a result with
					// request code 17, so that activity can receive it. Other contexts start it
					// plainly.
					if (mContext instanceof ChatMsgActivity) {
						((Activity)mContext).startActivityForResult(intent, 17);	
					} else {
						mContext.startActivity(intent);
					}
				}
			});
		} else if (mItems != null && mItems.size() > position) {
			final ChatroomDtoCluster.ChatroomUser item = mItems.get(position);
			// Removes the more-icon background that a recycled button cell may still carry.
			holder.mIconNiv.setBackgroundResource(0);
			holder.mIconNiv.setImageUrl(
					ImageUtils.formateImageUrl(item.avatar, size, size), VolleyTool
					.getInstance(mContext).getmImageLoader());
			holder.mIconNiv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					NBSEventTrace.onClickEvent(arg0);
					// The final item captured at bind time supplies the id, avatar and name, so
					// the listener always refers to the member shown in this cell.
					if (mContext instanceof ChatMsgActivity) {
						DialogUtils.showChatUserDialog((BaseActivity) mContext, Long.valueOf(item.user_id),
								item.avatar, item.name);
					} else {
						UserInfoActivity.startActivity(mContext, item.user_id);
					}
				}
			});
		}
		
		return retView;
	}
	
	public void setMaxCount(int count) {
		mMaxCount = count;
		notifyDataSetChanged();
	}
	
	public void setItems(List<ChatroomDtoCluster.ChatroomUser> items) {
		
		if (items == null) {
			mItems = new ArrayList<ChatroomDtoCluster.ChatroomUser>();
		} else {
			mItems = items;
		}
		notifyDataSetChanged();
	}

    public int getItemWidth() {
        // Pixel width of one cell, computed from the application context rather than mContext, for
        // callers that size the row.
        return DisplayUtils.dip2px(SameApplication.getAppContext(), DEFAULT_ITEM_WIDTH);
    }

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	private static class ViewHolder {
        RoundedCornerNetworkImageView mIconNiv;
    }
}
