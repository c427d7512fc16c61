package com.nortarix.android.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelAlarmDto;
import com.nortarix.android.bean.ChannelItemDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.database.ChannelAlarmDAO;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.SameCommonUtils;
import com.nortarix.android.widget.sense.EmptySenseViewCreator;

import java.util.List;

/**
 * 首页channel的列表适配器
 */
public class ChannelListAdapter extends BaseAdapter
{
    private static class ViewHolder
    {
        NetworkImageView mChannelNiv;
        TextView mChannelNameTv;
        TextView mChannelNumTv;
        ImageView mDivideIv;
        ImageView mChannelTypeIv;
        ImageView mAlarmIconIv;
    }

    /**
     * Bitmask of the TYPE_SHOW_* flags. 13 = 1 | 4 | 8: number, music and alarm are on, while
     * channel type is off.
     */
    public int tags = 13;
    /**
     * The flags are distinct powers of two, so they combine with | and are tested with &.
     */
    public static final int TYPE_SHOW_NOTIFICATION_NUMBER = 1;
    public static final int TYPE_SHOW_CHANNEL_TYPE = 2;
    public static final int TYPE_SHOW_MUSIC = 4;
    public static final int TYPE_SHOW_ALARM = 8; 
    /**
     * -1 means no row shows the divider.
     */
    private int mTopPos = -1;
    private Context mContext;
    private List<ChannelItemDto> mChannelList;
    private SharedPreferences mPrefs;
    private ChannelAlarmDAO mAlarmDAO;
    EmptySenseViewCreator creator = new EmptySenseViewCreator();
    public ChannelListAdapter(Context c, List<ChannelItemDto> list)
    {
        mContext = c;
        mChannelList = list;
        mPrefs = PreferencesUtils.getPrefs(c);
        mAlarmDAO = new ChannelAlarmDAO(c);
    }

    /**
     * The old list is cleared in place. This empties it for any holder, including when the same
     * instance is passed back.
     */
    public void setChannelList(List<ChannelItemDto> list)
    {
        if (mChannelList != null)
        {
            mChannelList.clear();
        }
        mChannelList = list;
        mTopPos = -1;
        notifyDataSetChanged();
    }

    public void updateTopPosition(int pos)
    {
        mTopPos = pos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // Always at least 1, so an empty or null list still yields one placeholder row.
        return (mChannelList == null || mChannelList.size() == 0) ? 1 : mChannelList.size();
    }

    @Override
    public Object getItem(int pos)
    {
        return (null != mChannelList && mChannelList.size() > pos) ? mChannelList.get(pos) : null;
    }

