/*
 * Builds the recommend tab of the discovery page. It loads the "/idiscovery" list and splits it in
 * two. The "kv" category becomes a banner pager with dot indicators that turns itself every five
 * seconds. Every other category becomes a section in a pull-to-refresh list. Each successful
 * discovery load chains a "latest channels" request, whose result is added as a final section.
 * Both responses rebuild the header and the list through updateListView. onLoadView must run
 * before onLoadData, because loading uses the list views it creates.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.DiscoverySectionListViewAdapter;
import com.nortarix.android.adapter.RecommendHeaderAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelSectionDetailDto;
import com.nortarix.android.bean.DiscoveryItemDto;
import com.nortarix.android.bean.DiscoveryKvDto;
import com.nortarix.android.bean.UpdateChannelDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.qrcode.CaptureActivity;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.SameAnalyticHelper;
import com.nortarix.android.widget.SameViewPager;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发现fragment 推荐
 * */
public class RecommendFragment extends BaseFragment {
	private static final String TAG = RecommendFragment.class.getSimpleName();

	private View mSearchBar;
	private View mRootView;
	private View mHeaderView;
	private LinearLayout mHeaderDotsContainer;
	private SameViewPager mHeaderViewPager;
	private RecommendHeaderAdapter mHeaderAdapter;

	private SwipeRefreshListView mSwipeLv;
	private ListView mDiscoveryLv;
	private DiscoverySectionListViewAdapter mSectionLvAdapter;

	private List<DiscoveryKvDto> mHeaderItems;
	private List<View> mHeaderDots;

	public static final Long ICON_MUSEUM_ID = -1L;

	/** 最新更新的频道 分类下标 */
	public static final String SECTION_UPDATE_CATEGORY ="same_update";

	/**
	 * On success it stops the spinner, rebuilds the views, and then requests the latest channels.
	 * So every refresh also refreshes the update section.
	 */
	HttpAPI.Protocol<List<DiscoveryItemDto>> mDiscoveryProtocol = mHttp
			.createGetDTOListProtocol("/idiscovery",
					DiscoveryItemDto.class,
					new HttpAPI.Listener<List<DiscoveryItemDto>>() {
						@Override
						public void onSuccess(List<DiscoveryItemDto> data,
								String message) {
							super.onSuccess(data, message);
							mSwipeLv.setRefreshing(false);
							updateListView();
							fetchLatestChannels();
						}

						@Override
						public void onFail(int status, String message) {
							super.onFail(status, message);
							mSwipeLv.setRefreshing(false);
						}

					});

	/**
	 * Its result is only read through getSectionList, so a success simply rebuilds the views to
	 * add the update section at the end.
	 */
	private HttpAPI.Protocol<UpdateChannelDto> mUpdateChannelProtocol = mHttp.createGetDTOProtocol(
			"/latest/channels?limit=10",
			UpdateChannelDto.class,
			new HttpAPI.Listener<UpdateChannelDto>() {
				@Override
				public void onSuccess(UpdateChannelDto data, String message) {
					super.onSuccess(data, message);
					updateListView();
				}

				@Override
				public void onFail(int status, String message) {
					super.onFail(status, message);
				}
			});

