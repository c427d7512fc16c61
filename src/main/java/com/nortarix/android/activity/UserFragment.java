/*
 * Shows a user's profile as one list: a header with avatar, name, identity, join date and counts,
 * then a two-button tab bar, then either that user's senses (time tab) or the channels they write
 * in (channel tab). Three GET protocols feed it: profile, paged senses and written channels. Each
 * callback stops the pull-to-refresh spinner only once all three are idle, then redraws its own
 * part. onCreate registers the avatar receiver and the event bus, onLoadView resolves the user id
 * and builds the views, and onLoadData picks a tab. setCurrentTab fills the URL args, shows any
 * cached data and refreshes stale data. mCurTab and the accumulated sense list
 * mUserChannelInfoList are shared by all of these paths.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ChannelInfoDetailAdapter;
import com.nortarix.android.adapter.UserProfileChannelAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.BlackTotalListDto;
import com.nortarix.android.bean.ChannelItemDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.IdentityDto;
import com.nortarix.android.bean.MyWriteChannelsDto;
import com.nortarix.android.bean.ProfileUserInfoDto;
import com.nortarix.android.bean.UserChannelInfoDto;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.VersionUtils;
import com.nortarix.android.utils.WeiboShareUtil;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;
import com.nortarix.android.widget.showcaseview.ShowcaseView;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshPinnedHeaderListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * When the shown id equals the signed-in user's id, the avatar opens settings, and each profile
 * update also checks the push token, reloads the block list and stores the user locally.
 */
public class UserFragment extends BaseFragment {
	private static final String TAG = "UserFragment";

	/**
	 * 用户头像宽度
	 */
	public static final int AVATAR_IMAGE_WIDTH = 76;
	private SwipeRefreshPinnedHeaderListView mSwipeLv;
	private ListView mUserInfoLv;
	private ChannelInfoDetailAdapter mUserChannelAdapter;
	private UserChannelInfoDto mUserChannelInfoDto;
	private String mUserName;
	private long mUserId;
	private View mHeaderView;
	private TextView mUserNameTv;
	private TextView mUserIndentityTv;
	private TextView mHideTxt;
	private TextView mAddTimeTv;
	private TextView mContentNumTv;
	private TextView mChannelNumTv;
	private ImageView mHideUserResultIv;
	/**
	 * 1 means the text view mHideTxt is shown. It is set from the profile's in_hide_list or
	 * through setHideValue, and read back through getInHideList.
	 */
	private int inHideList;
	private Button mTimeBtnHeader;
	private Button mChannelBtnHeader;
	private Button mTimeBtn;
	private Button mChannelBtn;
	private NetworkImageView mUserAvatarIv;

	/**
	 * Tab keys compared against mCurTab; both sides always go through equals, never ==.
	 */
	public static String TAB_TIME = "time";
	public static String TAB_CHANNEL = "channel";
	private ShowcaseView mShowcaseScv;
	private UserProfileChannelAdapter mProfileChannelAdapter;
	private List<ChannelItemDto> mChannelList;

	/**
	 * Receives the profile DTO after a network success and after a cached load in setCurrentTab;
	 * the network path can pass a null result.
	 */
	public static interface Listener {
		void userInfoUpdated(ProfileUserInfoDto data);
	}
	public Listener mListener;

