/*
 * Lists a user's channels in a profile list with a pinned header and falls back to a single
 * empty-state row when there are no channels. getView inflates or reuses a channel row for real
 * entries. For any other position it asks EmptySenseViewCreator for a placeholder built from a
 * ChannelSenseDto.Empty carrying the profile empty text. As scroll listener, it passes the first
 * visible position to the pinned-header list's controlPinnedHeader. The header's time and channel
 * buttons are coloured from the fragment's current tab.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.activity.UserFragment;
import com.nortarix.android.bean.ChannelItemDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.widget.sense.EmptySenseViewCreator;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshPinnedHeaderListView;

import java.util.List;

public class UserProfileChannelAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
		SwipeRefreshPinnedHeaderListView.PinnedHeaderAdapter {
	/**
	 * Builds the placeholder row shown when the channel list is null or empty.
	 */
	EmptySenseViewCreator creator = new EmptySenseViewCreator();
	private Context mContext;
	private SharedPreferences mPrefs;
	private UserFragment mFragment;
	private List<ChannelItemDto> mChannelList;
	
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_MUSIC = 1;
    
    /**
     * configurePinnedHeader looks up the header buttons on every call, and these fields keep only
     * the latest ones.
     */
    private Button mTimeBtn;
    private Button mChannelBtn;
    
    
    private static class ViewHolder {
        NetworkImageView mChannelNiv;
        TextView mChannelNameTv;
        TextView mChannelNumTv;
        ImageView mChannelTypeIv;
        View userNavBar;
    } 
    
    public UserProfileChannelAdapter(Context context, UserFragment fragment, List<ChannelItemDto> list) {
        mContext = context;
        mFragment = fragment;
        mChannelList = list;
        mPrefs = PreferencesUtils.getPrefs(context);
    }
    
    public void setChannelList(List<ChannelItemDto> list) {
        // A previous list object other than the new one is emptied before the new one is stored,
        // so anyone still holding it sees it empty.
        if (mChannelList != null && mChannelList != list) {
            mChannelList.clear();
        }
        mChannelList = list;
        notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
		// A null or empty list still counts as 1, reserving one row for the empty-state view, so
		// getCount never returns 0.
		return mChannelList != null && mChannelList.size() != 0 ? mChannelList.size() : 1;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for the placeholder position.
		return mChannelList != null && mChannelList.size() > position ? mChannelList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = null;
		// Only positions inside the list get a channel row. With an empty list, position 0 takes
		// the empty-state branch.
		if (mChannelList != null && position < mChannelList.size()) {
			ViewHolder holder = null;
			// The tag type is checked so that a recycled empty-state view is never cast to a
			// ViewHolder. Such a view is replaced by a newly inflated channel row.
			if (convertView != null && convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_listview_item_type, parent, false);
				
				holder.mChannelNiv = (NetworkImageView) convertView.findViewById(R.id.channel_lv_image);
				holder.mChannelNameTv = (TextView) convertView.findViewById(R.id.channel_lv_name);
				holder.mChannelNumTv = (TextView) convertView.findViewById(R.id.channel_num);
                holder.userNavBar = convertView.findViewById(R.id.user_nav_bar);
                holder.mChannelTypeIv = (ImageView) convertView.findViewById(R.id.channel_type_iv);

				convertView.setTag(holder);
			}
			
			ChannelItemDto item = mChannelList.get(position);
			if (item != null) {
                // The type badge is hidden on every channel row, although the layout is shared
                // with the update channel list, which shows it.
                holder.mChannelTypeIv.setVisibility(View.GONE);
				int size = DisplayUtils.dip2px(mContext, 44);
				String imgUrl = ImageUtils.formateImageUrl(item.getChannel().getIcon(), size, size);
				holder.mChannelNiv.setImageUrl(imgUrl, 
				VolleyTool.getInstance(mContext).getmImageLoader());
				holder.mChannelNameTv.setText(item.getChannel().getName());
				// A times value of "0" shows no count; any other value is formatted into the
				// recommend string. Unlike the update channel rows, the name's layout is left
				// unchanged.
				if ("0".equals(item.getTimes())) {
				    holder.mChannelNumTv.setText("");
				} else {
				    String str = mContext.getString(R.string.recommend_item_content_no, item.getTimes());
                    holder.mChannelNumTv.setText(str);
				}
			}
			retView = convertView;
		} else {
			ChannelSenseDto.Empty empty = new ChannelSenseDto.Empty();
			empty.text = mContext.getString(R.string.empty_content_profile);
			// The empty view is built with no convertView, so it is created anew on each call
			// rather than recycled.
			retView = creator.getView(position, empty, null, parent);
		}			
		
		return retView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//do nothing
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only a PinnedHeaderListView is told the first visible position; other list types are
		// ignored.
		if (view instanceof SwipeRefreshPinnedHeaderListView.PinnedHeaderListView) {
            ((SwipeRefreshPinnedHeaderListView.PinnedHeaderListView)view).controlPinnedHeader(firstVisibleItem);
        }
	}
	
	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		
		mTimeBtn = (Button) header.findViewById(R.id.button_time);
		mChannelBtn = (Button) header.findViewById(R.id.button_channel);
		
		// If either button is missing from the header, colours are left unchanged. Otherwise the
		// current tab's button turns blue and the other dark gray.
		if (mTimeBtn != null && mChannelBtn != null) {
	        if (UserFragment.TAB_TIME.equals(mFragment.getCurrentTab())) {
	            mTimeBtn.setTextColor(mContext.getResources().getColor(R.color.text_blue));
	            mChannelBtn.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
	        } else {
	            mTimeBtn.setTextColor(mContext.getResources().getColor(R.color.dark_gray));
	            mChannelBtn.setTextColor(mContext.getResources().getColor(R.color.text_blue));
	        }			
		}
	}

	@Override
	public int getPinnedHeaderState(int position) {
		int ret = 1;
		// States are 0 when the count is 0 or the position is 0 or 1, 2 when isMove holds, and 1
		// otherwise. Since getCount is at least 1 and isMove returns false, positions 0 and 1 give
		// 0 and every later position gives 1; for example, position 5 yields 1.
		if (getCount() == 0 || position <= 1) {
			ret = 0;
		} else if (isMove(position)) {
			ret = 2;
		} else {
			ret = 1;
		}
		return ret;
	}

	private boolean isMove(int position) {
		return false;
	}
}
