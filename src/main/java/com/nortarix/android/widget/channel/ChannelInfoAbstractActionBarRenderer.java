/*
 * Builds and drives a channel screen's custom action bar: title, a card or rank icon, a
 * shuffle-play button fed with playlists from the channel's playable tabs, a book button, a "more"
 * entry and an online-user count. create() fills in the channel detail, id and category. init()
 * must follow before anything else, because the views are looked up in the activity's action-bar
 * custom view. updateRightBtnViews runs from init, from onResume and after a successful booking.
 * It re-binds the right-hand buttons and starts polling the online count through mHandler. Polling
 * repeats every 20 seconds while mPolling is true, and onPause or onDestory stops it.
 */
package com.nortarix.android.widget.channel;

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
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.newhttp.HttpUtils_2;
import com.nortarix.android.activity.ChannelCardHistoryActivity;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ChannelStateActivity;
import com.nortarix.android.activity.MorningCardHistoryActivity;
import com.nortarix.android.activity.OnlineAllUsersActivity;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.BookChannelResultDto;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelDetailTabContentDto;
import com.nortarix.android.bean.OnlineUserCountDto;
import com.nortarix.android.cache.ChannelDataCache;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.music.MusicPlayList;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.utils.StringUtils;

import java.util.ArrayList;

/**
 * this is class will render title bar action bar
 * 
 * @see {@link ChannelInfoPunchActionBarRenderer} {@link ChannelInfoMusicActionBarRenderer}
 */
public class ChannelInfoAbstractActionBarRenderer implements View.OnClickListener {
	/**
	 * One message code serves the first poll and every rescheduled one, so a single removeMessages
	 * call cancels every queued poll.
	 */
	public final static int MSG_FETCH_ONLINE_COUNTS = 111;
	/**
	 * The delay in milliseconds, counted from the end of one request to the start of the next.
	 */
	public final static int DURATION_FETCH_ONLINE_COUNTS = 20 * 1000;
	protected ChannelInfoActivity mActivity;
	protected HttpAPI.HttpAPIShortcuts mHttp;
	protected TextView mActionBarTitleTv;
	protected View mActionBarView;
	protected SameMusicActionBarButton mShufflePlayIv; // free play
	protected ImageView mMorningCardIv; // 天神/打卡
	protected TextView mOnlineCountTv; // 在线数
	protected ImageView mDefaultMoreActionIv; // 更多按钮
	protected int mChannelId;
	protected int mCate;
	protected ChannelDetailDto mChannelDetail;
	protected LinearLayout mMoreActionLl;// 右上角更多按钮
	protected RelativeLayout mMoreActionRl;// 右上角更多按钮
	protected TextView mBookTv;
	/**
	 * onDone reads this flag to decide whether to schedule another poll. Clearing it stops a
	 * request already in flight from scheduling a follow-up.
	 */
	private boolean mPolling;