	/**
	 * The %s is filled from urlArgs, which setCurrentTab sets to mUserId before any load;
	 * updateUserInfo reads the stored data through getData() rather than the result argument.
	 */
	private HttpAPI.Protocol<ProfileUserInfoDto> mUserInfoProtocol = mHttp
			.createGetDTOProtocol("/user/%s/profile", ProfileUserInfoDto.class,
					new HttpAPI.Listener<ProfileUserInfoDto>() {
						@Override
						public void onFail(int status, String message) {
							super.onFail(status, message);
							// A failure still lets the spinner stop, but only if the other two
							// protocols have also finished.
							stopTimePullToRefreshView();
						}

						@Override
						public void onSuccess(ProfileUserInfoDto result,
								String message) {
							super.onSuccess(result, message);
							stopTimePullToRefreshView();
							// Only a response that carries a user is written to the contact cache,
							// so a status-only answer leaves the cached contact untouched.
							if (result != null && result.getUser() != null) {
								UserInfoCacheManager.getInstance()
										.cacheAndUpdateContact(result.getUser());
							}
							if (mListener != null) {
								mListener.userInfoUpdated(result);
							}
							updateUserInfo();
						}
					});
	/**
	 * urlTemplate is switched between this first-page template and a server-given next URL by
	 * onLoadMore, and is reset by startRefreshSenses.
	 */
	private HttpAPI.Protocol<UserChannelInfoDto> mUserChannelInfoProtocol = mHttp
			.createGetDTOProtocol("/user/%s/senses", UserChannelInfoDto.class,
					new HttpAPI.Listener<UserChannelInfoDto>() {
						@Override
						public void onFail(int status, String message) {
							super.onFail(status, message);
							stopTimePullToRefreshView();
						}

						@Override
						public void onSuccess(UserChannelInfoDto result,
								String message) {
							super.onSuccess(result, message);
							stopTimePullToRefreshView();
							// The profile-empty flag is written only for a request whose origin is
							// the first-page template, so a later empty load-more page does not
							// mark the profile empty.
							if (result != null && state != null && "/user/%s/senses".equals(state.originURL)) {
								boolean empty = (result.getResults() == null || result.getResults().size() == 0);
								LocalUserInfoUtils.getSharedInstance().setProfileEmpty(empty);
							}
							updateListView();
						}
					});
	/**
	 * Feeds the channel tab; its results are copied into mChannelList by updateProfileChannel.
	 */
	private HttpAPI.Protocol<MyWriteChannelsDto> mProfileChannelProtocol = mHttp
			.createGetDTOProtocol("/user/%s/channels/write?_2", MyWriteChannelsDto.class,
					new HttpAPI.Listener<MyWriteChannelsDto>() {
						@Override
						public void onFail(int status, String message) {
							super.onFail(status, message);
							stopTimePullToRefreshView();
						}

						@Override
						public void onSuccess(MyWriteChannelsDto result,
								String message) {
							super.onSuccess(result, message);
							stopTimePullToRefreshView();
							updateProfileChannel();
						}
					});

	/**
	 * A refresh starts two requests at once (profile plus senses or channels), so the spinner must
	 * wait for the last one. Example on the time tab: the profile returns first, senses are still
	 * requesting, so the spinner stays; when senses return, all three are idle and it stops.
	 */
	private void stopTimePullToRefreshView() {
		if (!mUserInfoProtocol.isRequesting()
				&& !mUserChannelInfoProtocol.isRequesting()
				&& !mProfileChannelProtocol.isRequesting()) {
			mSwipeLv.setRefreshing(false);
		}
	}

	/**
	 * The own-profile steps run before the status check, so the token, block list and local user
	 * are updated even when the list is then hidden.
	 */
	private void updateUserInfo() {

		if (mUserId == LocalUserInfoUtils.getSharedInstance().getUserId()) {

			/* 修复push token */
			if (mUserInfoProtocol != null
					&& mUserInfoProtocol.getData() != null) {
				UserInfo self = mUserInfoProtocol.getData().getUser();
				if (self != null) {
					String remotePushToken = self.push_token;
					if (TextUtils.isEmpty(remotePushToken)) {
						// 当前push_token为空，从本地获取正确的token重新登录。
						Abstract.repairToken();
					} else if (!remotePushToken.equals(VersionUtils
							.getPushToken())) {
						// 当前token错误，从本地获取正确的token重新登录。
						Abstract.repairToken();
					}
				}
			}
			// The block list is fetched again on every own-profile update; on success the local
			// list is cleared first and then refilled, so it ends up matching the server exactly.
			mHttp.getDTO(String.format("/user/%s/blacklist", mUserId),
					BlackTotalListDto.class,
					new HttpAPI.Listener<BlackTotalListDto>() {
						@Override
						public void onSuccess(BlackTotalListDto result,
								String message) {
							super.onSuccess(result, message);
							BlackListUtils.clearLocalBlackList(getActivity());
							BlackListUtils.addAllBlackUser(getActivity(),
									result.user_ids);
						}
					});
			// Keeps the locally stored signed-in user in step with the latest profile response.
			if (mUserInfoProtocol.getData() != null
					&& mUserInfoProtocol.getData().getUser() != null) {
				LocalUserInfoUtils.getSharedInstance().setUser(
						mUserInfoProtocol.getData().getUser());
			}
		}

		// "is_block" shows the hidden-result image and hides the list, "is_hide" only hides the
		// list, and any other status, including no data, falls through to filling the header.
		if (mUserInfoProtocol.getData() != null
				&& "is_block".equals(mUserInfoProtocol
						.getData().getStatus())) {
			if (mHideUserResultIv != null) {
				mHideUserResultIv.setVisibility(View.VISIBLE);
			}
			if (mUserInfoLv != null) {
				mUserInfoLv.setVisibility(View.GONE);
			}
		} else if (mUserInfoProtocol.getData() != null
				&& "is_hide".equals(mUserInfoProtocol
						.getData().getStatus())) {
			if (mUserInfoLv != null) {
				mUserInfoLv.setVisibility(View.GONE);
			}
		} else {
			updateUserInfoView();
		}
	}