    @Override
    public long getItemId(int pos)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	// The placeholder is built with a null convertView, so a channel row view is never reused
    	// for it.
    	if((mChannelList == null || mChannelList.size() == 0 ) && position == 0) {
    		ChannelSenseDto.Empty empty = new ChannelSenseDto.Empty();
    		empty.text = mContext.getString(R.string.empty_content_home);
    		return creator.getView(position, empty, null, parent);
    	}
    	ViewHolder vh;
        // The placeholder view may come back from recycling, so reuse is limited to views tagged
        // with a ViewHolder.
        if (convertView == null 
        		|| convertView.getTag() == null 
        		|| !(convertView.getTag() instanceof ViewHolder))
        {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.channel_listview_item, parent, false);
            vh.mChannelNiv = (NetworkImageView) convertView.findViewById(R.id.channel_lv_image);
            vh.mChannelNameTv = (TextView) convertView.findViewById(R.id.channel_lv_name);
            vh.mChannelNumTv = (TextView) convertView.findViewById(R.id.channel_num);
            vh.mDivideIv = (ImageView) convertView.findViewById(R.id.divide_iv);
            vh.mChannelTypeIv = (ImageView) convertView.findViewById(R.id.channel_type_iv);
            vh.mAlarmIconIv = (ImageView)convertView.findViewById(R.id.channel_alarm_iv);
            convertView.setTag(vh);
        }
        else
        {
            vh = (ViewHolder) convertView.getTag();
        }

        ChannelItemDto item = null;
        if (position >= 0 && position < mChannelList.size())
            item = mChannelList.get(position);
        if (null != item)
        {
            int size = DisplayUtils.dip2px(mContext, (float) 44);
            String url = item.getChannel().getIcon();
            // Icon URLs containing "imageView" are used unchanged. Others are passed through
            // formateImageUrl with the 44dp pixel size.
            if(!url.contains("imageView")) {
            	url = ImageUtils.formateImageUrl(item.getChannel().getIcon(), size, size);
            }
            vh.mChannelNiv.setImageUrl(url, VolleyTool.getInstance(mContext).getmImageLoader());
            vh.mChannelNameTv.setText(item.getChannel().getName());

            // 根据频道的提示设置来设置"提示"图片的显示

			ChannelAlarmDto alarmRemind = null;
			if (item.getChannel() != null) {
				alarmRemind = mAlarmDAO.getByChannelId(
						String.valueOf(item.getChannel().getId()));
			}
            // The alarm icon shows only when the stored enable flag is "1" and the TYPE_SHOW_ALARM
            // bit is set.
            if(alarmRemind != null  && "1".equals(alarmRemind.getAlarmEnable())
            		&& ((tags & TYPE_SHOW_ALARM) != 0) ) {
            	vh.mAlarmIconIv.setImageResource(R.drawable.check_channel_remind);
            	vh.mAlarmIconIv.setVisibility(View.VISIBLE);
            }else {
            	vh.mAlarmIconIv.setVisibility(View.GONE);
            }
            // 显示未读的channel数目
            if ((tags & TYPE_SHOW_NOTIFICATION_NUMBER) != 0) {
            	vh.mChannelNumTv.setVisibility(View.VISIBLE);
            	vh.mChannelNumTv.setText(item.getBadgeStr());
            } else {
            	vh.mChannelNumTv.setVisibility(View.GONE);
            }

            // 显示channel的类型
            if ((tags & TYPE_SHOW_CHANNEL_TYPE) != 0) {
            	vh.mChannelTypeIv.setVisibility(View.VISIBLE);
            } else {
            	vh.mChannelTypeIv.setVisibility(View.GONE);
            }

            // For item id "75", the count comes from preferences. A count of 0 blanks the text but
            // leaves the visibility set by the flag above.
            if("75".equals(item.getId())) {
                int num = mPrefs.getInt("key_offline_download_num", 0);
                if(num == 0) {
                    vh.mChannelNumTv.setText("");
                }else {
                	vh.mChannelNumTv.setVisibility(View.VISIBLE);
                    vh.mChannelNumTv.setText(num + "");
                }
            }
            // Runs after the alarm and count handling, so it overrides them. Integer.valueOf
            // throws on a non-numeric cate.
            if(Integer.valueOf(item.getChannel().getCate()) == 12) {
            	vh.mChannelNumTv.setText("");
            	vh.mChannelNumTv.setVisibility(View.GONE);
				long modifiedAt = PreferencesUtils.getPrefs(mContext).getLong("last_modified_at"+item.getChannel().getId(), 0);
				// The stored value is compared with the current time in seconds; radio_on shows
				// only when the stored value is later.
				if (modifiedAt > System.currentTimeMillis()/1000) {
					vh.mAlarmIconIv.setImageResource(R.drawable.radio_on);
				} else {
					vh.mAlarmIconIv.setImageResource(R.drawable.radio_off);
				}
				vh.mAlarmIconIv.setVisibility(View.VISIBLE);
			}
            if(null != item.getChannel()) {
            	String cate = item.getChannel().getCate();
            	vh.mChannelTypeIv.setImageResource(SameCommonUtils.getChannelCateIconRes(cate));
            }

        }

        // Only mTopPos shows the divider. Every other row hides it explicitly because views are
        // recycled.
        if ((mTopPos != -1) && (position == mTopPos))
        {
            vh.mDivideIv.setVisibility(View.VISIBLE);
        }
        else
        {
            vh.mDivideIv.setVisibility(View.GONE);
        }
        return convertView;
    }

}
