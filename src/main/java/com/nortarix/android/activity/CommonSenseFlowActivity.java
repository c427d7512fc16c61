/*
 * Shows one user's senses, either those in a single channel or those of a single cate, inside a
 * CommonSensesFlowFragment. The static starters and handleSameUrl write the intent extras.
 * onParseIntent reads those extras, checks the blacklist, loads channel detail and builds the
 * fragment with its URL template, title and play settings. initActionBar and onCreate then use the
 * mTitle, mChannelId, mChannelDetail and mFragment that onParseIntent set. The fragment calls back
 * onMusicPrepared so the activity can show or hide the action bar music button.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nortarix.android.R;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.music.MusicPlayList;
import com.nortarix.android.service.music.MyMediaUtils;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.WeiboShareUtil;
import com.nortarix.android.widget.channel.SameMusicActionBarButton;
import com.nortarix.android.widget.channel.SensesFlowActionBar;

public class CommonSenseFlowActivity extends BaseActivity implements
		AbsSensesFlowFragment.SensesFlowInteraction {
	/**
	 * Opens the current user's CATE_MUSIC list. No name extra is passed, because onParseIntent gives
	 * CATE_MUSIC for the own user a fixed title.
	 */
	public static void startMyPublisMusic(Context context) {
		Intent intent = new Intent(context, CommonSenseFlowActivity.class);
		intent.putExtra(EXTRA_TYPE, TYPE_USER_SENSES_CATE);
		intent.putExtra(EXTRA_CATE, MyMediaUtils.CATE_MUSIC);
		intent.putExtra(EXTRA_USER_ID, LocalUserInfoUtils.getUserID());
		context.startActivity(intent);
	}

	/**
	 * channelName becomes the fragment title. A cate of 0 makes onParseIntent take the cate from
	 * channel detail, but only if that detail is already cached.
	 */
	public static void startUserSensesInChannel(Context context, long userId,
			long channelId, String channelName, int cate) {
		Intent intent = new Intent(context, CommonSenseFlowActivity.class);
		intent.putExtra(EXTRA_TYPE, TYPE_USER_SENSES_IN_CHANNEL);
		intent.putExtra(EXTRA_CHANNEL_ID, channelId);
		intent.putExtra(EXTRA_USER_ID, userId);
		intent.putExtra(EXTRA_NAME, channelName);
		intent.putExtra(EXTRA_CATE, cate);
		context.startActivity(intent);
	}

	public static void startUserSensesInCate(Context context, long userId,
			int cate, String userName) {
		Intent intent = new Intent(context, CommonSenseFlowActivity.class);
		intent.putExtra(EXTRA_TYPE, TYPE_USER_SENSES_CATE);
		intent.putExtra(EXTRA_CATE, cate);
		intent.putExtra(EXTRA_USER_ID, userId);
		intent.putExtra(EXTRA_NAME, userName);
		context.startActivity(intent);

	}

	/**
	 * These extra keys link the static starters to onParseIntent, which reads them back.
	 */
	private static final String EXTRA_TYPE = "type";

	/**
	 * A missing type reads as 0, and onParseIntent then finishes the activity.
	 */
	private static final int TYPE_USER_SENSES_IN_CHANNEL = 3;
	private static final int TYPE_USER_SENSES_CATE = 4;
	private static final String EXTRA_USER_ID = "userid";
	private static final String EXTRA_CATE = "cate";
	private static final String EXTRA_CHANNEL_ID = "channelid";
	private static final String EXTRA_NAME = "name";
	private static final String TAG = CommonSenseFlowActivity.class
			.getSimpleName();

	private int mType = 0;
	private long mUserId = 0;
	private int mCate;
	private long mChannelId = 0;

	/**
	 * Set at once from the HTTP cache, or later by the request listener in onParseIntent.
	 */
	private ChannelDetailDto mChannelDetail;
	private String mTitle;
	private SensesFlowActionBar mAcitonBar;
	private AbsSensesFlowFragment mFragment;

	/**
	 * Returns true only when an activity was started. If the URL carries both channelId and cate,
	 * both lists are started. A non-numeric channelId or cate is ignored.
	 */
	public static boolean handleSameUrl(final Context context, Uri uri) {
		int type = 0;
		if (SameUrlHandler.isSameSchema(uri)) {
			String host = uri.getAuthority();
			if (host.equalsIgnoreCase("user-senses")) {
				long id = SameUrlHandler.getIdAfterKeyword(uri,
						"user-senses");
				String channelId = SameUrlHandler.parseParameterFromUrl(uri,
						"channelId");
				String cate = SameUrlHandler.parseParameterFromUrl(uri,
						"cate");

				if (!TextUtils.isEmpty(channelId)) {
					long lchannelId = 0;
					try {
						lchannelId = Long.parseLong(channelId);
					} catch (NumberFormatException e) {
						LogUtils.e(TAG, "invalid channelId " + channelId);
					}
					// The id taken from the URL path must also be positive. A null name and a cate
					// of 0 are passed, so the cate can only come from cached channel detail.
					if (id > 0 && lchannelId > 0) {
						type = TYPE_USER_SENSES_IN_CHANNEL;
						startUserSensesInChannel(context, id, lchannelId,
								null, 0);
					}
				}
				if (!TextUtils.isEmpty(cate)) {
					int icate = 0;
					try {
						icate = Integer.parseInt(cate);
					} catch (NumberFormatException e) {
						LogUtils.e(TAG, "invalid cate " + cate);
					}
					if (icate > 0 && id > 0) {
						type = TYPE_USER_SENSES_CATE;
						startUserSensesInCate(context, id, icate, null);
					}
				}
			}
		}
		return type != 0;
	}

	@Override
	protected void onParseIntent() {
		super.onParseIntent();
		if (getIntent() != null) {
			mType = getIntent().getIntExtra(EXTRA_TYPE, 0);
			mUserId = getIntent().getLongExtra(EXTRA_USER_ID, 0);
			mCate = getIntent().getIntExtra(EXTRA_CATE, 0);
			mChannelId = getIntent().getLongExtra(EXTRA_CHANNEL_ID, 0);
		}

		// Type is 0 when the activity is launched without one of the starters above.
		if (mType == 0) {
			LogUtils.e(TAG, "error on type = 0");
			finish();
			return;
		}
		// 检查屏蔽
		boolean isBlackListUser = false;
		// Only a positive user id is checked. A blacklisted user's list gets canPlayMusic false
		// below.
		if (mUserId > 0 && BlackListUtils.isUserInBlackList(this, mUserId)) {
			isBlackListUser = true;
		}
		LogUtils.d(TAG, "isBlackListUser " + mUserId + " = "
				+ isBlackListUser);

		// The channel detail request runs for either type whenever a channel id was passed.
		if (mChannelId > 0) {
			HttpAPI.Protocol<ChannelDetailDto> mChannelDetailProtocal = mHttp
					.createGetDTOProtocol("/channel/%s/detail",
							ChannelDetailDto.class,
							new HttpAPI.Listener<ChannelDetailDto>() {
								@Override
								public void onSuccess(ChannelDetailDto result,
										String message) {
									// Applies the channel cate's shuffle mode and media play
									// support to the action bar and fragment. The blacklist is
									// checked again here instead of reusing the local flag.
									super.onSuccess(result, message);
									mChannelDetail = result;
									if (mChannelDetail != null) {
										mAcitonBar
												.updateChannelDetail(mChannelDetail);
										boolean isPlayList = MyMediaUtils
												.isChannelCateShufflePlay(mChannelDetail
														.getCate());
										mFragment
												.setPlayModeShuffle(isPlayList);
										mFragment
												.setCanPlayMusic(!BlackListUtils.isUserInBlackList(CommonSenseFlowActivity.this, mUserId)
														&& MyMediaUtils
														.isChannelCateSupportMediaPlay(mChannelDetail
																.getCate()));
									}
								}
							});
			// Fills the %s in the path, e.g. channel 34 gives "/channel/34/detail".
			mChannelDetailProtocal.urlArgs = new Object[] { "" + mChannelId };
			// A cache hit makes the detail available for the cate fallback below and for
			// initActionBar. On a miss, the detail only arrives through the listener, so the
			// fallback sees null.
			if (mChannelDetailProtocal.loadCacheIfExists()) {
				mChannelDetail = mChannelDetailProtocal.getData();
			} else {
				mChannelDetailProtocal.request();
			}
		}

		if (mType == TYPE_USER_SENSES_IN_CHANNEL) {
			// Both ids are needed as URL arguments.
			if (mUserId <= 0 || mChannelId <= 0) {
				finish();
				return;
			}
			mTitle = getIntent().getStringExtra(EXTRA_NAME);
			mCate = getIntent().getIntExtra(EXTRA_CATE, 0);
			// A cate of 0, as sent by handleSameUrl, is replaced by the cached channel cate.
			// Without a cache, play support and shuffle are judged for cate 0.
			if (mCate == 0 && mChannelDetail != null) {
				mCate = mChannelDetail.getCate();
			}
			boolean canPlayMusic = false;
			if (!isBlackListUser && MyMediaUtils.isChannelCateSupportMediaPlay(mCate)) {
				canPlayMusic = true;
			}
			// The fragment formats the template with the args, e.g. user 12 and channel 34 give
			// "/user/12/channel/34/senses".
			mFragment = CommonSensesFlowFragment
					.newInstance(
							mTitle,
							"/user/%s/channel/%s/senses",
							new String[] { "" + mUserId, "" + mChannelId },
							SameUrlHandler.getSameUserChannelUriString(mUserId,
									mChannelId), canPlayMusic);
			mFragment
					.setPlayModeShuffle(MyMediaUtils
							.isChannelCateShufflePlay(mCate));
		} else if (mType == TYPE_USER_SENSES_CATE) {
			// For this type the cate must be positive, because it is a URL argument.
			if (mUserId <= 0 || mCate <= 0) {
				finish();
				return;
			}
			boolean canPlayMusic = false;
			if (!isBlackListUser && MyMediaUtils.isChannelCateSupportMediaPlay(mCate)) {
				canPlayMusic = true;
			}
			ChannelSenseDto.Empty emptyDto = null;
			// Only CATE_MUSIC gets a title and an empty view. For other cates mTitle stays null and
			// emptyDto stays null.
			if (mUserId == LocalUserInfoUtils.getUserID()
					&& mCate == MyMediaUtils.CATE_MUSIC) {
				mTitle = getString(R.string.label_my_publish_music);
			} else if (mCate == MyMediaUtils.CATE_MUSIC) {
				String userName = getIntent().getStringExtra(EXTRA_NAME);
				if (userName != null) {
					// The user name is put in front of the label. With no name, the label is used
					// alone.
					mTitle = userName
							+ getString(R.string.label_user_publish_music);
				} else {
					mTitle = getString(R.string.label_user_publish_music);
				}
			}
			if (mCate == MyMediaUtils.CATE_MUSIC) {
				emptyDto = new ChannelSenseDto.Empty();
				emptyDto.imageRes = R.drawable.channel_mark_music;
				emptyDto.text = getString(R.string.label_my_publish_media_empty);
			}
			mFragment = CommonSensesFlowFragment
					.newInstance(
							mTitle,
							"/user/%s/senses/cate/%s",
							new String[] { "" + mUserId, "" + mCate },
							SameUrlHandler.getSameUserSensesUriString(mUserId,
									mCate), canPlayMusic);
			mFragment
					.setPlayModeShuffle(MyMediaUtils
							.isChannelCateShufflePlay(mCate));
			// This is null for cates other than CATE_MUSIC.
			mFragment.setEmptyDto(emptyDto);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This layout provides the fragment_container and bottom_container used below.
		setContentView(R.layout.activity_fragment_only);
		handleChannelViews();
		// mFragment is null when onParseIntent finished early or the type is unknown.
		if (mFragment != null) {
			// commitAllowingStateLoss lets the commit go through even after state was saved; the
			// transaction may then be lost on restore.
			getFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, mFragment, "content")
					.commitAllowingStateLoss();
		}

	}

	@Override
	protected void initActionBar() {
		if (getActionBar() != null) {
			// Built only when the window has an action bar. Otherwise mAcitonBar stays null and
			// onMusicPrepared returns at once.
			mAcitonBar = new SensesFlowActionBar(this, mHttp, mTitle, mChannelId);

			// Cached detail is applied now. Detail that is not cached is applied by the request
			// listener.
			if (mChannelDetail != null) {
				mAcitonBar.updateChannelDetail(mChannelDetail);
			}
		}
	}

	@Override
	public void onMusicPrepared() {
		if (mAcitonBar == null) {
			return;
		}

		SameMusicActionBarButton mMusicBtn = mAcitonBar.getMusicWidget();
		if (!mFragment.canPlayMusic()) {
			mMusicBtn.setVisibility(View.GONE);
			return;
		}
		MusicPlayList list = mFragment.getMediaPlayList();
		if (list != null) {
			mMusicBtn.setVisibility(View.VISIBLE);
			// The button's play type follows the play list's start mode, which comes from the
			// fragment's shuffle flag.
			if (list.getStartMode() == PlaybackService.PLAYBACKSERVICE_MODE_SHUFFLE) {
				mMusicBtn.setPlayType("shuffle");
			} else {
				mMusicBtn.setPlayType("sequence");
			}
			mMusicBtn
					.addPlayAction(new SameMusicActionBarButton.SimpleMusicButtonListener(list, null) {
						@Override
						public String getTitle() {
							// The title is read each time it is requested. An empty list title
							// falls back to the activity's base title.
							MusicPlayList list = mFragment
									.getMediaPlayList();
							String title = list.getTitle();
							if (TextUtils.isEmpty(title)) {
								title = CommonSenseFlowActivity.this.getBaseTitle();
							}
							return title;
						}
					});
		} else {
			mMusicBtn.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results to the Weibo share helper so a share started from this screen can
		// complete.
		WeiboShareUtil.onActivityResult(requestCode, resultCode, data);
	}

	private void handleChannelViews() {
		// Channel lists get a bottom button filling bottom_container, and the default more icon in
		// the custom action bar is hidden.
		if (mChannelId > 0) {
			FrameLayout fl = (FrameLayout) findViewById(R.id.bottom_container);
			fl.setVisibility(View.VISIBLE);
			fl.addView(
					ChannelInfoBottomAbstractFragment.createBottomBtn(this,
							mChannelId), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
			if (getActionBar() != null
					&& getActionBar().getCustomView() != null) {
				getActionBar().getCustomView()
						.findViewById(R.id.more_action_default_iv)
						.setVisibility(View.GONE);
			}
			LogUtils.d(TAG, "handleChannelViews create bottom button = "
					+ mChannelId);
		} else {
			// Lists with no channel hide the bottom area.
			findViewById(R.id.bottom_container).setVisibility(View.GONE);
		}
	}
}