	/**
	 * A new list is built on every call, so the adapter never holds the protocol's own list. No
	 * data gives an empty list, which clears the tab.
	 */
	private void updateProfileChannel() {
		if (mProfileChannelProtocol.getData() == null) {
			mChannelList = new ArrayList<ChannelItemDto>();
		} else {
			mChannelList = new ArrayList<ChannelItemDto>(
					mProfileChannelProtocol.getData().writed_channels);
		}

		// The adapter is fed only while the channel tab is current. Otherwise mChannelList is
		// kept, and setCurrentTab hands it to a newly created adapter.
		if (mCurTab.equals(TAB_CHANNEL) && mChannelList != null) {
			mProfileChannelAdapter.setChannelList(mChannelList);
		}

		// Written channels arrive in one response, so paging is switched off here whatever the
		// tab.
		mSwipeLv.setHasLoadMore(false);
	}


	/**
	 * Two tab bars are built: one inside the list headers that scrolls away, and fragmentTabBar,
	 * which the list pins on top once the headers are off screen. Both sets of buttons recolor
	 * themselves and call setCurrentTab.
	 */
	@Override
	public View onLoadView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A missing argument, or an id of 0 or below, means the signed-in user's own profile.
		if (getArguments() == null || getArguments().getLong("user_id") <= 0) {
			mUserId = LocalUserInfoUtils.getSharedInstance().getUserId();
		} else {
			try {
				mUserId = getArguments().getLong("user_id");
			} catch (Exception e) {
			}
		}

		View fragmentView = inflater.inflate(R.layout.fragment_user, container,
				false);
		mHideUserResultIv = (ImageView) fragmentView
				.findViewById(R.id.hide_user_result);
		// Inflated without a parent because they are added as list headers below.
		mHeaderView = inflater.inflate(R.layout.user_info_header, null);
		View userNavView = inflater.inflate(R.layout.user_nav_tab_bar_profile,
				null);

