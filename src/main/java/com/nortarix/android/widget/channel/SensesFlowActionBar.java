/*
 * Sets up a custom action bar for a channel screen and keeps its online-user count current by
 * polling. The constructor installs the layout, makes the title finish the activity and hides the
 * music and default info icons; for a positive channel id handleChannelViews binds the count views
 * and starts polling. Polling runs on a Handler: each message sends one keyed request, and when it
 * is done the next message is queued 20 seconds later as long as mPolling is still set. The host
 * calls onResume, onPause and onDestory to start and stop the loop, and updateChannelDetail when
 * channel details arrive.
 */
package com.nortarix.android.widget.channel;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.newhttp.HttpUtils_2;
import com.nortarix.android.activity.ChannelCardHistoryActivity;
import com.nortarix.android.activity.ChannelStateActivity;
import com.nortarix.android.activity.MorningCardHistoryActivity;
import com.nortarix.android.activity.OnlineAllUsersActivity;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.OnlineUserCountDto;
import com.nortarix.android.cache.ChannelDataCache;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.StringUtils;

public class SensesFlowActionBar implements View.OnClickListener{

	public static final int MSG_FETCH_ONLINE_COUNTS = 111;
	/**
	 * Delay in milliseconds counted from the end of one request, so the period is 20 seconds plus
	 * request time.
	 */
	public static final int DURATION_FETCH_ONLINE_COUNTS = 20 * 1000; //20s
	
