/*
 * Shows one channel's (or one tab's) senses in a pull-to-refresh list, fed by a paged GET protocol
 * whose URL comes from the fragment arguments. onLoadView builds the adapter, shows any cached
 * page and refreshes when that cache is stale. Each successful response goes through
 * updateListView, which appends to mChannelInfoList, filters it and hands the adapter a copy.
 * Pending post drafts come from SendDraftService on resume and on draft broadcasts, and a newly
 * published sense is fetched and put at the top. EventBus events keep the music mini widget, the
 * event banner header and rows in step, and an announcement header is shown and dismissed one
 * entry at a time.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ChannelInfoBaseAdapter;
import com.nortarix.android.adapter.ChannelInfoDetailAdapter;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelDetailTabContentDto;
import com.nortarix.android.bean.ChannelEventDto;
import com.nortarix.android.bean.ChannelItemDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.LocalActionDto;
import com.nortarix.android.bean.NewChannelInfoDto;
import com.nortarix.android.bean.PostDraftBean;
import com.nortarix.android.bean.PunchCreateResult;
import com.nortarix.android.bean.SenseCreateResultDto;
import com.nortarix.android.cache.ChannelDataCache;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.SendDraftService;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.ConfigUtils;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalActionsHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.DraftProgressBar;
import com.nortarix.android.widget.VideoSenseItemLayout;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The channel_detail argument is read without null checks in onCreate, refreshPostDrafts and the
 * URL helpers, so it must be supplied; user_id, url_template and channel_detail_tab_content are
 * optional.
 */
public class ChannelInfoContentFragment extends ChannelInfoContentAbstractFragment {
	private static final String TAG = ChannelInfoContentFragment.class.getSimpleName();

	/**
	 * Accumulates every page loaded since the last pull-to-refresh; it is cleared on refresh and
	 * reassigned to filtered lists, and the adapter only ever receives a new ArrayList copy of it.
	 */
	private List<ChannelSenseDto> mChannelInfoList = new ArrayList<ChannelSenseDto>();
	private ChannelInfoBaseAdapter mChannelsAdapter;

	private ChannelDetailDto mChannelDetail;
	private ChannelDetailTabContentDto mTabContent;
	private SwipeRefreshListView mSwipeLv;
	private ListView mChannelInfoLv;
	private TextView mFooterTv;
	private long mUserId;
	private String mUrlTemplate;
	private View mEventView;
	private View mAnnouncementView;
	private ArrayList<LocalActionDto> mAnnouncement;
	private MusicWidgetView mMusicWidget;
	private SoundPool mSound;
	private SharedPreferences mPrefs;

