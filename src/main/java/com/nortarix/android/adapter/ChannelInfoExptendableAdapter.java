/*
 * Binds a ranked sense list in which each sense is drawn either in full by its creator or as a
 * collapsed ExpandableListSimpleView row, depending on its rankListExpendedType. The expand state
 * lives on the ChannelSenseDto itself, so it survives view recycling, and each click changes it
 * and redraws the whole list. There is no draft section, so positions index mItems directly, and
 * with no senses position 0 shows an empty-state row.
 */
package com.nortarix.android.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.widget.ExpandableListSimpleView;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;

public class ChannelInfoExptendableAdapter extends ChannelInfoBaseAdapter {
	private static final String TAG = ChannelInfoExptendableAdapter.class
			.getSimpleName();

	/**
	 * The dto is kept on the holder so the click listener changes the sense most recently bound to
	 * this recycled view.
	 */
	static class ExpandableViewHolder {
		ExpandableListSimpleView mExpandableview;
		ChannelSenseDto data;
	}

	public ChannelInfoExptendableAdapter(CommonSenseViewCreator.SenseListOwner owner,
			ChannelDetailDto channelDetail, MusicWidgetView music,
			HttpAPI.HttpAPIShortcuts httpApi) {
		super(owner, channelDetail, music, httpApi);
	}

	@Override
	public Object getItem(int position) {
		// Positions map straight onto mItems with no offset; the result is null when mItems is
		// null.
		Object o = null;
		if (null != mItems) {
			o = mItems.get(position);
		}
		return o;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 如果不是空的数据,统一在这里处理
        View view;
		// Only position 0 with a null or empty mItems reaches the empty-state row.
		if ((mItems != null && mItems.size() > position) || position != 0) {
			ChannelSenseDto info = mItems.get(position);
			
            // TYPE_EXPENDED rows are drawn by the sense creator, and a click sets TYPE_ELLIPSIS.
            // TYPE_ELLIPSIS rows use the expandable view, and a click sets TYPE_EXPENDED. Either
            // click rebinds the list through notifyDataSetChanged.
            switch (info.rankListExpendedType) {
            case ChannelSenseDto.TYPE_EXPENDED: {
            	CommonSenseViewCreator creator = mCreators.getCreator(info);
    			creator.setOnTextbarRelaClickListener(new CommonSenseViewCreator.onTextbarRelaClickListener() {
    				
    				@Override
    				public void onClick(ChannelSenseDto dataInfo) {
    					dataInfo.rankListExpendedType = ChannelSenseDto.TYPE_ELLIPSIS;
    					notifyDataSetChanged();
    				}
    			});

    			convertView = creator.getView(position, info, convertView, parent);
    			view = convertView;
                break;
            }
            case ChannelSenseDto.TYPE_ELLIPSIS: {
				ExpandableViewHolder holder;
				// A new ExpandableListSimpleView is built when the recycled view is missing or
				// belongs to a creator.
				if (convertView == null || convertView.getTag() == null
						|| !(convertView.getTag() instanceof ExpandableViewHolder)) {
					convertView = new ExpandableListSimpleView(mContext);
					holder = new ExpandableViewHolder();
					holder.mExpandableview = (ExpandableListSimpleView) convertView;
					convertView.setTag(holder);
				} else {
					holder = (ExpandableViewHolder) convertView.getTag();
				}
				
				holder.data = info;
				// The flag passed to updateInfo is VISIBLE only for the final item or when the
				// next sense is expanded, so a run of collapsed rows shows it only at the run's
				// end: types TYPE_EXPENDED, TYPE_ELLIPSIS, TYPE_ELLIPSIS, TYPE_EXPENDED give GONE
				// at index 1 and VISIBLE at index 2.
				int visilbe = View.VISIBLE;
				if (position != mItems.size() - 1) {
					ChannelSenseDto infoNext = mItems.get(position + 1);
					if (infoNext.rankListExpendedType != ChannelSenseDto.TYPE_EXPENDED)
						visilbe = View.GONE;
				}
				holder.mExpandableview.updateInfo(info, visilbe, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTrace.onClickEvent(v);
						LogUtils.d(TAG, "onClick rl");
						holder.data.rankListExpendedType = ChannelSenseDto.TYPE_EXPENDED;
						notifyDataSetChanged();
					}
				});

				view = convertView;
                break;
            }
            default:
            	// Any other rankListExpendedType returns the recycled view without binding it.
            	view = convertView;
                break;
            }
        	
         	// The id is recorded after binding for every type, the default case included.
         	if(null != mSenseViewIdSet && null != info) {
        		mSenseViewIdSet.add(""+info.id);
        	}
         	
            return view;
        }

        // 返回Empty view
        ChannelSenseDto.Empty empty = new ChannelSenseDto.Empty();
        CommonSenseViewCreator creator = mCreators.getCreator(empty);
    	if(mContext instanceof UserInfoActivity || mContext instanceof NewHomepageActivity) {
    		empty.text = mContext.getString(R.string.empty_content_profile);
    	} else if (mContext instanceof ChannelInfoActivity) {
			ChannelInfoActivity activity = (ChannelInfoActivity) mContext;
			empty.specialCate = activity.getCate();
		}
        view = creator.getView(position, empty, convertView, parent);
        return view;
	}

}