	protected Activity mActivity;
	protected View mActionBarView;
	protected TextView mActionBarTitleTv;
	protected SameMusicActionBarButton mMusicPlayIv;
	protected ImageView mDefaultMoreActionIv;
	protected LinearLayout mMoreActionLl;
	protected TextView mOnlineCountTv;
	protected ImageView mMorningCardIv;
	protected RelativeLayout mMoreActionRl;
	protected long mChannelId;
	protected ChannelDetailDto mChannelDetail;
	protected HttpAPI.HttpAPIShortcuts mHttp;
	private boolean mPolling;
	/**
	 * Created with no Looper argument, so it handles messages on the thread that constructs this
	 * object.
	 */
	protected Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == MSG_FETCH_ONLINE_COUNTS){
				// The same key is cancelled by stopKeyedRequest in the constructor.
				mHttp.withKeyedRequest("channel_online_user").
					getDTO(HttpUtils_2.backend(String.format("https://im.chat.example/imchannel/olUsersCount?channel_id=%s", mChannelId)), 
						OnlineUserCountDto.class,
						new HttpAPI.Listener<OnlineUserCountDto>(){

							@Override
							public void onSuccess(OnlineUserCountDto result,
                                                  String message) {
								super.onSuccess(result, message);
								updateOnlineUserCount(result);
							}

							@Override
							public void onFail(int state, String msg) {
								// Only a non-empty message goes to the default failure handling;
								// the count is then taken as 0, which hides the count view.
								if(StringUtils.isNotEmpty(msg)){
									super.onFail(state, msg);
								}
								updateOnlineUserCount(null);
							}

							@Override
							public void onDone() {
								super.onDone();
								// The next poll is queued here, so once onPause or onDestory
								// clears mPolling the loop ends when the pending request finishes.
								if(!mPolling){
									return;
								}
								Message msg = obtainMessage(MSG_FETCH_ONLINE_COUNTS);
								sendMessageDelayed(msg, DURATION_FETCH_ONLINE_COUNTS);
							}
						});
			}
		}
	};
	
	public SensesFlowActionBar(Activity activity, HttpAPI.HttpAPIShortcuts http, String title, long channelId) {
		mActivity = activity;
		mHttp = http;
		// Cancels any request with this key still running before a new polling loop starts.
		mHttp.stopKeyedRequest("channel_online_user");
		mChannelId = channelId;
		mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActivity.getActionBar().setCustomView(R.layout.layout_channel_info_action_bar);
		mActionBarView = mActivity.getActionBar().getCustomView();
		
		mActionBarTitleTv = (TextView) mActionBarView.findViewById(R.id.title_textview);
		mActionBarTitleTv.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// NBS埋点
				NBSEventTrace.onClickEvent(v);

				mActivity.finish();
			}
		});
		mActionBarTitleTv.setText(title);
		mActionBarView.findViewById(R.id.more_action_default_iv).setVisibility(View.GONE);
		mMusicPlayIv = (SameMusicActionBarButton) mActionBarView.findViewById(R.id.shuffle_play_iv);
		mMusicPlayIv.setVisibility(View.GONE);
		mDefaultMoreActionIv = (ImageView) mActionBarView.findViewById(R.id.more_action_default_iv);
		mDefaultMoreActionIv.setVisibility(View.GONE);
		mDefaultMoreActionIv.setOnClickListener(this);
		// For one device brand the default info icon uses a different drawable.
		if(!TextUtils.isEmpty(Build.BRAND) && Build.BRAND.equalsIgnoreCase("meizu")) {
			mDefaultMoreActionIv.setImageResource(R.drawable.meizu_channel_nav_info);
		}
		handleChannelViews();
	}
	
	
	/**
	 * A null result counts as 0. Counts of 0 or 1 hide the count and show the default icon unless
	 * the channel has a misc info tab. Larger counts are formatted with a width to fit: 25 gives
	 * "25" at 30dp, 500 gives "500" at 40dp, 1500 gives "1.5k" at 40dp, and 12345 gives "12k" at 3
	 * characters times 12dp, 36dp.
	 */
	private void updateOnlineUserCount(OnlineUserCountDto result) {
		int usercount = result==null?0:result.getCount();
		if(mOnlineCountTv != null && usercount > 1){
			if(mDefaultMoreActionIv != null){
				mDefaultMoreActionIv.setVisibility(View.GONE);
			}
			if(mMoreActionLl != null){
				mMoreActionLl.setVisibility(View.VISIBLE);
			}
			if(mOnlineCountTv != null){
				int width = DisplayUtils.dip2px(mActivity, 40.0F);
				String userCountString;
				if(usercount > 10000){
					userCountString = String.format("%dk", usercount/1000);
					width = userCountString.length()*DisplayUtils.dip2px(mActivity, 12.0F);
				} else if(usercount > 1000){
					userCountString = String.format("%.1fk", usercount/1000.0);
				} else {
					userCountString = String.valueOf(usercount);
					if(usercount < 100){
						width = DisplayUtils.dip2px(mActivity, 30.0F);
					}
				}
				
				mOnlineCountTv.setText(userCountString);
				ViewGroup.LayoutParams params = mOnlineCountTv.getLayoutParams();
				params.width = width;
				mOnlineCountTv.setLayoutParams(params);
			}
		} else {
			//添加misc info之后不显示默认右侧icon，只显示人数
			if(mDefaultMoreActionIv != null && !ChannelDetailDto.hasMiscinfoTab(mChannelDetail)){
				mDefaultMoreActionIv.setVisibility(View.VISIBLE);
			}
			if(mMoreActionLl != null){
				mMoreActionLl.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * A request already sent still finishes, but its onDone sees mPolling false and queues
	 * nothing.
	 */
	public void onPause(){
		mPolling = false;
		mHandler.removeMessages(MSG_FETCH_ONLINE_COUNTS);
	}
	
	public void onResume(){
		// Polls only for a positive channel id, the same condition handleChannelViews uses.
		if(mChannelId>0){
			fetchOnlineUserCounts();
		}
	}

	private void fetchOnlineUserCounts() {
		mPolling = true;
		// Removing any queued message first means two calls in a row queue only one immediate
		// fetch.
		mHandler.removeMessages(MSG_FETCH_ONLINE_COUNTS);
		mHandler.sendEmptyMessage(MSG_FETCH_ONLINE_COUNTS);
	}
	
	public void onDestory() {
		mPolling = false;
		mHandler.removeMessages(MSG_FETCH_ONLINE_COUNTS);
	}
	
	/**
	 * Binds the count, more-action and morning card views only for a positive channel id;
	 * otherwise they stay null, which updateOnlineUserCount checks for.
	 */
	private void handleChannelViews() {
		if(mChannelId>0){
			mDefaultMoreActionIv.setVisibility(View.VISIBLE);
			mMoreActionRl = (RelativeLayout) mActionBarView.findViewById(R.id.more_action_rl);
			mMoreActionLl = (LinearLayout) mActionBarView.findViewById(R.id.more_action_ll);
			mMoreActionLl.setVisibility(View.GONE);
			mMoreActionLl.setOnClickListener(this);  
			mOnlineCountTv = (TextView) mActionBarView.findViewById(R.id.online_counts_tv);
			//添加misc info之后不显示默认右侧icon，只显示人数
			if(ChannelDetailDto.hasMiscinfoTab(mChannelDetail)){
				mDefaultMoreActionIv.setVisibility(View.GONE);
			}
			//圈打卡历史
			mMorningCardIv = (ImageView) mActionBarView.findViewById(R.id.morning_card_iv);
			fetchOnlineUserCounts();
		}
	}

	/**
	 * result must be non-null. stream_style 1 picks the rank list icon and anything else the music
	 * list icon. The morning card icon is shown with a click action only for channel id 1702 when
	 * the cache marks it as a book channel, or for category 7; in other cases its visibility is
	 * left as it was.
	 */
	public void updateChannelDetail(ChannelDetailDto result) {
		mChannelDetail= result;

		if (mChannelDetail.config != null && mChannelDetail.config.stream_style == 1) {
			mMorningCardIv.setImageResource(R.drawable.channel_punch_rank_list);
		} else {
			mMorningCardIv.setImageResource(R.drawable.channel_punch_music_list);
		}

		mActionBarTitleTv.setText(mChannelDetail.getName());
		if (1702L == mChannelId && ChannelDataCache.isChannelBook("" + mChannelId)) {
			// 读书会频道
			mMorningCardIv.setVisibility(View.VISIBLE);
			mMorningCardIv.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					// NBS埋点
					NBSEventTrace.onClickEvent(view);

					Intent i = new Intent(mActivity, MorningCardHistoryActivity.class);
					mActivity.startActivity(i);
				}
				
			});
		} else if (mChannelDetail.getCate() == 7) {
			mMorningCardIv.setVisibility(View.VISIBLE);
			mMorningCardIv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// NBS埋点
					NBSEventTrace.onClickEvent(view);

					// Reads the field at click time, so it uses the most recent detail passed in.
					if (mChannelDetail != null && mChannelDetail.config != null) {
						ChannelCardHistoryActivity.start(mActivity, mChannelDetail.config, mChannelId,
								LocalUserInfoUtils.getSharedInstance().getUserId(),
								LocalUserInfoUtils.getSharedInstance().getUsername());
					}
				}

			});
		}
	}
	
	
	public SameMusicActionBarButton getMusicWidget(){
		return mMusicPlayIv;
	}
	
	/**
	 * Fills location with screen coordinates of the count view, which is bound only for a positive
	 * channel id.
	 */
	public void getMoreButtonLocation(int[] location){
		mMoreActionLl.getLocationOnScreen(location);
	}
	
	public void getMoreButtonGlobalRect(Rect globalVisibleRect){
		if(mMoreActionRl != null){
			mMoreActionRl.getGlobalVisibleRect(globalVisibleRect);
		}
	}

	/**
	 * The count view and the default icon open the same screen: the online user list when the
	 * channel has a misc info tab, otherwise the channel state screen, with the channel id passed
	 * as a string extra.
	 */
	@Override
	public void onClick(View v) {
		// NBS埋点
		NBSEventTrace.onClickEvent(v);

		switch (v.getId()) {
		case R.id.more_action_default_iv:
		case R.id.more_action_ll:
			//有misc info tab时，打开在线列表
			Class<?> target = ChannelDetailDto.hasMiscinfoTab(mChannelDetail)?OnlineAllUsersActivity.class:ChannelStateActivity.class;
			Intent i = new Intent(mActivity, target);
			if(mChannelDetail != null)
				i.putExtra("channel_name", mChannelDetail.getName());
			i.putExtra("channel_id", mChannelId+"");
			mActivity.startActivity(i);
			break;
		default:
			break;
		}
	}
}