	/**
	 * A Handler built without a Looper binds to the creating thread's Looper, so the renderer must
	 * be created on a thread that has one.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MSG_FETCH_ONLINE_COUNTS) {
				// The request key lets init cancel a leftover count request through
				// stopKeyedRequest.
				mHttp.withKeyedRequest("channel_online_user").getDTO(
						HttpUtils_2.backend(String.format("https://im-xs.example/imchannel/olUsersCount?channel_id=%s", mChannelId)),
						OnlineUserCountDto.class, new HttpAPI.Listener<OnlineUserCountDto>() {
							@Override
							public void onSuccess(OnlineUserCountDto result, String message) {
								super.onSuccess(result, message);
								updateOnlineUserCount(result);
							};

							@Override
							public void onFail(int status, String message) {
								// Base failure handling is skipped when the message is empty, but
								// the count is still reset so the bar falls back to its default
								// buttons.
								if (StringUtils.isNotEmpty(message)) {
									super.onFail(status, message);
								}
								updateOnlineUserCount(null);
							};

							@Override
							public void onDone() {
								super.onDone();
								// Runs after success and failure alike, so polling continues until
								// onPause or onDestory stops it.
								if (mPolling) {
									Message message = obtainMessage(MSG_FETCH_ONLINE_COUNTS);
									sendMessageDelayed(message, DURATION_FETCH_ONLINE_COUNTS);
								}
							}
						});
			}
		};
	};

	/**
	 * A count above 1 shows the count box and hides the default more icon. A null result, 0 or 1
	 * hides the box and restores the icon, unless the channel has a misc-info tab.
	 */
	private void updateOnlineUserCount(OnlineUserCountDto result) {
		int count = 0;
		if (result == null) {
			// when get online user count failed ,we will not show in online users count
			count = 0;
		} else {
			count = result.getCount();
		}
		if (mOnlineCountTv != null && count > 1) {
			if (mDefaultMoreActionIv != null) {
				mDefaultMoreActionIv.setVisibility(View.GONE);
			}

			if (mMoreActionLl != null) {
				mMoreActionLl.setVisibility(View.VISIBLE);
			}
			// 1w以下显示1.2k，1w以上,显示123k
			if (mOnlineCountTv != null) {
				String showCount = null;
				int width = DisplayUtils.dip2px(mActivity, 40);
				// Examples: 12345 gives "12k" (integer division) and a width of 3 × 12dp = 36dp;
				// 1234 gives "1.2k" at 40dp; 456 gives "456" at 40dp; 56 gives "56" at 30dp. The
				// "%.1f" format rounds, so 1999 shows as "2.0k".
				if (count > 10000) {
					showCount = String.format("%dk", (count / 1000));
					width = showCount.length() * DisplayUtils.dip2px(mActivity, 12);
				} else if (count > 1000) {
					showCount = String.format("%.1fk", (count / 1000.0));
				} else {
					showCount = String.valueOf(count);
					if (count < 100) {
						width = DisplayUtils.dip2px(mActivity, 30);
					}
				}

				mOnlineCountTv.setText(showCount);
				ViewGroup.LayoutParams params = mOnlineCountTv.getLayoutParams();
				params.width = width;
				mOnlineCountTv.setLayoutParams(params);
			}
		} else {
			if (mDefaultMoreActionIv != null) {
				if (!ChannelDetailDto.hasMiscinfoTab(mChannelDetail)) {
					mDefaultMoreActionIv.setVisibility(View.VISIBLE);
				}
			}
			if (mMoreActionLl != null) {
				mMoreActionLl.setVisibility(View.GONE);
			}
		}
	}