	public static final int EVENT_IMAGE_WIDTH = 80;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChannelDetail = (ChannelDetailDto) getArguments().getSerializable("channel_detail");
		// The default of -1 means no user; only a positive id selects the user-scoped senses path.
		mUserId = getArguments().getLong("user_id", -1);
		mUrlTemplate = getArguments().getString("url_template");
		mTabContent = (ChannelDetailTabContentDto) getArguments().getSerializable("channel_detail_tab_content");
		// An explicit url_template wins and is used as is, so urlArgs is cleared; otherwise the
		// path is formatted here, e.g. user 42 and channel 7 give "/user/42/channel/7/senses", and
		// without a user "/channel/7/senses".
		if (mUrlTemplate != null) {
			mChannelInfoProtocol.urlTemplate = mUrlTemplate;
			mChannelInfoProtocol.urlArgs = null;
		} else {
			if (mUserId > 0) {
				mChannelInfoProtocol.urlTemplate = String.format("/user/%s/channel/%s/senses", mUserId, mChannelDetail
						.getId());
			} else {
				mChannelInfoProtocol.urlTemplate = String.format("/channel/%s/senses", mChannelDetail.getId());
			}
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("action_send_draft_success");
		filter.addAction("action_send_draft_failed");
		filter.addAction("action_send_draft_progress");
		// On Android 13 and later the receiver is registered as not exported, so broadcasts from
		// other apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(mReceiver, filter);
		}
		// Pairs with the unregister in onDestroy; the onEventMainThread methods below are the
		// handlers this registration enables.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the drafts each time the fragment becomes visible, so sends that finished or
		// failed while it was paused show up; it needs the adapter created in onLoadView.
		refreshPostDrafts();
	}

    @Override
    public void onPause() {
        super.onPause();
        // The instanceof test also rules out null; only the detail adapter type gets its audio
        // stopped.
        if (mChannelsAdapter != null && mChannelsAdapter instanceof ChannelInfoDetailAdapter){
            ((ChannelInfoDetailAdapter)mChannelsAdapter).stopPlayAudio();
        }
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
	    EventBus.getDefault().unregister(this);
		getActivity().unregisterReceiver(mReceiver);
		mChannelsAdapter.postSendViewId();
		mChannelsAdapter.release();
		// The SoundPool is created lazily by playSound; nulling it makes a still-pending delayed
		// play in playSound find null and do nothing.
		if (mSound != null) {
			mSound.release();
			mSound = null;
		}
	}

	@Override
	protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_channel_info_content, null);
		mMusicWidget = (MusicWidgetView) contentView.findViewById(R.id.music_mini_layout);
		// mSenseListOwner gives the adapter access back into this fragment's list, caches and
		// activity; the adapter may be a ChannelInfoDetailAdapter, which onPause checks for.
		mChannelsAdapter = ChannelInfoBaseAdapter.createAdapter(mSenseListOwner, mChannelDetail, mMusicWidget, mHttp, mTabContent);
		// Cleared so a recreated view does not append new pages to items kept from an earlier
		// view.
		mChannelInfoList.clear();

		mSwipeLv = (SwipeRefreshListView) contentView.findViewById(R.id.swipe_lv);
		mChannelInfoLv = mSwipeLv.getRefreshableView();
		mSwipeLv.setVisibility(View.VISIBLE);
		mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh starts over from page one: the list is emptied and the URL reset,
				// because load-more overwrote urlTemplate with the next-page link.
				mChannelInfoList.clear();
				resetChannelInfoProtocolUrl();
				mChannelInfoProtocol.request();
			}
		});

		updateFootView(true, false);

		mSwipeLv.setOnLoadMoreListener(new SwipeRefreshBase.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				LogUtils.d(TAG, "onLoadMore");
				// An empty next link means the last page was reached, so load-more is turned off
				// and the footer description may appear; otherwise the next link becomes the
				// template and onSuccess appends that page.
				if (mChannelInfoProtocol.getData() != null) {
					String next = mChannelInfoProtocol.getData().getNext();
					if (TextUtils.isEmpty(next)) {
						updateFootView(false, isShowFootDescription(mChannelInfoProtocol.getData()));
					} else {
						mChannelInfoProtocol.urlTemplate = next;
						mChannelInfoProtocol.request();
					}
				}
			}
		});
		mChannelInfoLv.setAdapter(mChannelsAdapter);
		mSwipeLv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only when scrolling stops, the visible row range is broadcast so receivers of
				// ACTION_VIDEO_LISTVIEW_SCROLL can tell which rows are on screen; header and
				// footer counts are sent because ListView positions include those rows.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					final Intent intent = new Intent();
					intent.setAction(VideoSenseItemLayout.ACTION_VIDEO_LISTVIEW_SCROLL);
					intent.putExtra(VideoSenseItemLayout.EXTRA_FIRST_VISIBLE_ITEM,
							mChannelInfoLv.getFirstVisiblePosition());
					intent.putExtra(VideoSenseItemLayout.EXTRA_LAST_VISIBLE_ITEM,
							mChannelInfoLv.getLastVisiblePosition());
					intent.putExtra(VideoSenseItemLayout.EXTRA_TOTAL_COUNT,
							mChannelsAdapter.getCount());
					intent.putExtra(VideoSenseItemLayout.EXTRA_HEADER_COUNT,
							mChannelInfoLv.getHeaderViewsCount());
					intent.putExtra(VideoSenseItemLayout.EXTRA_FOOTER_COUNT,
							mChannelInfoLv.getFooterViewsCount());
					Activity activity = getActivity();
					// Activity.isDestroyed exists only from API 17, so older versions check
					// isFinishing alone.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
							activity.sendBroadcast(intent);
						}
					} else {
						if (activity != null && !activity.isFinishing()) {
							activity.sendBroadcast(intent);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {

			}
		});

		refreshPostDrafts();
		// A cached first page is shown at once; when it is missing or not fresh enough a refresh
		// starts after 100 ms, otherwise the spinner is turned off.
		if (mChannelInfoProtocol.loadCacheIfExists()) {
			updateListView();
		}
		if (!mChannelInfoProtocol.isDataFreshEnough()) {
			mSwipeLv.doRefreshing(100L);
		} else {
			mSwipeLv.setRefreshing(false);
		}

		// The widget is told which reference path this list plays, and it is shown, with the
		// banner hidden, only when the current playback path matches that path ignoring case.
		mMusicWidget = (MusicWidgetView) contentView.findViewById(R.id.music_mini_layout);
		mMusicWidget.setRefrencePath(getMediaPlayerRefrencePath());
		if (getMediaPlayerRefrencePath() != null
				&& MediaPlaybackCenter.getInstance().nowPlayingReferencePath() != null
				&& MediaPlaybackCenter.getInstance().nowPlayingReferencePath()
				.equalsIgnoreCase(getMediaPlayerRefrencePath())) {
			mMusicWidget.setVisibility(View.VISIBLE);
            hideEventView();
		}
        
		// The event banner header is added only when the event has a non-empty banner image.
		if (mChannelDetail != null && mChannelDetail.getEvent() != null
				&& !TextUtils.isEmpty(mChannelDetail.getEvent().getBanner())) {
			final ChannelEventDto event = mChannelDetail.getEvent();
			mEventView = inflater.inflate(R.layout.layout_channel_top_activity, null);
			NetworkImageView eventNiv = (NetworkImageView) mEventView.findViewById(R.id.top_activity_icon_iv);
			eventNiv.setImageUrl(ImageUtils.formateImageUrlForFullImage(mChannelDetail.getEvent().getBanner()), VolleyTool
					.getInstance(getActivity()).getmImageLoader());
			if (!TextUtils.isEmpty(event.getLink())) {
				eventNiv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
                        NBSEventTrace.onClickEvent(view);
						// The link is rebuilt from its scheme, authority, path and query, so any
						// fragment part is dropped, and then the user id and app channel name are
						// appended as query parameters.
						Uri uri = Uri.parse(event.getLink());
						Uri.Builder builder = new Uri.Builder().scheme(uri.getScheme())
								.encodedAuthority(uri.getEncodedAuthority())
								.encodedPath(uri.getEncodedPath())
								.encodedQuery(uri.getEncodedQuery());
						builder.appendQueryParameter("uid",
								String.valueOf(LocalUserInfoUtils.getSharedInstance().getUserId()));
						builder.appendQueryParameter("market_channel",
								ConfigUtils.getAppChannelName(getActivity()));
						SameUrlHandler.handleUrl(getActivity(), builder.build(), true);
					}
				});
			}
			// Added as a non-selectable header; it is removed again right away when the music
			// widget is visible, since the widget and banner are never shown together.
			mSwipeLv.getRefreshableView().addHeaderView(mEventView, null, false);
			if (mMusicWidget.getVisibility() == View.VISIBLE) {
                hideEventView();
            }

		}
		// Covers announcements passed to showAnnouncement before the list existed, because
		// createAnnouncementView returns early while mSwipeLv is null.
		createAnnouncementView();
		return contentView;
	}

	/**
	 * The sound is loaded again on every call and played 100 ms later, giving SoundPool's
	 * asynchronous load time to finish; the pool allows up to three streams at once.
	 */
	private void playSound(int rid) {
		if (mSound == null) {
			mSound = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		}
		final int soundId = mSound.load(getActivity(), rid, 1);

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mSound != null) {
					mSound.play(soundId, 1, 1, 1, 0, 1);
				}
			}
		}, 100);
	}

	/**
	 * Created when the fragment is constructed, using the inherited mHttp; its initial template is
	 * replaced in onCreate. On success mSwipeLv is null if no view exists, yet updateListView
	 * still runs so the page is kept; the footer allows load-more only when the response has a
	 * next link.
	 */
	private HttpAPI.Protocol<NewChannelInfoDto> mChannelInfoProtocol = mHttp.createGetDTOProtocol("/channel/%s/senses", NewChannelInfoDto.class,
			new HttpAPI.Listener<NewChannelInfoDto>() {
				@Override
				public void onSuccess(NewChannelInfoDto data, String msg) {
					super.onSuccess(data, msg);
					LogUtils.d(TAG, "onSuccess");
					if (mSwipeLv != null) {
						mSwipeLv.setRefreshing(false);
						updateFootView(!TextUtils.isEmpty(data.getNext()), isShowFootDescription(data));
					}
					updateListView();
				}

				@Override
				public void onFail(int statusCode, String errorMsg) {
					// A failure only stops the spinner; the list, footer and load-more state stay
					// as they were.
					super.onFail(statusCode, errorMsg);
					if (mSwipeLv != null) {
						mSwipeLv.setRefreshing(false);
					}
				}
			});
	
	/**
	 * No tab content counts as the default tab; otherwise the tab URL must be the literal
	 * placeholder "{default_url}", compared ignoring case.
	 */
	public boolean isDefaultTab() {
		if (mTabContent != null) {
			return mTabContent.getUrl().equalsIgnoreCase("{default_url}");
		}
		return true;
	}

	public void hideEventView() {
		if (mEventView != null) {
			mSwipeLv.getRefreshableView().removeHeaderView(mEventView);
		}
	}

	/**
	 * Removing before adding keeps the header from being added twice; re-adding places it after
	 * any headers already present, such as the announcement.
	 */
	public void showEventView() {
		if (mEventView != null) {
			mSwipeLv.getRefreshableView().removeHeaderView(mEventView);
			mSwipeLv.getRefreshableView().addHeaderView(mEventView, null, false);
		}
	}

	/**
	 * Drafts are looked up by the channel id as a string; those with delete_on_fail are dropped so
	 * only drafts that stay after a failure are listed, walking backwards so removals do not skip
	 * entries. A null list is passed to the adapter unchanged.
	 */
	private void refreshPostDrafts() {
		List<PostDraftBean> list = SendDraftService
				.getPostDraftTasks(null, "" + mChannelDetail.getId());
		if (list != null) {
			for (int i = list.size() - 1; i >= 0; --i) {
				if (list.get(i).delete_on_fail) {
					list.remove(i);
				}
			}
		}
		mChannelsAdapter.setDrafts(list);
	}

	/**
	 * Appends the latest response page to the accumulated list. For category 6 only senses
	 * carrying a vote are kept, so a page of 10 with 3 votes adds 3. Both blacklist filters then
	 * run over the whole accumulated list, and the adapter gets a separate copy.
	 */
	private void updateListView() {
		NewChannelInfoDto data = mChannelInfoProtocol.getData();
		if (data != null) {
			if (6 == mChannelDetail.getCate()) {
				List<ChannelSenseDto> datas = new ArrayList<>();
				if (data.getResults() != null) {
					for (final ChannelSenseDto item : data.getResults()) {
						if (item.media.getVote() != null) {
							datas.add(item);
						}
					}
				}
				mChannelInfoList.addAll(datas);
			} else {
				if (data.getResults() != null) {
					mChannelInfoList.addAll(data.getResults());
				}
			}
			mChannelInfoList = BlackListUtils.filterBlackUserSenses(getActivity(),
					mChannelInfoList);
			mChannelInfoList = BlackListUtils.filterUnWatchSenseList(getActivity(),
					mChannelInfoList);
			if (mChannelsAdapter != null) {
				mChannelsAdapter.setItems(new ArrayList<>(mChannelInfoList));
			}
		}
	}

	/**
	 * Same first-page paths as onCreate, but the ids go through urlArgs instead of being formatted
	 * into the template.
	 */
	private void resetChannelInfoProtocolUrl() {
		if (mUrlTemplate != null) {
			mChannelInfoProtocol.urlTemplate = mUrlTemplate;
			mChannelInfoProtocol.urlArgs = null;
		} else {
			if (mUserId > 0) {
				mChannelInfoProtocol.urlTemplate = "/user/%s/channel/%s/senses";
				mChannelInfoProtocol.urlArgs = new Object[] { mUserId, mChannelDetail.getId() };
			} else {
				mChannelInfoProtocol.urlTemplate = "/channel/%s/senses";
				mChannelInfoProtocol.urlArgs = new Object[] { mChannelDetail.getId() };
			}
		}
	}

	/**
	 * removeItem clears cached GET responses for every senses URL this fragment may have loaded,
	 * so a reload cannot bring the removed sense back, then drops all entries with that id from
	 * mChannelInfoList; the adapter's separate copy is not touched here.
	 */
	private CommonSenseViewCreator.SenseListOwner mSenseListOwner = new CommonSenseViewCreator.SenseListOwner() {
		@Override
		public void removeItem(String id) {
			mChannelInfoProtocol.clearCache();
			if (mUrlTemplate != null) {
				HttpAPI.clearGetCache(mUrlTemplate);
			}
			HttpAPI.clearGetCache(String.format("/channel/%s/senses", mChannelDetail.getId()));
			if (mUserId > 0) {
				HttpAPI.clearGetCache(String.format("/user/%s/channel/%s/senses", mUserId,
						mChannelDetail.getId()));
			}
			if (mChannelInfoList != null) {
				for (int i = mChannelInfoList.size() - 1; i >= 0; --i) {
					if (id.equals(mChannelInfoList.get(i).id)) {
						mChannelInfoList.remove(i);
					}
				}
			}
		}

		@Override
		public CommonSenseViewCreator.SenseListAdapter getAdaptar() {
			return mChannelsAdapter;
		}

		@Override
		public Activity getActivity() {
			return ChannelInfoContentFragment.this.getActivity();
		}

		// Gives the adapter the same reference path the music widget uses, so rows and widget
		// refer to the same playback list.
		@Override
		public String getRefencePath() {
			return getMediaPlayerRefrencePath();
		}
	};
	/**
	 * Holds the last sense id fetched after a successful send, so a repeated success broadcast for
	 * the same sense does not issue another /sense request.
	 */
	private String onSendDraftSuccess_populatedSenseId = null;

	/**
	 * Acts only on drafts keyed to this channel. A punch plays a sound, clears that punch's cache
	 * and may show the one-time alarm tip; a sense just yields its id. The channel senses cache is
	 * then cleared, and the new sense is fetched and put first, or the list is fully refreshed
	 * when no id is known.
	 */
	private void onSendDraftSuccess(String taskType, String key, Serializable data) {
		if (key != null && key.equals("" + mChannelDetail.getId())) {
			refreshPostDrafts();
			String senseId = null;
			if ("punch".equals(taskType)) {
				playSound(R.raw.checkin_end);
				final PunchCreateResult result = (PunchCreateResult) data;
				if (result != null) {
					senseId = result.sense.id;
					HttpAPI.clearGetCache(String.format("/punch/%s", senseId));
				}

				if (mPrefs == null) {
					mPrefs = PreferencesUtils.getPrefs(getActivity());
				}
				// The default of false lets the tip show the first time; the flag is written right
				// after the dialog is shown, whichever button is used.
				boolean isShowAlarmDialogTip = mPrefs.getBoolean("key_show_alarm_dialog_tip", false);
				if (!isShowAlarmDialogTip) {
					final ChannelItemDto channelItemLocal = ChannelDataCache.getChannelById("" + mChannelDetail.getId());
					// A channel missing from the local cache, or without config, counts as having
					// alarms off, so the tip is shown.
					if (channelItemLocal == null || channelItemLocal.config == null || !"1".equals(channelItemLocal.config.alarm_enable)) {
						DialogUtils.showDialog(getActivity(), true, true, null, getString(R.string.tv_alarm_setting_tip),
								new DialogUtils.DialogButton[] { new DialogUtils.DialogButton() {

									@Override
									public String getTitle() {
										return getString(R.string.dialog_title_confirm_ok);
									}

									@Override
									public void onClick(Dialog dlg) {
										Intent i = new Intent(getActivity(), ChannelStateActivity.class);
										i.putExtra("channel_name", mChannelDetail.getName());
										i.putExtra("channel_id", "" + mChannelDetail.getId());
										startActivity(i);
									}
								} }
						);
						mPrefs.edit().putBoolean("key_show_alarm_dialog_tip", true).commit();
					}
				}
			} else if ("sense".equals(taskType)) {
				SenseCreateResultDto senseCreateResultDto = (SenseCreateResultDto) data;
				if (senseCreateResultDto != null) {
					senseId = senseCreateResultDto.id;
				}
			}

			// Only the channel-wide senses cache is cleared here, not the user-scoped or
			// url_template ones.
			HttpAPI.clearGetCache(String.format("/channel/%s/senses", mChannelDetail.getId()));
			if (StringUtils.isNotEmpty(senseId)) {
				if (!senseId.equals(onSendDraftSuccess_populatedSenseId)) {
					onSendDraftSuccess_populatedSenseId = senseId;
					mHttp.getDTO(String.format("/sense/%s", senseId), ChannelSenseDto.class,
							new HttpAPI.Listener<ChannelSenseDto>() {
								@Override
								public void onSuccess(ChannelSenseDto senseDto, String msg) {
									super.onSuccess(senseDto, msg);
									if (senseDto != null && senseDto.id != null) {
										// Earlier copies of the same sense are removed first,
										// walking backwards, so it appears exactly once, at index
										// 0.
										for (int i = mChannelInfoList.size() - 1; i >= 0; --i) {
											if (mChannelInfoList.get(i) != null) {
												if (senseDto.id.equals(mChannelInfoList.get(i).id)) {
													mChannelInfoList.remove(i);
												}
											}
										}
										mChannelInfoList.add(0, senseDto);
										mChannelsAdapter.setItems(new ArrayList<>(mChannelInfoList));
										mChannelsAdapter.notifyDataSetChanged();
									}
								}
							}
					);
				}
			} else {
				// With no sense id, such as a null result or another task type, the list reloads
				// through the normal pull-to-refresh path, which clears it first.
				mSwipeLv.doRefreshing(100L);
			}
		}
	}

	/**
	 * Only a fragment without tab content, or whose tab URL is the default placeholder, reacts to
	 * draft broadcasts; other tabs return at once.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mTabContent != null && !"{default_url}".equals(mTabContent.getUrl())) {
				return;
			}
			if ("action_send_draft_success".equals(intent.getAction())) {
				final String random_id = intent
						.getStringExtra("random_id");
				if (!TextUtils.isEmpty(random_id)) {
					// A value of -1 marks the draft's progress as finished; only entries already
					// tracked are updated.
					if (DraftProgressBar.AllDraftProgress.containsKey(random_id)) {
						DraftProgressBar.AllDraftProgress.put(random_id, -1);
					}
				}

				onSendDraftSuccess(
						intent.getStringExtra("type"),
						intent.getStringExtra("key"),
						intent.getSerializableExtra("result")
				);
			} else if ("action_send_draft_failed".equals(intent.getAction())) {
				final String random_id = intent
						.getStringExtra("random_id");
				if (!TextUtils.isEmpty(random_id)) {
					if (DraftProgressBar.AllDraftProgress.containsKey(random_id)) {
						DraftProgressBar.AllDraftProgress.put(random_id, -1);
					}
				}

				// The punch error sound plays only for punch drafts, and refreshing drafts drops
				// delete_on_fail drafts while failed drafts that stay keep showing.
				if (mChannelsAdapter != null) {
					String type = intent.getStringExtra("type");
					if ("punch".equals(type)) {
						playSound(R.raw.checkin_error);
					}
					refreshPostDrafts();
				}
			} else if ("action_send_draft_progress".equals(intent.getAction())) {
				final int progress = intent
						.getIntExtra("progress", -1);
				final String random_id = intent
						.getStringExtra("random_id");

				// Progress is stored only when the extra was present (the default is -1) and the
				// draft id is non-empty.
				if (progress >= 0 && !TextUtils.isEmpty(random_id)) {
					DraftProgressBar.AllDraftProgress.put(random_id, progress);
				}
			}
		}
	};

	public void selectItem(int position) {
		// The list position is one past the given index, so item 0 selects row 1.
		mSwipeLv.getRefreshableView().setSelection(position + 1);
	}

	/**
	 * A draft without delete_on_fail is put first in the adapter's drafts, matching what
	 * refreshPostDrafts would show; delete_on_fail drafts are never listed. The list then scrolls
	 * to the top and the task is handed to SendDraftService's handler as a single MSG_ADD_TASK
	 * message.
	 */
	public void addTaskToDraftService(final PostDraftBean task) {
		if (task != null && mChannelsAdapter != null) {
			if (!task.delete_on_fail) {
				List<PostDraftBean> list = mChannelsAdapter.getDrafts();
				if (list == null) {
					list = new ArrayList<PostDraftBean>();
					list.add(task);
				} else {
					List<PostDraftBean> temp = new ArrayList<PostDraftBean>();
					temp.add(task);
					temp.addAll(list);
					list.clear();
					list = temp;
				}
				mChannelsAdapter.setDrafts(list);
			}
			mChannelInfoLv.setSelection(0);
			SendDraftService.addHandlerProcessor(new SendDraftService.HandlerProcessor() {
				@Override
				public void procceed(Handler mTaskHandler) {
					mTaskHandler.sendMessage(mTaskHandler.obtainMessage(SendDraftService.MSG_ADD_TASK,
							SendDraftService.TYPE_SINGLE, -1, task));
				}
			});
		}
	}

	/**
	 * A change of track or of playing channel re-evaluates whether the widget or the banner is
	 * shown.
	 */
	public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
		refreshMusicWidgetView();
	}

	public void onEventMainThread(PlaybackService.PlayingChannelChangedEvent event) {
		refreshMusicWidgetView();
	}

	public void onEventMainThread(CommonSenseViewCreator.SenseListShouldRefreshEvent event) {
		if (mChannelsAdapter != null) {
			// The event itself decides whether this adapter's rows are affected, so unrelated
			// lists are not redrawn.
			if (event.shouldRefresh(mChannelsAdapter)) {
                mChannelsAdapter.notifyDataSetChanged();
			}
		}
	}

	public void onEventMainThread(final ShareResultEvent event) {
		switch (event.mType) {
			case SEND_DATA:
				// On a successful share carrying a sense id, the cached shared-product response
				// for that sense is dropped and the rows are redrawn.
				if (event.mIsSuccess && StringUtils.isNotEmpty(event.mData)) {
					LogUtils.d(TAG, "share success:" + event.mData);
					HttpAPI.clearGetCache(String.format(":payment:/app/product_shared.php?sense_id=%s", event.mData));
					if (mChannelsAdapter != null) {
						mChannelsAdapter.notifyDataSetChanged();
					}
				}
				break;
		}
	}

	// first blood
	public void onEventMainThread(@NonNull final CommonSenseViewCreator.FirstbloodEvent firstbloodEvent) {
		if (mChannelsAdapter != null && mChannelsAdapter.getCount() > 0) {
			for (ChannelSenseDto senseItem : mChannelsAdapter.getItems()) {
				// The positive-id check keeps users without an id from matching; matching users
				// get meta stamped with the current time in seconds, e.g. 1500000000123 ms gives
				// 1500000000.
				if (senseItem.user != null && senseItem.user.getUserId() > 0 && senseItem.user.getUserId() == firstbloodEvent.blood_user_id) {
					senseItem.user.meta = new UserInfo.UserMetaDto(System.currentTimeMillis() / 1000);
				}
			}
			mChannelsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 更新Foot
	 *
	 * @param hasLoadMore
	 */
	private void updateFootView(boolean hasLoadMore, boolean isShowDescription) {
		// mFooterTv being null means no footer is attached; the description footer is inflated and
		// added at most once, and only when tab content exists.
		if (mSwipeLv != null) {
			mSwipeLv.setHasLoadMore(hasLoadMore);
		}
		if (!isShowDescription) {
			if (mFooterTv != null) {
				mSwipeLv.getRefreshableView().removeFooterView(mFooterTv);
				mFooterTv = null;
			}
		} else {
			if (mFooterTv == null && mTabContent != null) {
				mFooterTv = (TextView) getLayoutInflater().inflate(R.layout.textview_foot_view, null);
				mFooterTv.setText(mTabContent.getDescription());
				mSwipeLv.getRefreshableView().addFooterView(mFooterTv);
			}
		}
	}

	/**
	 * 获取描述信息
	 */
	private boolean isShowFootDescription(NewChannelInfoDto data) {
		// True only on the last page, with a non-empty tab description and something listed: next
		// empty, description set and 3 results on the page gives true even while mChannelInfoList
		// is empty; both empty gives false. The && binds tighter than ||.
		boolean isShow = false;
		if (TextUtils.isEmpty(data.getNext()) && mTabContent != null &&
				!TextUtils.isEmpty(mTabContent.getDescription()) &&
				(mChannelInfoList.size() > 0 || data.getResults() != null && data.getResults().size() > 0)) {
			isShow = true;
		}
		return isShow;
	}

	/**
	 * When the playing reference path matches this list's path ignoring case, the widget shows and
	 * the banner is hidden; in every other case, including no playback, the widget goes and the
	 * banner returns.
	 */
	private void refreshMusicWidgetView() {
		if (mMusicWidget != null) {
			if (getMediaPlayerRefrencePath() != null && MediaPlaybackCenter.getInstance().nowPlayingReferencePath() != null) {
				LogUtils.i(TAG, "是否正在播放 " + getMediaPlayerRefrencePath() + " nowPlaying: " + MediaPlaybackCenter.getInstance().nowPlayingReferencePath());
				if (MediaPlaybackCenter.getInstance().nowPlayingReferencePath().equalsIgnoreCase(getMediaPlayerRefrencePath())) {
					mMusicWidget.setVisibility(View.VISIBLE);
                    hideEventView();
                } else {
					mMusicWidget.setVisibility(View.GONE);
                    showEventView();
                }
			} else {
				mMusicWidget.setVisibility(View.GONE);
                showEventView();
            }
		}
	}

    /**
     * Null or empty input is ignored; the caller's list is kept as is, and removeAnnouncementView
     * later removes entries from it.
     */
    public void showAnnouncement(ArrayList<LocalActionDto> arrays){
        if (arrays == null || arrays.isEmpty()){
            return;
        }
        mAnnouncement = arrays;
        createAnnouncementView();
    }

	/**
	 * Only the first entry is shown. The header view is built and added once, removing before
	 * adding to avoid duplicates. Its tag records the entry on display, so the appearance count
	 * and the text and click handler change only when the first entry differs from the tag by
	 * equals.
	 */
	private void createAnnouncementView(){
		if (getActivity() == null || mSwipeLv == null || mAnnouncement == null || mAnnouncement.size() <= 0 || mAnnouncement.get(0).body == null){
			return;
		}
		if (mAnnouncementView == null){
			LogUtils.d(TAG, "createAnnouncementView init view");
			mAnnouncementView = LayoutInflater.from(getActivity()).inflate(R.layout.pannel_channel_announcement, null);
			View close = mAnnouncementView.findViewById(R.id.iv_announce_close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
                    NBSEventTrace.onClickEvent(view);
					removeAnnouncementView();
				}
			});
			mSwipeLv.getRefreshableView().removeHeaderView(mAnnouncementView);
			mSwipeLv.getRefreshableView().addHeaderView(mAnnouncementView, null, false);
		}
		if (!mAnnouncement.get(0).equals(mAnnouncementView.getTag())) { // change announcement, need to update view and count
			LocalActionsHelper.addAppearanceCount(mAnnouncement.get(0).getId(), 1);
			LogUtils.d(TAG, "announcement " + mAnnouncement.get(0).getId() +" addAppearanceCount 1");
			if (!TextUtils.isEmpty(mAnnouncement.get(0).body.url)){
				mAnnouncementView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
                        NBSEventTrace.onClickEvent(view);
						SameUrlHandler.handleUrl(getActivity(), Uri.parse(mAnnouncement.get(0).body.url), false);
					}
				});
			}else{
				mAnnouncementView.setOnClickListener(null);
			}
			TextView contentView = (TextView) mAnnouncementView.findViewById(R.id.tv_announce_content);
			contentView.setText(mAnnouncement.get(0).body.text);
			mAnnouncementView.setTag(mAnnouncement.get(0));
		}
	}
	
	/**
	 * Dismisses the first entry and posts it to /announcement/<id>; when none remain the header is
	 * removed and its view dropped, so a later announcement builds a new one, otherwise the next
	 * entry is shown.
	 */
	private void removeAnnouncementView(){
		LogUtils.d(TAG, "removeAnnouncementView");
		if (mAnnouncement.size() > 0){
			LocalActionDto acounce = mAnnouncement.get(0);
            mAnnouncement.remove(0);
            mHttp.postEmptyDTOTransparent(String.format("/announcement/%s", acounce.getId()), null,
                    new HttpAPI.Listener<BaseDto>() {
                        @Override
                        public void onSuccess(final BaseDto result, final String message) {
                            super.onSuccess(result, message);
                        }
                    }
            );
			if (mAnnouncement.isEmpty()){
				if (mAnnouncementView != null){
					mSwipeLv.getRefreshableView().removeHeaderView(mAnnouncementView);
					mAnnouncementView = null;
				}
			} else {
				createAnnouncementView();
			}
		}
	}
}