	/**
	 * Index of the dot that is currently focused, kept in the range of banner indexes so it can be
	 * reset to normal on the next page change.
	 */
	private int oldPosition = 0;
	// 记录当前的position
	private int currentItem = 1000;
	/**
	 * MSG_SET_KV restarts the five-second countdown, and MSG_ROUND_KV moves one page ahead. Moving
	 * a page fires onPageSelected, which sends MSG_SET_KV again, so the two messages keep the
	 * banner rotating.
	 */
	public static final int MSG_SET_KV = 0x0b;
	public static final int MSG_ROUND_KV = 0x0c;
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_SET_KV) {
				mHandler.removeMessages(MSG_ROUND_KV);
				mHandler.sendEmptyMessageDelayed(MSG_ROUND_KV, 5 * 1000);
			} else if (msg.what == MSG_ROUND_KV) {
				currentItem++;
				mHeaderViewPager.setCurrentItem(currentItem);
			}
			return true;
		}
	});

	@Override
	protected View onLoadView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is built only once and reused on later calls. That keeps the listeners,
		// adapters and protocol data across view recreation.
		if (mRootView == null) {
			mRootView = inflater
					.inflate(R.layout.fragment_discovery, container, false);

			// search bar
			mSearchBar = getLayoutInflater().inflate(
					R.layout.layout_search_bar, null, false);
			mSearchBar.findViewById(R.id.search_keyword_et).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							NBSEventTrace.onClickEvent(v);

							startActivity(new Intent(getActivity(),
									NewSearchActivity.class));
						}
					});
			mSearchBar.findViewById(R.id.search_bar_divide_iv).setVisibility(
					View.GONE);

			ImageView qrBtn = (ImageView) mSearchBar
					.findViewById(R.id.search_qrcode_iv);
			qrBtn.setVisibility(View.VISIBLE);
			qrBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);

					startActivity(new Intent(getActivity(),
							CaptureActivity.class));
				}
			});

			// header view
			mHeaderDots = new ArrayList<View>();
			mHeaderView = getLayoutInflater().inflate(
					R.layout.discovery_listview_header, null);
			mHeaderViewPager = (SameViewPager) mHeaderView
					.findViewById(R.id.dis_lv_header_vp);
			mHeaderDotsContainer = (LinearLayout) mHeaderView
					.findViewById(R.id.dis_lv_header_dotContainer);

			// list view
			mSwipeLv = (SwipeRefreshListView) mRootView
					.findViewById(R.id.swipe_lv);
			mSwipeLv.setHasLoadMore(false);
			mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {
					mDiscoveryProtocol.request();
				}
			});
			mDiscoveryLv = mSwipeLv.getRefreshableView();

			// The screen width is cached on the application object. If it is still 0, it is
			// measured from the display. If the measurement throws, the width stays 0 and the
			// banner gets zero height.
			int width = SameApplication.sameApp.getScreenWidth();
			if (width == 0) {
				try {
					DisplayMetrics dm = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
					SameApplication.sameApp.setScreenWidth(dm.widthPixels);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Integer math gives a 5:8 banner. For example, 1080 / 8 = 135, and 135 * 5 = 675
			// pixels high.
			int height = SameApplication.sameApp.getScreenWidth() / 8 * 5;
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height);
			mHeaderView.setLayoutParams(layoutParams);
			LocalUserInfoUtils localUserInfoUtils = LocalUserInfoUtils.getSharedInstance();
			// The search bar is added as a header only when a non-empty user token exists. Because
			// it is added before the banner, it sits above it. This changes the header count used
			// in onItemClick.
			if(localUserInfoUtils.getUserToken() != null && localUserInfoUtils.getUserToken().length() > 0) {
				mDiscoveryLv.addHeaderView(mSearchBar, null, false);
			}
			mDiscoveryLv.addHeaderView(mHeaderView, null, false);

			// kv 翻页时更新指示点并重置自动轮播
			mHeaderViewPager
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageScrollStateChanged(int arg0) {

						}

						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2) {

						}

						@Override
						public void onPageSelected(int position) {
							// A page change, whether from a swipe or the timer, drops pending
							// ticks and schedules a fresh five-second wait. A manual swipe
							// therefore restarts the countdown.
							mHandler.removeMessages(MSG_ROUND_KV);
							mHandler.removeMessages(MSG_SET_KV);
							mHandler.sendEmptyMessage(MSG_SET_KV);
							// get right position
							if (mHeaderItems != null) {
								int newPosition = position % mHeaderItems.size();
								currentItem = position;
								// Both indexes are bounds-checked against the dot list, because
								// initHeader may have rebuilt it with fewer dots than before.
								if (mHeaderDots != null && oldPosition < mHeaderDots.size()) {
									mHeaderDots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
								}
								if (mHeaderDots != null && newPosition < mHeaderDots.size()) {
									mHeaderDots.get(newPosition).setBackgroundResource(R.drawable.dot_focused);
								}
								oldPosition = newPosition;
							}
						}
					});

			mHeaderViewPager
					.setOnSingleTouchListener(new SameViewPager.OnSingleTouchListener() {
						@Override
						public void onSingleTouch() {
							// The banner target is chosen in this order: a non-empty url, then a
							// positive channel_id, then a positive id. The analytics label follows
							// the branch taken, but a non-empty title replaces it.
							if (mHeaderItems != null) {
								int itemIndex = currentItem % mHeaderItems.size();
								DiscoveryKvDto item = mHeaderItems.get(itemIndex);

								String analyticLabel = "unknown";
								if (!TextUtils.isEmpty(item.url)) {
									analyticLabel = "url";

									SameUrlHandler.handleUrl(getActivity(), Uri.parse(item.url),
											false);
								} else if (item.getChannel_id() > 0) {
									analyticLabel = "channel:" + item.getChannel_id();

									Intent intent = new Intent(getActivity(),
											ChannelInfoActivity.class);
									Bundle bundle = new Bundle();
									bundle.putLong("channel_id", item.getChannel_id());
									bundle.putString("channel_name", item.getTitle());
									intent.putExtras(bundle);
									getActivity().startActivity(intent);
									Map<String, String> eventParams = new HashMap<String, String>();
									eventParams.put("key_event_activity", RecommendFragment.class.getName());
									MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", eventParams);
								} else if (item.getId() > 0) {
									analyticLabel = "theme:" + item.getId();

									Intent intent = new Intent(getActivity(),
											ChannelThemeActivity.class);
									Bundle bundle = new Bundle();
									bundle.putLong("theme_id", item.getId());
									intent.putExtras(bundle);
									getActivity().startActivity(intent);
								}

								if (!TextUtils.isEmpty(item.getTitle())) {
									analyticLabel = item.getTitle();
								}
								SameAnalyticHelper.sendEvent(false, "app", "kv-进入", analyticLabel);
								MobclickAgent.onEvent(getActivity(), "event_click_kv");
							}
						}
					});

			// 发现的分类列表
			mDiscoveryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view,
						final int position, long id) {
					// The list position counts the header views, which number 1 or 2 depending on
					// the search bar. For example, with both headers, position 3 gives adapter
					// index 1.
					int headerCount = mDiscoveryLv.getHeaderViewsCount();
					int factPos = position - headerCount;
					ChannelSectionDetailDto item = (ChannelSectionDetailDto) mSectionLvAdapter.getItem(factPos);
					// Only TYPE_NORMAL opens a channel. Other types are only counted by the position
					// event below.
					if (item.getType() == DiscoverySectionListViewAdapter.TYPE_NORMAL) {
						Intent intent = new Intent(getActivity(), ChannelInfoActivity.class);
						intent.putExtra("channel_id", item.getId());
						intent.putExtra("cate", item.getCate());
						getActivity().startActivity(intent);

						String analyticLabel = "channel:" + item.getId();
						if(!TextUtils.isEmpty(item.getName())) {
							analyticLabel = item.getName();
						}
						SameAnalyticHelper.sendEvent(false, "app", "发现-进入", analyticLabel);
					}
					// The position event is recorded only for adapter indexes 1 through 10,
					// whatever the item type.
					if(factPos >= 1 && factPos <=10) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("key_same_recommend_channel_position",
								String.valueOf(factPos));
						MobclickAgent.onEvent(getActivity(), "event_same_recommend_channel_click", params);
					}
				}
			});

			// 设置adapter
			mSectionLvAdapter = new DiscoverySectionListViewAdapter(getActivity(), null);
			mDiscoveryLv.setAdapter(mSectionLvAdapter);

		}
		// The cached root is detached from any previous parent so it can be returned again without
		// already having a parent.
		ViewGroup parent = (ViewGroup) mRootView.getParent();
		if (parent != null) {
			parent.removeView(mRootView);
		}
		return mRootView;
	}

	@Override
	public void onLoadData() {
		// Cached data, if any, is shown right away. A refresh starts only when the data is not
		// fresh enough.
		if (mDiscoveryProtocol.loadCacheIfExists()) {
			updateListView();
		}
		if (!mDiscoveryProtocol.isDataFreshEnough()) {
			mSwipeLv.doRefreshing(100);
		}
	}

	/**
	 * Rebuilds the dots only when the response has kv items. Each banner adds a 15×15 dot followed
	 * by an empty 25×25 TextView used as a spacer. Only the dots are kept for focus changes, and
	 * the first dot starts focused.
	 */
	private void initHeader() {
		mHeaderItems = getKVList();
		if (mHeaderItems != null) {
			mHeaderDotsContainer.removeAllViews();
			mHeaderDots.clear();
			oldPosition = 0;
			try {
				for (int i = 0; i < mHeaderItems.size(); i++) {
					View dot = new View(getActivity());
					TextView text = new TextView(getActivity());
					ViewGroup.LayoutParams params_dot = new ViewGroup.LayoutParams(15, 15);
					ViewGroup.LayoutParams params_text = new ViewGroup.LayoutParams(25, 25);
					dot.setBackgroundResource(R.drawable.dot_normal);
					mHeaderDotsContainer.addView(dot, params_dot);
					mHeaderDotsContainer.addView(text, params_text);
					mHeaderDots.add(dot);
				}
				if(mHeaderDots!=null && mHeaderDots.size()>0) {
					mHeaderDots.get(0).setBackgroundResource(R.drawable.dot_focused);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The first call creates the adapter and jumps to currentItem. Later calls swap in the new
		// items and keep the current pager position.
		if (mHeaderAdapter == null) {
			mHeaderAdapter = new RecommendHeaderAdapter(getActivity(), mHeaderItems);
			mHeaderViewPager.setAdapter(mHeaderAdapter);
			mHeaderViewPager.setCurrentItem(currentItem);
		} else {
			mHeaderAdapter.items = mHeaderItems;
			mHeaderAdapter.notifyDataSetChanged();
		}
	}

	private void fetchLatestChannels () {
		mUpdateChannelProtocol.request();
	}

	/**
	 * Returns the themes of the first "kv" category, or null when there is no data or no such
	 * category.
	 */
	public List<DiscoveryKvDto> getKVList() {
		List<DiscoveryKvDto> kvItems = null;
		if (mDiscoveryProtocol.getData() != null) {
			for (DiscoveryItemDto discoveryItemDto : mDiscoveryProtocol.getData()) {
				if ("kv".equals(discoveryItemDto.getCategory())) {
					kvItems = discoveryItemDto.getThemes();
					break;
				}
			}
		}
		return kvItems;
	}

	/**
	 * Wraps the latest-channels result as a section tagged SECTION_UPDATE_CATEGORY, so it can
	 * share the adapter with the discovery categories.
	 */
	private DiscoveryItemDto changeUpdate2Discovery (UpdateChannelDto updateChannelDto) {
		DiscoveryItemDto discoveryItemDto = new DiscoveryItemDto();
		discoveryItemDto.setCategory(RecommendFragment.SECTION_UPDATE_CATEGORY);
		discoveryItemDto.setChannels(updateChannelDto.getResults());
		discoveryItemDto.setTitle(getString(R.string.update_channel));
		return discoveryItemDto;
	}

	/** 除 kv 外的各分类数据，以及最新更新的频道 */
	public List<DiscoveryItemDto> getSectionList() {
		List<DiscoveryItemDto> sectionItems = new ArrayList<DiscoveryItemDto>();
		if (mDiscoveryProtocol.getData() != null) {
			for (DiscoveryItemDto discoveryItemDto : mDiscoveryProtocol.getData()) {
				if (!"kv".equals(discoveryItemDto.getCategory())) {
					sectionItems.add(discoveryItemDto);
				}
			}
		}
		if(mUpdateChannelProtocol.getData() != null) {
			sectionItems.add(changeUpdate2Discovery(mUpdateChannelProtocol.getData()));
		}
		return sectionItems;
	}

	/**
	 * Skipped while the fragment is detached, because network callbacks can arrive after the
	 * activity is gone and both steps need it.
	 */
	private void updateListView() {
		if (getActivity() != null) {
			initHeader();
			mSectionLvAdapter.setDatas(getSectionList());
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (mHandler != null) {
			// When visible, rotation is scheduled five seconds out. When hidden, both messages are
			// cleared so the banner stops turning off-screen.
			if (isVisibleToUser) {
				mHandler.removeMessages(MSG_ROUND_KV);
				mHandler.sendEmptyMessageDelayed(MSG_ROUND_KV, 5 * 1000);
			} else {
				mHandler.removeMessages(MSG_ROUND_KV);
				mHandler.removeMessages(MSG_SET_KV);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Drops pending ticks so a delayed message cannot move the pager after the fragment is
		// destroyed.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