	public void updateTitleBar() {
		if (mChannelDetail != null) {
			// A stream_style of 1 selects the rank-list icon, and any other value or a missing
			// config selects the music-list icon.
			if (mChannelDetail.config != null && mChannelDetail.config.stream_style == 1) {
				mMorningCardIv.setImageResource(R.drawable.channel_punch_rank_list);
			} else {
				mMorningCardIv.setImageResource(R.drawable.channel_punch_music_list);
			}
			mActionBarTitleTv.setText(mChannelDetail.getName());
			// Channel 1702, once booked, opens the morning card history, and category 7 channels
			// open the card history. For all other channels the icon's visibility and listener are
			// left untouched.
			if (1702 == mChannelId && ChannelDataCache.isChannelBook(mChannelId + "")) {
				mMorningCardIv.setVisibility(View.VISIBLE);
				mMorningCardIv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						NBSEventTrace.onClickEvent(v);
						Intent i = new Intent(mActivity, MorningCardHistoryActivity.class);
						mActivity.startActivity(i);
					}

				});
			} else if (mCate == 7) {
				mMorningCardIv.setVisibility(View.VISIBLE);
				mMorningCardIv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						NBSEventTrace.onClickEvent(v);
						// The detail and config are checked again at click time, because the
						// listener can fire long after it was set.
						if (mChannelDetail != null && mChannelDetail.config != null) {
							ChannelCardHistoryActivity.start(mActivity, mChannelDetail.config, mChannelId, LocalUserInfoUtils
									.getSharedInstance().getUserId(), LocalUserInfoUtils.getSharedInstance().getUsername());
						}
					}

				});
			}

		}
	}

	/**
	 * The flag is cleared so a request already in flight does not reschedule. That request itself
	 * is not cancelled here.
	 */
	public void onPause() {
		mPolling = false;
		mHandler.removeMessages(MSG_FETCH_ONLINE_COUNTS);
	}

	/**
	 * Re-running updateRightBtnViews also restarts polling that onPause stopped.
	 */
	public void onResume() {
		updateRightBtnViews();
	}

	/**
	 * fetch online user counts
	 */
	private void fetchOnlineUserCounts() {
		// mChannelDetail must be non-null. Polling starts only when there is no config or the
		// config has no head image. Queued polls are removed first so repeated calls do not stack
		// immediate fetches.
		if (mChannelDetail.config == null || !mChannelDetail.config.hasHeadImg()) {
			// when channel config style is headImg,then dont get online user counts
			mPolling = true;
			mHandler.removeMessages(MSG_FETCH_ONLINE_COUNTS);
			mHandler.sendEmptyMessage(MSG_FETCH_ONLINE_COUNTS);
		}
	}

	public void onDestory() {
		mPolling = false;
		mHandler.removeMessages(MSG_FETCH_ONLINE_COUNTS);
	}

	/**
	 * mActivity and mHttp are set first because updateRightBtnViews starts polling through mHttp.
	 * mMorningCardIv must be found before updateTitleBar uses it. The activity needs an action bar
	 * with a custom view.
	 */
	public void init(ChannelInfoActivity activity, HttpAPI.HttpAPIShortcuts http) {
		this.mActivity = activity;
		this.mHttp = http;
		mActionBarView = activity.getActionBar().getCustomView();
		mHttp.stopKeyedRequest("channel_online_user");
		mActionBarTitleTv = (TextView) mActionBarView.findViewById(R.id.title_textview);
		updateRightBtnViews();
		mMorningCardIv = (ImageView) mActionBarView.findViewById(R.id.morning_card_iv);
		updateTitleBar();
		// Any playable tab shows the shuffle button. Category 11 plays in sequence, and other
		// categories use the button's default play type.
		int numMusicTab = ChannelDetailDto.getNumberOfPlayableTab(mChannelDetail);
		if (numMusicTab > 0) {
			mShufflePlayIv = (SameMusicActionBarButton) mActionBarView.findViewById(R.id.shuffle_play_iv);
			mShufflePlayIv.setVisibility(View.VISIBLE);
			if (mChannelDetail.getCate() == 11) {
				mShufflePlayIv.setPlayType("sequence");
			}
		}
		// Each tab with style "senses" or "rank_list" yields one playlist. playLists is recreated
		// for every tab, so it holds at most one entry and the paths array contains only that
		// tab's reference path.
		if (numMusicTab > 1) {// 多tab
			for (int i = 0; i < mChannelDetail.getConfig().getTabs().getContent().size(); i++) {
				ArrayList<MusicPlayList> playLists = new ArrayList<MusicPlayList>(numMusicTab);
				ChannelDetailTabContentDto tabInfo = mChannelDetail.getConfig().getTabs().getContent().get(i);
				if ("senses".equals(tabInfo.getStyle()) || "rank_list".equals(tabInfo.getStyle())) {
					// A "{default_url}" tab plays from channel-level sources: the senses path
					// template for category 11, random play otherwise. Other tabs use their parsed
					// URL and a reference path built from the tab index i.
					if (tabInfo.getUrl().equalsIgnoreCase("{default_url}")) {
						MusicPlayList playList = null;
						if (mChannelDetail.getCate() == 11) {
							playList = new MusicPlayList(tabInfo.getTitle(), SameUrlHandler.getSameChannelUriString(mChannelId),
									false, "/channel/%s/senses", new Object[]{mChannelId});
						} else {
							// random senses
							playList = new MusicPlayList(tabInfo.getTitle(), SameUrlHandler.getSameChannelUriString(mChannelId),
									true, String.format(":mobile:/music/random/channel/%s", mChannelId));
						}
						playLists.add(playList);
					} else {
						String refrencePath = SameUrlHandler.getSameChannelUriString(mChannelId, i);
						MusicPlayList playList = null;
						if (mChannelDetail.getCate() == 11) {
							playList = new MusicPlayList(tabInfo.getTitle(), refrencePath, false, tabInfo.getParsedUrl(mChannelId),
									null);
						} else {
							playList = new MusicPlayList(tabInfo.getTitle(), refrencePath, true, tabInfo.getParsedUrl(mChannelId),
									null);
						}
						playLists.add(playList);
					}
				}

				String[] paths = null;
				if (playLists.size() > 0) {
					paths = new String[playLists.size()];
					for (int j = 0; j < paths.length; j++) {
						paths[j] = playLists.get(j).getReferencePath();
					}
					for (MusicPlayList list : playLists) {
						mShufflePlayIv.addPlayAction(new SameMusicActionBarButton.ChannelTabMusicBtnListener(list, paths));
					}
				}
			}
		} else if (numMusicTab == 1) {
			// 单tab
			mShufflePlayIv = (SameMusicActionBarButton) mActionBarView.findViewById(R.id.shuffle_play_iv);
			mShufflePlayIv.setVisibility(View.VISIBLE);
			MusicPlayList playList = null;
			if (mChannelDetail.getCate() == 11) {// senses
				mShufflePlayIv.setPlayType("sequence");
				playList = new MusicPlayList(mChannelDetail.getName(), SameUrlHandler.getSameChannelUriString(mChannelId),
						false, "/channel/%s/senses", new Object[]{mChannelId});
			} else {// random
				playList = new MusicPlayList(mChannelDetail.getName(), SameUrlHandler.getSameChannelUriString(mChannelId),
						true, String.format(":mobile:/music/random/channel/%s", mChannelId));
			}
			mShufflePlayIv.addPlayAction(new SameMusicActionBarButton.SimpleMusicButtonListener(playList, null));
		}
	}

	/**
	 * Views are looked up and re-bound on every call. Head-image channels show the book button
	 * only while unbooked and switch the more icon to the info icon. Other channels hide both the
	 * count box and the book button, and on one device brand the more icon is replaced.
	 */
	private void updateRightBtnViews() {
		mBookTv = (TextView) mActionBarView.findViewById(R.id.action_bar_book_tv);
		mBookTv.setOnClickListener(this);
		mDefaultMoreActionIv = (ImageView) mActionBarView.findViewById(R.id.more_action_default_iv);
		mDefaultMoreActionIv.setOnClickListener(this);
		mMoreActionRl = (RelativeLayout) mActionBarView.findViewById(R.id.more_action_rl);
		mMoreActionLl = (LinearLayout) mActionBarView.findViewById(R.id.more_action_ll);
		mMoreActionLl.setOnClickListener(this);
		if (mChannelDetail.config != null && mChannelDetail.config.hasHeadImg()) {
			mBookTv.setVisibility(ChannelDataCache.isChannelBook(mChannelId) ? View.GONE : View.VISIBLE);
			mDefaultMoreActionIv.setImageResource(R.drawable.channel_nav_info);
			mDefaultMoreActionIv.setVisibility(View.VISIBLE);
		} else {
			mMoreActionLl.setVisibility(View.GONE);
			mBookTv.setVisibility(View.GONE);

			if (!TextUtils.isEmpty(Build.BRAND)) {
				if (Build.BRAND.equalsIgnoreCase("meizu")) {
					// for meizu
					mDefaultMoreActionIv.setImageResource(R.drawable.meizu_msg_nav_more);
				}
			}
		}
		mOnlineCountTv = (TextView) mActionBarView.findViewById(R.id.online_counts_tv);
		if (ChannelDetailDto.hasMiscinfoTab(mChannelDetail)) {
			// 有个人中心则不显式
			mDefaultMoreActionIv.setVisibility(View.GONE);
		}
		// This runs last so the count update sees the visibility set above.
		fetchOnlineUserCounts();
	}

	/**
	 * The location array needs at least two slots. This works only after init has found
	 * mMoreActionLl.
	 */
	public void getMoreButtonLocation(int[] location) {
		mMoreActionLl.getLocationOnScreen(location);
	}

	/**
	 * Before init, mMoreActionRl is null and rect is left unchanged.
	 */
	public void getMoreButtonGlobalRect(Rect rect) {
		if (mMoreActionRl != null) {
			mMoreActionRl.getGlobalVisibleRect(rect);
		}
	}

	/**
	 * detail must be non-null. Id and category are copied as primitives, while mChannelDetail
	 * keeps the same object.
	 */
	public static ChannelInfoAbstractActionBarRenderer create(ChannelDetailDto detail) {
		ChannelInfoAbstractActionBarRenderer renderer = new ChannelInfoAbstractActionBarRenderer();
		renderer.mChannelDetail = detail;
		renderer.mChannelId = detail.getId();
		renderer.mCate = detail.getCate();
		return renderer;
	}

	/**
	 * Both more views open OnlineAllUsersActivity when the channel has a misc-info tab and
	 * ChannelStateActivity otherwise, passing the channel name and the id as a string.
	 */
	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		switch (v.getId()) {
		case R.id.action_bar_book_tv:
			bookChannel();
			break;
		case R.id.more_action_default_iv:
		case R.id.more_action_ll:
			Class activityClass;
			if (ChannelDetailDto.hasMiscinfoTab(mChannelDetail)) {
				activityClass = OnlineAllUsersActivity.class;
			} else {
				activityClass = ChannelStateActivity.class;
			}
			Intent i = new Intent(mActivity, activityClass);
			i.putExtra("channel_name", mChannelDetail.getName());
			i.putExtra("channel_id", mChannelId + "");
			mActivity.startActivity(i);
			break;
		}
	}

	/**
	 * book current channel
	 */
	private void bookChannel() {
		// The result is treated as the logged-in state. When it is false nothing further happens
		// here.
		boolean isLogined = NotLoginUtils.gotoRegister(mActivity);

		if (isLogined && mChannelDetail != null) {
			Integer isActive = mChannelDetail.getIs_active();
			// An is_active of 0 only shows a toast and sends no request. A null value counts as
			// active.
			if (isActive != null && (isActive.intValue() == 0)) {
				Toast.makeText(mActivity, R.string.toast_private_channel_add, Toast.LENGTH_LONG).show();
			} else {
				// On success the toast falls back to the default text when the message is empty.
				// The booking is then recorded in the cache, and the right-hand buttons are
				// refreshed, which hides the book button for head-image channels and restarts
				// polling.
				mHttp.postDTOBlocking(String.format("/channel/%s/book", mChannelId), null, BookChannelResultDto.class,
						new HttpAPI.Listener<BookChannelResultDto>() {
							public void onSuccess(BookChannelResultDto result, String message) {
								super.onSuccess(result,
										StringUtils.isEmpty(message) ? mActivity.getString(R.string.toast_add_channel_success)
												: message);
								if (mChannelDetail != null) {
									ChannelDataCache.bookChannel(mChannelDetail);
									updateRightBtnViews();
								}
							};
						});
			}
		}
	}
}