		mHideTxt = (TextView) mHeaderView.findViewById(R.id.hide_txt);
		mTimeBtnHeader = (Button) userNavView.findViewById(R.id.button_time);
		mChannelBtnHeader = (Button) userNavView
				.findViewById(R.id.button_channel);
		// The header bar starts with the time tab highlighted, matching the default tab chosen in
		// onLoadData.
		mTimeBtnHeader.setTextColor(getResources().getColor(
				R.color.text_blue));
		mChannelBtnHeader.setTextColor(getResources().getColor(
				R.color.dark_gray));
		mTimeBtnHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				mTimeBtnHeader.setTextColor(getActivity().getResources()
						.getColor(R.color.text_blue));
				mChannelBtnHeader.setTextColor(getActivity().getResources()
						.getColor(R.color.dark_gray));
				setCurrentTab(TAB_TIME);
			}
		});

		mChannelBtnHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				mChannelBtnHeader.setTextColor(getActivity().getResources()
						.getColor(R.color.text_blue));
				mTimeBtnHeader.setTextColor(getActivity().getResources()
						.getColor(R.color.dark_gray));
				setCurrentTab(TAB_CHANNEL);

			}
		});


		mUserAvatarIv = (NetworkImageView) mHeaderView
				.findViewById(R.id.user_photo);
		mUserAvatarIv.setDefaultImageResId(R.drawable.placeholder_avatar_big);
		// On the own profile, opens settings with the loaded username, or "" before the profile
		// arrives. On any other profile, opens chat with mUserName, which stays null until
		// updateNameAndAvatar has run.
		mUserAvatarIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				if (mUserId == LocalUserInfoUtils.getSharedInstance()
						.getUserId()) {
					Intent intent = new Intent(getActivity(),
							SettingsActivity.class);
					if (mUserInfoProtocol.getData() != null
							&& mUserInfoProtocol.getData().getUser() != null) {
						intent.putExtra("user_name", mUserInfoProtocol
								.getData().getUser().getUsername());
					} else {
						intent.putExtra("user_name", "");
					}
					getActivity().startActivity(intent);
				} else {
					ChatMsgActivity.start(getActivity(), mUserId, false,
							mUserName, null);
				}
			}
		});
		mUserNameTv = (TextView) mHeaderView.findViewById(R.id.user_name_tv);
		mUserIndentityTv = (TextView) mHeaderView
				.findViewById(R.id.user_identity_tv);
		mAddTimeTv = (TextView) mHeaderView
				.findViewById(R.id.add_time);
		mContentNumTv = (TextView) mHeaderView.findViewById(R.id.content_num);
		mChannelNumTv = (TextView) mHeaderView.findViewById(R.id.channel_num);

		mSwipeLv = (SwipeRefreshPinnedHeaderListView) fragmentView
				.findViewById(R.id.swipe_lv);
		mUserInfoLv = mSwipeLv.getRefreshableView();

		// The header is added first and the nav bar second, so list positions 0 and 1 are always
		// headers. The pinned-header check and the channel item click both rely on that offset of
		// 2.
		mUserInfoLv.addHeaderView(mHeaderView);
		mUserInfoLv.addHeaderView(userNavView);

		View fragmentTabBar = fragmentView
				.findViewById(R.id.user_nav_bar);

		mTimeBtn = (Button) fragmentTabBar.findViewById(R.id.button_time);
		mTimeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				mTimeBtn.setTextColor(getActivity().getResources().getColor(
						R.color.text_blue));
				mChannelBtn.setTextColor(getActivity().getResources().getColor(
						R.color.dark_gray));

				setCurrentTab(TAB_TIME);
			}
		});

		// Returning false lets the touch fall through, so the click listener above still fires.
		mTimeBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				NBSEventTrace.onTouchEvent(v, event);
				return false;
			}
		});

		mChannelBtn = (Button) fragmentTabBar.findViewById(R.id.button_channel);
		mChannelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				mChannelBtn.setTextColor(getActivity().getResources().getColor(
						R.color.text_blue));
				mTimeBtn.setTextColor(getActivity().getResources().getColor(
						R.color.dark_gray));

				setCurrentTab(TAB_CHANNEL);
			}
		});

		// The fixed tab bar is handed to the list as its pinned header only when the list supports
		// pinning.
		if (mUserInfoLv instanceof SwipeRefreshPinnedHeaderListView.PinnedHeaderListView) {
			((SwipeRefreshPinnedHeaderListView.PinnedHeaderListView) mUserInfoLv)
					.setPinnedHeader(fragmentTabBar);
		}

		// mSenseListOwner gives the adapter a way back to this fragment for item removal and
		// activity access.
		mUserChannelAdapter = new ChannelInfoDetailAdapter(mSenseListOwner, null, null, mHttp);

		mSwipeLv.setPinnedHeaderListViewAdapter(new SwipeRefreshPinnedHeaderListView.PinnedHeaderAdapter() {
			@Override
			public int getPinnedHeaderState(int position) {
				if (mUserChannelAdapter != null
						&& mUserChannelAdapter.getItems() != null
						&& mUserChannelAdapter.getItems().size() != 0) {
					if (position > 1) {
						return PINNED_HEADER_VISIBLE;
					}
				}
				return PINNED_HEADER_GONE;
			}

			@Override
			public void configurePinnedHeader(View header, int position,
					int alpaha) {
				mTimeBtn = (Button) header.findViewById(R.id.button_time);
				mChannelBtn = (Button) header.findViewById(R.id.button_channel);

				if (mTimeBtn == null || mChannelBtn == null) {
					return;
				}
				if (TAB_TIME.equals(getCurrentTab())) {
					mTimeBtn.setTextColor(getResources().getColor(
							R.color.text_blue));
					mChannelBtn.setTextColor(getResources().getColor(
							R.color.dark_gray));
				} else {
					mTimeBtn.setTextColor(getResources().getColor(
							R.color.dark_gray));
					mChannelBtn.setTextColor(getResources().getColor(
							R.color.text_blue));
				}
			}
		});

		mSwipeLv.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Each scroll passes the first visible position to the list so it can show or hide
				// the pinned bar through getPinnedHeaderState.
				if (view == null) {
					return;
				}
				if (view instanceof SwipeRefreshPinnedHeaderListView.PinnedHeaderListView) {
					((SwipeRefreshPinnedHeaderListView.PinnedHeaderListView) view)
							.controlPinnedHeader(firstVisibleItem);
				}
			}
		});

		mSwipeLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (TAB_TIME.equals(mCurTab)) {
					startRefreshSenses();
				} else if (TAB_CHANNEL.equals(mCurTab)) {
					mProfileChannelProtocol.request();
				}
				mUserInfoProtocol.request();

			}
		});

		// The senses adapter is set first, since the time tab is the default; setCurrentTab swaps
		// adapters later.
		mSwipeLv.setHasLoadMore(true);
		mUserInfoLv.setAdapter(mUserChannelAdapter);
		mSwipeLv.setOnLoadMoreListener(new SwipeRefreshBase.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				LogUtils.d(TAG, "onLoadMore");

				String nextUrl = "";
				if (mUserChannelInfoDto != null) {
					nextUrl = mUserChannelInfoDto.getNext();

					if (StringUtils.isNotEmpty(nextUrl)) {
						mUserChannelInfoProtocol.urlTemplate = mUserChannelInfoDto
								.getNext();
						mUserChannelInfoProtocol.request();
					}
				}
			}
		});

		return fragmentView;
	}

	@Override
	public void onLoadData() {
		if (TAB_CHANNEL.equals(mCurTab)) {
			setCurrentTab(TAB_CHANNEL);
		} else {
			mUserChannelInfoProtocol.urlArgs = new Object[]{mUserId};
			if (mUserChannelInfoProtocol.loadCacheIfExists()) {
				mUserChannelInfoList = new ArrayList<ChannelSenseDto>(); // 有缓存，初始化为新List
				updateListView();
			}
			setCurrentTab(TAB_TIME);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LocalUserInfoUtils.getUserInfo() != null
				&& mUserId == LocalUserInfoUtils.getUserInfo().getUserId()) {
			updateNameAndAvatar(LocalUserInfoUtils.getUserInfo()
					.getUserName(), LocalUserInfoUtils.getUserInfo()
					.getUserAvatar());
		}
	}

	/**
	 * Redraws rows only when the event says it applies to this adapter.
	 */
	public void onEventMainThread(CommonSenseViewCreator.SenseListShouldRefreshEvent e) {
		if (mUserChannelAdapter != null) {
			if(e.shouldRefresh(mUserChannelAdapter)) {
				mUserChannelAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Every sense row whose author id is positive and equals blood_user_id gets a new meta stamped
	 * with the current time in seconds. For example, 12345678 ms gives 12345.
	 */
	public void onEventMainThread(@NonNull CommonSenseViewCreator.FirstbloodEvent e) {
		if (mUserChannelAdapter != null && mUserChannelAdapter.getCount() > 0) {
			for (ChannelSenseDto cs : mUserChannelAdapter.getItems()) {
				if (cs.user != null && cs.user.getUserId() > 0 && cs.user.getUserId() == e.blood_user_id) {
					cs.user.meta = new UserInfo.UserMetaDto(System.currentTimeMillis() / 1000);
				}
			}
			mUserChannelAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The list is replaced because updateListView appends. Without the reset, a pull to refresh
	 * would repeat the first page under the old rows.
	 */
	void startRefreshSenses() {
		mUserChannelInfoDto = new UserChannelInfoDto();
		mUserChannelInfoList = new ArrayList<ChannelSenseDto>();
		mUserChannelInfoProtocol.urlTemplate = "/user/%s/senses";
		mUserChannelInfoProtocol.request();
		mSwipeLv.setHasLoadMore(true);
	}

	/**
	 * Holds every sense page loaded so far. The adapter receives this same list through setItems,
	 * so removals made in removeItem change what it shows.
	 */
	private List<ChannelSenseDto> mUserChannelInfoList = new ArrayList<ChannelSenseDto>();


	/**
	 * Appends the latest page and decides paging from its next URL. For example, a page with a
	 * non-empty next keeps load-more on, and a page with an empty or missing next turns it off. If
	 * the protocol has no data, nothing changes.
	 */
	private void updateListView() {
		if (mUserChannelInfoProtocol.getData() != null) {
			mUserChannelInfoDto = mUserChannelInfoProtocol
					.getData();
			if (mUserChannelInfoDto != null
					&& mUserChannelInfoDto.getResults() != null) {
				mUserChannelInfoList.addAll(mUserChannelInfoDto
						.getResults());
				mUserChannelAdapter.setItems(mUserChannelInfoList);
			}
			String next = null;
			if (mUserChannelInfoDto != null) {
				next = mUserChannelInfoDto.getNext();
			}
			if (TextUtils.isEmpty(next)) {
				mSwipeLv.setHasLoadMore(false);
			} else {
				mSwipeLv.setHasLoadMore(true);
			}
		}
	}

	/**
	 * Lets the sense rows reach this fragment's adapter and activity, build a reference path from
	 * mUserId and remove a sense.
	 */
	private CommonSenseViewCreator.SenseListOwner mSenseListOwner = new CommonSenseViewCreator.SenseListOwner() {
		public CommonSenseViewCreator.SenseListAdapter getAdaptar() {
			return mUserChannelAdapter;
		}
		public void removeItem(String senseId) {
			// Both the protocol cache and the stored GET response for the first page are cleared,
			// so the next load fetches from the server. The loop then removes matching ids from
			// the end backward, so a removal does not skip the next entry; the adapter is not
			// notified here.
			mUserChannelInfoProtocol.clearCache();
			HttpAPI.clearGetCache(String.format("/user/%s/senses", mUserId));
			if (mUserChannelInfoList == null) {
				return;
			}
			for (int i = mUserChannelInfoList.size() - 1; i >= 0; --i) {
				if (senseId.equals(mUserChannelInfoList.get(i).id)) {
					mUserChannelInfoList.remove(i);
				}
			}

		}

		public Activity getActivity() {
			return UserFragment.this.getActivity();
		}

		@Override
		public String getRefencePath() {
			return SameUrlHandler.getSameUserUriString(mUserId);
		}
	};

	/**
	 * Recolors the header tab buttons for the current tab and then fills the header from the
	 * stored profile; nothing beyond the recoloring happens before the profile has loaded.
	 */
	private void updateUserInfoView() {
		if (TAB_TIME.equals(getCurrentTab())) {
			mTimeBtnHeader.setTextColor(getResources().getColor(R.color.text_blue));
			mChannelBtnHeader.setTextColor(getResources().getColor(R.color.dark_gray));
		} else {
			mTimeBtnHeader.setTextColor(getResources().getColor(R.color.dark_gray));
			mChannelBtnHeader.setTextColor(getResources().getColor(R.color.text_blue));
		}

		if (mUserInfoProtocol.getData() != null) {
			UserInfo userInfo = mUserInfoProtocol.getData().getUser();
			if (userInfo != null) {
				// A value of 1 only shows the hide text here; hiding it again is left to
				// setHideValue.
				inHideList = userInfo.in_hide_list;
				if (inHideList == 1) {
					mHideTxt.setVisibility(View.VISIBLE);
				}
				// getString needs the fragment to be attached, so the join date is skipped when it
				// is not. A join_at of 0 shows an empty date, and any other value is formatted as
				// yyyy-MM-dd.
				if (isAdded()) {
					if (userInfo.join_at == 0) {
						mAddTimeTv.setText("");
					} else {
						mAddTimeTv.setText(getString(R.string.tv_add_time,
								StringUtils.formatDate(userInfo.join_at + "", "yyyy-MM-dd")));
					}
				}
				updateNameAndAvatar(userInfo.getUsername(),
						userInfo.getAvatar());

				// Only the first verified identity is shown; no meta, or an empty identity list,
				// hides the field.
				String identity = "";
				if (userInfo.meta != null) {
					ArrayList<IdentityDto> verified_identities = userInfo.meta.verified_identities;
					if (verified_identities != null
							&& verified_identities.size() > 0) {
						identity = verified_identities.get(0).title;
					}
				}
				if (StringUtils.isNotEmpty(identity)) {
					mUserIndentityTv.setText(identity);
					mUserIndentityTv.setVisibility(View.VISIBLE);
				} else {
					mUserIndentityTv.setVisibility(View.GONE);
				}

				// The icon beside the avatar matches the click action set in onLoadView: chat for
				// other users, settings for one's own profile.
				if (mUserId != LocalUserInfoUtils.getSharedInstance().getUserId()) {
					mHeaderView.findViewById(R.id.chat_with_user_iv)
							.setBackgroundResource(R.drawable.profile_photo_message);
				} else {
					mHeaderView.findViewById(R.id.chat_with_user_iv)
							.setBackgroundResource(R.drawable.profile_headphoto_set);
				}


				mContentNumTv.setText("" + userInfo.senses); // 整形转成字符展示

				if (userInfo.channels == null) { // 服务器返回没有 channels 字段时, 显示为 0
					mChannelNumTv.setText("0");
				} else {
					mChannelNumTv.setText("" + userInfo.channels);
				}
			}
		}
	}

	/**
	 * An empty avatar leaves the current image, which is the big placeholder until a URL has
	 * loaded. Otherwise the URL is formatted to AVATAR_IMAGE_WIDTH dp square before loading.
	 */
	private void updateNameAndAvatar(String userName, String avatar) {
		mUserName = userName;
		mUserNameTv.setText(mUserName);
		if (!TextUtils.isEmpty(avatar)) {
			avatar = ImageUtils.formateImageUrl(avatar,
					DisplayUtils.dip2px(getActivity(), AVATAR_IMAGE_WIDTH),
					DisplayUtils.dip2px(getActivity(), AVATAR_IMAGE_WIDTH));
			mUserAvatarIv.setImageUrl(avatar, VolleyTool.getInstance(getActivity()).getmImageLoader());
		}
	}


	/**
	 * Redraws the sense rows whenever the fragment becomes visible, if the adapter exists.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && mUserChannelAdapter != null) {
			mUserChannelAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		de.greenrobot.event.EventBus.getDefault().unregister(this);

		VolleyTool.getInstance(getActivity()).getBitmapCache().clear();
		if (mUserChannelAdapter != null) {
			mUserChannelAdapter.release();
		}

		unregisterReceiver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initReceiver();
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		WeiboShareUtil.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Switching tabs swaps the list adapter and item click handling, shows cached data at once and
	 * starts a refresh when the data is stale. The channel adapter is created once and reused on
	 * later switches.
	 */
	public void setCurrentTab(String tab) {
		mCurTab = tab;
		if (TAB_CHANNEL.equals(mCurTab)) {
			mSwipeLv.setHasLoadMore(false);
			if (mProfileChannelAdapter == null) {
				mProfileChannelAdapter = new UserProfileChannelAdapter(getActivity(), this,
						mChannelList);
			}
			mUserInfoLv.setAdapter(mProfileChannelAdapter);
			updateUserInfoView();
			mUserInfoLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Adjusts for the two headers. For example, a tap at position 2 is adapter
					// index 0, and a tap at position 1 is the nav bar and is ignored.
					if (position < 2) {
						return;
					}
					position -= 2; // 由于两个 header 占掉 2 个
					if (position < 0 || position >= mProfileChannelAdapter.getCount()) {
						return;
					}
					ChannelItemDto item = (ChannelItemDto) mProfileChannelAdapter.getItem(position);
					if (item == null) {
						return;
					}
					CommonSenseFlowActivity.startUserSensesInChannel(getActivity(), mUserId,
							item.getChannel().getId(), item.getChannel().getName(), Integer.parseInt(item.getChannel().getCate()));

					// Records a channel-view analytics event tagged with this class name.
					HashMap<String,String> data = new HashMap<String, String>();
					data.put("key_event_activity", UserFragment.class.getName());
					MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", data);
				}
			});

			// urlArgs must be set before loadCacheIfExists so the cache key includes this user's
			// id.
			mProfileChannelProtocol.urlArgs = new Object[]{mUserId};
			if (mProfileChannelProtocol.loadCacheIfExists()) {
				updateProfileChannel();
			}
			mUserInfoLv.setSelectionFromTop(0, 0);
			boolean needRefresh = !mProfileChannelProtocol.isDataFreshEnough();
			if (needRefresh) {
				mSwipeLv.doRefreshing(100);
			}
		} else if (TAB_TIME.equals(mCurTab)) {
			// Reuses the sense pages already collected, so switching back to the time tab does not
			// refetch, and clears the channel item click handler.
			mSwipeLv.setHasLoadMore(true);
			mUserChannelAdapter.setItems(mUserChannelInfoList);
			mUserInfoLv.setAdapter(mUserChannelAdapter);
			mUserInfoLv.setOnItemClickListener(null);
			mUserInfoProtocol.urlArgs = new Object[]{mUserId};
			if (mUserInfoProtocol.loadCacheIfExists()) {
				if (mListener != null) {
					mListener.userInfoUpdated(mUserInfoProtocol.getData());
				}
				updateUserInfo();
			}
			mUserChannelInfoProtocol.urlArgs = new Object[]{mUserId};
			mUserInfoLv.setSelectionFromTop(0, 0);
			// Refreshes if either the profile or the senses data is stale; the senses args are set
			// just above so the refresh requests this user's senses.
			boolean needRefresh = !mUserInfoProtocol.isDataFreshEnough() || !mUserChannelInfoProtocol.isDataFreshEnough();
			if (needRefresh) {
				mSwipeLv.doRefreshing(10);
			}
		}
	}

	public String getCurrentTab() {
		return mCurTab;
	}

	/**
	 * Stays null until the first setCurrentTab; onLoadData treats null as the time tab.
	 */
	private String mCurTab = null;

	public int getInHideList() {
		return inHideList;
	}

	/**
	 * 1 shows the hide text and 0 hides it; any other value updates the field but leaves the view
	 * as it is.
	 */
	public void setHideValue(int inHideList) {
		this.inHideList = inHideList;
		if (inHideList == 1) {
			mHideTxt.setVisibility(View.VISIBLE);
		} else if (inHideList == 0){
			mHideTxt.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing before onLoadView has created the adapter.
	 */
	public void postSendViewId() {
		if (mUserChannelAdapter != null) {
			mUserChannelAdapter.postSendViewId();
		}
	}

	/**
	 * Returns null until the profile has loaded from cache or network.
	 */
	public UserInfo getUserInfo() {
		if (mUserInfoProtocol == null || mUserInfoProtocol.getData() == null) {
			return null;
		}
		return mUserInfoProtocol.getData().getUser();
	}

	/**
	 * The showcase view is looked up in the host activity on the first call and reused after that.
	 * It is shown at (x, y) and hides itself on a touch outside.
	 */
	public void showCaseView(float x, float y) {
		if (mShowcaseScv == null) {
			mShowcaseScv = (ShowcaseView) getActivity().findViewById(R.id.showcase_scv);
		}
		mShowcaseScv.setVisibility(View.VISIBLE);
		mShowcaseScv.setShowcasePosition(x, y);
		mShowcaseScv.setShouldHideIfOutside(true);
		mShowcaseScv.show();
	}

	/**
	 * After an avatar-set broadcast, the own profile shows the bitmap held in
	 * Abstract.UPDATED_AVATRA_BITMAP straight away instead of reloading the URL; other profiles
	 * ignore it.
	 */
	protected BroadcastReceiver mUserAvatarChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("com.nortarix.android.ACTION_SET_AVATAR_SUCCESS")) {
				if (Abstract.UPDATED_AVATRA_BITMAP != null
						&& mUserId == LocalUserInfoUtils.getSharedInstance()
								.getUserId()) {
					mUserAvatarIv
							.setImageBitmap(Abstract.UPDATED_AVATRA_BITMAP);
				}
			}
		}
	};

	/**
	 * Registered in onCreate and removed in onDestroy through unregisterReceiver.
	 */
	private void initReceiver() {

		// 广播过滤器
		IntentFilter filter = new IntentFilter();
		// 设置意图过滤器的Action
		filter.addAction("com.nortarix.android.ACTION_SET_AVATAR_SUCCESS");
		// 注册广播
		getActivity().registerReceiver(mUserAvatarChangeReceiver, filter);
	}

	/**
	 * Errors from unregistering are caught and printed, so teardown continues.
	 */
	private void unregisterReceiver() {
		if (mUserAvatarChangeReceiver != null) {
			try {
				getActivity().unregisterReceiver(mUserAvatarChangeReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
