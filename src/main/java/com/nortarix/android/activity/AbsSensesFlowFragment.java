/*
 * Base fragment for a paged, pull-to-refresh list of senses fetched over HTTP, with a mini music
 * widget. onCreate checks that the host implements SensesFlowInteraction, reads the arguments
 * through parseArguement, builds the protocol from getUrlTemplate and getUrlArgs, and registers
 * for EventBus events. onLoadView then builds the list and adapter, shows cached data, and
 * refreshes when the cache is stale. Each response is appended to mChannelInfoList, filtered and
 * copied into the adapter. Pull-to-refresh clears the list and restores the first-page URL, while
 * load-more swaps in the server's next link.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nortarix.android.R;
import com.nortarix.android.adapter.ChannelInfoBaseAdapter;
import com.nortarix.android.adapter.ChannelInfoDetailAdapter;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.NewChannelInfoDto;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.MusicPlayList;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.VideoSenseItemLayout;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsSensesFlowFragment extends ChannelInfoContentAbstractFragment {


	private final static String TAG = AbsSensesFlowFragment.class.getSimpleName();

	protected SwipeRefreshListView mSwipeLv;
	protected ListView mLvSensesFlow;

	protected ChannelInfoBaseAdapter mChannelsAdapter;
	protected MusicWidgetView mMusicWidget;
	/**
	 * Accumulates every page loaded since the last refresh; updateListView reassigns it with the
	 * filter results, so code should read the field rather than keep a reference to the list.
	 */
	protected List<ChannelSenseDto> mChannelInfoList = new ArrayList<>();
	/**
	 * Kept so that an adapter created later by initAdapter receives the same empty-state data.
	 */
	protected ChannelSenseDto.Empty mEmptyDto;

	public interface SensesFlowInteraction {
		/**
		 * 如果有mediaplayer的一些广播需要处理，这里可以dispatch event
         */
		void onMusicPrepared();
	}

	/**
	 * Neither play flag is read inside this class; they are only stored for callers through the
	 * accessors below.
	 */
	private boolean mCanPlayMusic;
	private boolean mIsShuffle = false;

	/**
	 * Null until initProtocol runs in onCreate; the list callbacks and onLoadView dereference it,
	 * so they rely on onCreate having run first.
	 */
	private HttpAPI.Protocol<NewChannelInfoDto> mChannelInfoProtocol = null;

	protected SensesFlowInteraction mActivityInteraction;

	public boolean canPlayMusic() {
		return mCanPlayMusic;
	}

	public void setCanPlayMusic(boolean canPlayMusic) {
		mCanPlayMusic = canPlayMusic;
	}

	public void setPlayModeShuffle(boolean isShuffle) {
		mIsShuffle = isShuffle;
	}

	public boolean isPlayModeShuffle() {
		return mIsShuffle;
	}

	/**
	 * May be called before or after the adapter exists: the value is stored for initAdapter and
	 * also pushed to a live adapter.
	 */
	public void setEmptyDto(ChannelSenseDto.Empty emptyDto) {
		mEmptyDto = emptyDto;
		if (mChannelsAdapter != null) {
			mChannelsAdapter.setEmptyDto(mEmptyDto);
		}
	}

	protected void initAdapter() {
		// Lets sense item views act on this list; removing an item clears both the protocol cache
		// and the subclass's HTTP cache, so a later cache load does not bring the removed sense
		// back.
		CommonSenseViewCreator.SenseListOwner owner = new CommonSenseViewCreator.SenseListOwner() {
			@Override
			public void removeItem(String senseId) {
				mChannelInfoProtocol.clearCache();
				clearHttpCache();
				if (mChannelInfoList != null) {
					// Walks backwards so that removals don't shift the indices still to visit;
					// every entry with a matching id is removed, including duplicates from
					// different pages. The adapter holds its own copy from updateListView, so this
					// loop does not change it.
					for (int i = mChannelInfoList.size() - 1; i >= 0; i--) {
						if (senseId.equals(mChannelInfoList.get(i).id)) {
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
				return AbsSensesFlowFragment.this.getActivity();
			}

			@Override
			public String getRefencePath() {
				return getMediaPlayerRefrencePath();
			}
		};
		// The adapter takes the music widget, so onLoadView must look up the widget before calling
		// initAdapter.
		mChannelsAdapter = ChannelInfoBaseAdapter.createAdapter(owner, null, mMusicWidget, mHttp,
				null, mEmptyDto);
	}

    /**
     * Hook run after each successful response has been merged into the list; it does nothing by
     * default.
     */
    protected void onListDataChanged(NewChannelInfoDto channelInfoDto) {

    }

	protected void initProtocol() {
		// Built from the subclass's template and args, so parseArguement must have run first, as
		// onCreate ensures.
		mChannelInfoProtocol = mHttp.createGetDTOProtocol(getUrlTemplate(), NewChannelInfoDto.class, new HttpAPI.Listener<NewChannelInfoDto>() {
			@Override
			public void onSuccess(NewChannelInfoDto data, String cacheDate) {
				super.onSuccess(data, cacheDate);
				LogUtils.d(TAG, "onSuccess");
				if (mSwipeLv != null) {
					// A null or empty next link means the last page was reached, so load-more is
					// switched off.
					mSwipeLv.setHasLoadMore(!TextUtils.isEmpty(data.getNext()));
				}
				updateListView();
                onListDataChanged(data);
			}

			@Override
			public void onFail(int status, String err) {
				super.onFail(status, err);
			}

			@Override
			public void onDone() {
				// The spinner is stopped here rather than in onSuccess, so stopping it does not
				// depend on the request succeeding.
				super.onDone();
				if (mSwipeLv != null) {
					mSwipeLv.setRefreshing(false);
				}
			}
		});

		// Args are set apart from the template; resetChannelInfoProtocolUrl reapplies both when a
		// refresh returns to the first page.
		mChannelInfoProtocol.urlArgs = getUrlArgs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fails fast when the host does not implement SensesFlowInteraction, since
		// mActivityInteraction is cast from it.
		if (!(getActivity() instanceof SensesFlowInteraction)) {
			throw new IllegalStateException("AbsSensesFlowFragment 装载 activity 必须实现 SensesFlowActivity接口");
		}
		mActivityInteraction = (SensesFlowInteraction) getActivity();
		// Arguments are parsed before initProtocol because the URL template and args come from
		// subclass state set here.
		parseArguement(getArguments());
		initProtocol();
		// Pairs with the unregister in onDestroy; the onEventMainThread methods below are the
		// handlers.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Audio is stopped only when the adapter is a ChannelInfoDetailAdapter; other adapter
		// types are left as they are on pause.
		if (mChannelsAdapter instanceof ChannelInfoDetailAdapter) {
			((ChannelInfoDetailAdapter) mChannelsAdapter).stopPlayAudio();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);

		mChannelsAdapter.postSendViewId();
		mChannelsAdapter.release();
	}

	/**
	 * URL template for the first page; it is read again on every pull-to-refresh.
	 */
	protected abstract String getUrlTemplate();

	protected abstract void parseArguement(Bundle args);

	/**
	 * Values filled into the template; read in initProtocol and again on every refresh.
	 */
	protected abstract Object[] getUrlArgs();

	/**
	 * Called together with the protocol's clearCache whenever an item is removed.
	 */
	protected abstract void clearHttpCache();

	protected abstract MusicPlayList getMediaPlayList();

	@Override
	protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_channel_info_content, container, false);
		// The view can be rebuilt while the fragment lives on, so the list is cleared to keep the
		// cached page from being appended onto old entries.
		mChannelInfoList.clear();
		mSwipeLv = (SwipeRefreshListView) view.findViewById(R.id.swipe_lv);
		mLvSensesFlow = mSwipeLv.getRefreshableView();
		mSwipeLv.setVisibility(View.VISIBLE);
		mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh starts from scratch: entries are cleared and the URL is reset, since
				// load-more may have left the template pointing at a later page.
				mChannelInfoList.clear();
				resetChannelInfoProtocolUrl();
				mChannelInfoProtocol.request();
			}
		});
		// Load-more stays off until a successful response reports a next link.
		mSwipeLv.setHasLoadMore(false);
		mSwipeLv.setOnLoadMoreListener(new SwipeRefreshBase.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				LogUtils.d(TAG, "onLoadMore");
				// With no data yet there is nothing to page from, so the call is ignored; an empty
				// next link turns load-more off instead of sending a request.
				if (mChannelInfoProtocol.getData() != null) {
					String nextUrl = mChannelInfoProtocol.getData().getNext();
					if (TextUtils.isEmpty(nextUrl)) {
						mSwipeLv.setHasLoadMore(false);
					} else {
						// The next link replaces the template, so after page 1 returns a link to
						// page 2, this request fetches page 2; urlArgs are left as they were.
						mChannelInfoProtocol.urlTemplate = nextUrl;
						mChannelInfoProtocol.request();
					}
				}
			}
		});
		mMusicWidget = (MusicWidgetView) view.findViewById(R.id.music_mini_layout);
		initAdapter();
		mLvSensesFlow.setAdapter(mChannelsAdapter);
		mSwipeLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//滚动停止
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					Intent intent = new Intent();
					intent.setAction(VideoSenseItemLayout.ACTION_VIDEO_LISTVIEW_SCROLL);
					intent.putExtra(VideoSenseItemLayout.EXTRA_FIRST_VISIBLE_ITEM, mLvSensesFlow.getFirstVisiblePosition());
					intent.putExtra(VideoSenseItemLayout.EXTRA_LAST_VISIBLE_ITEM, mLvSensesFlow.getLastVisiblePosition());
					intent.putExtra(VideoSenseItemLayout.EXTRA_TOTAL_COUNT, mChannelsAdapter.getCount());
					intent.putExtra(VideoSenseItemLayout.EXTRA_HEADER_COUNT, mLvSensesFlow.getHeaderViewsCount());
					intent.putExtra(VideoSenseItemLayout.EXTRA_FOOTER_COUNT, mLvSensesFlow.getFooterViewsCount());
					Activity hostActivity = getActivity();
					// isDestroyed exists only from API 17, so older devices check isFinishing
					// alone before broadcasting.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						if (hostActivity != null && !hostActivity.isFinishing() && !hostActivity.isDestroyed()) {
							hostActivity.sendBroadcast(intent);
						}
					} else {
						if (hostActivity != null && !hostActivity.isFinishing()) {
							hostActivity.sendBroadcast(intent);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Cached data is shown first, so the list is not empty while a fresh request runs.
		if (mChannelInfoProtocol.loadCacheIfExists()) {
			updateListView();
		}
		// Stale or missing data starts a refresh through doRefreshing with a short delay;
		// otherwise any spinner is stopped.
		if (!mChannelInfoProtocol.isDataFreshEnough()) {
			mSwipeLv.doRefreshing(100L);
		} else {
			mSwipeLv.setRefreshing(false);
		}
		// The widget uses the same reference path that the adapter owner's getRefencePath returns,
		// so both follow the same playback source.
		mMusicWidget.setRefrencePath(getMediaPlayerRefrencePath());
		refreshMusicWidgetView();
		return view;
	}

    protected void onMusicWidgetVisibilityChanged(boolean visibility) {}

	/**
	 * Subclasses can override this to drop or reorder entries; it returns null when the response
	 * or its results are missing, which updateListView treats as nothing to add.
	 */
	protected List<ChannelSenseDto> filterNewSensesData(NewChannelInfoDto newDtoData) {
		if (newDtoData != null && newDtoData.getResults() != null) {
			return newDtoData.getResults();
		}
		return null;
	}

	/**
	 * Appends the latest page and then filters the whole list, so entries from earlier pages are
	 * checked against the blacklist again each time. The adapter gets a fresh copy, which keeps
	 * its list separate from mChannelInfoList.
	 */
	private void updateListView() {
		List<ChannelSenseDto> data = filterNewSensesData(mChannelInfoProtocol.getData());
		if (data != null && data.size() > 0) {
			mChannelInfoList.addAll(data);
		}
		// 过滤黑名单 过滤删除收藏
		mChannelInfoList = BlackListUtils.filterBlackUserSenses(getActivity(), mChannelInfoList);
		mChannelInfoList = BlackListUtils.filterUnWatchSenseList(getActivity(), mChannelInfoList);
		if (mChannelsAdapter != null) {
			mChannelsAdapter.setItems(new ArrayList<>(mChannelInfoList));
		}
	}

	/**
	 * 更新播放widget
	 */
	private void refreshMusicWidgetView() {
		if (mMusicWidget != null) {
			// The widget is shown only when this fragment's reference path matches the one now
			// playing, compared without case; a null on either side hides it.
			if (getMediaPlayerRefrencePath() == null || MediaPlaybackCenter.getInstance().nowPlayingReferencePath() == null) {
				mMusicWidget.setVisibility(View.GONE);
				onMusicWidgetVisibilityChanged(false);
				return;
			}
			if (MediaPlaybackCenter.getInstance().nowPlayingReferencePath().equalsIgnoreCase(getMediaPlayerRefrencePath())) {
				mMusicWidget.setVisibility(View.VISIBLE);
				onMusicWidgetVisibilityChanged(true);
			} else {
				mMusicWidget.setVisibility(View.GONE);
				onMusicWidgetVisibilityChanged(false);
			}
		}
	}

	private void resetChannelInfoProtocolUrl() {
		mChannelInfoProtocol.urlTemplate = getUrlTemplate();
		mChannelInfoProtocol.urlArgs = getUrlArgs();
	}

	/**
	 * A change of track or channel can change which reference path is playing, so the widget's
	 * visibility is worked out again.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
		refreshMusicWidgetView();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(PlaybackService.PlayingChannelChangedEvent event) {
		refreshMusicWidgetView();
	}

    /**
     * 根据事件判断是否刷新列表
     * */
    public void onEventMainThread(CommonSenseViewCreator.SenseListShouldRefreshEvent event) {
        // The event itself decides, from the adapter, whether this list has to redraw.
        if (mChannelsAdapter != null && event.shouldRefresh(mChannelsAdapter)) {
            mChannelsAdapter.notifyDataSetChanged();
        }
    }

	public void onEventMainThread(ShareResultEvent event) {
		// Only SEND_DATA results are handled; other result types fall through untouched.
		switch (event.mType) {
			case SEND_DATA:
				// Only successful sends with a non-empty payload count; the payload is used as the
				// sense id in the share cache key, and that entry is cleared before the list
				// redraws.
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

	public void onEventMainThread(@NonNull CommonSenseViewCreator.FirstbloodEvent firstbloodEvent) {
		// Gives every listed sense whose author id is positive and matches the event's user a new
		// meta stamped with the current time in seconds, so 1700000000123 ms becomes 1700000000.
		// Items are changed in place in the adapter's list, and the list is then redrawn once.
		if (mChannelsAdapter != null && mChannelsAdapter.getCount() > 0) {
			for (ChannelSenseDto senseItem : mChannelsAdapter.getItems()) {
				if (senseItem.user != null && senseItem.user.getUserId() > 0 && senseItem.user.getUserId() == firstbloodEvent.blood_user_id) {
					senseItem.user.meta = new UserInfo.UserMetaDto(System.currentTimeMillis() / 1000);
				}
			}
			mChannelsAdapter.notifyDataSetChanged();
		}
	}
}
