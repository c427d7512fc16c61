/*
 * Shows a morning-card screen for one song: the intent extras fill the fields, and onCreate builds
 * the cover, date labels and music widget from them, optionally starting playback, then fetches a
 * text for the summary line. The fetched or passed text (mDesc), the creation time and the punch
 * id are shared state that the share dialog reads later. Clicks either post a punch and then open
 * the share dialog, stop playback and close the screen, or open the share dialog directly. Each
 * share button asks ShareApi to convert a link for its channel key and finishes sharing in that
 * callback, using a bitmap captured from the visible views.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.MorningCardCheckInDto;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.bean.PunchCreateResult;
import com.nortarix.android.cache.ShareData;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DrawMorningCardShareBitmap;
import com.nortarix.android.utils.NetworkUtils;
import com.nortarix.android.utils.ShareApi;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.WeixinShareUtil;
import com.nortarix.android.widget.music.MusicWidgetView;

import java.util.Locale;

public class MorningCardPlayMusicActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read from the extra with a default of true, then cleared on a 3G connection, so on 3G the
	 * widget is filled but nothing starts playing.
	 */
	private boolean mIsAutoPlay;
	/**
	 * When true, onCreate opens the share dialog as soon as setup ends.
	 */
	private boolean mIsFromAlarm = false;
	
	private String mTitle;
	private String mAuthor;
	private String mCover;
	private String mAlbumName;
	private String mSrc;
	/**
	 * When empty, initProtocol calls /checkin and fills this from the returned id; otherwise it
	 * fetches /sense/{id}.
	 */
	private String mSenseId;
	/**
	 * Zero when the extra is missing; it becomes the path segment of every share link.
	 */
	private long mPunchId;
	/**
	 * Raw date string that StringUtils.formatDate turns into the year, month, weekday, day and
	 * time labels and into the share time.
	 */
	private String mCreatedAt;
	private String mMusicId;
	/**
	 * Summary and share text; it defaults to mTitle and is replaced by server text when a request
	 * succeeds.
	 */
	private String mDesc;
	
	private NetworkImageView mCoverNiv;
	private TextView mMusicSummaryTv;
	private TextView mMorningCardTv;
	private RelativeLayout musicCoverRl;
	private ImageView mMusicShareIv;
	private MusicWidgetView mMusicWidget;
	private ImageView mRightIv;
	
	private TextView mYearTv;
	private TextView mMonthTv;
	private TextView mWeekdayTv;
	private TextView mDayTv;
	
	/**
	 * A plain intent carries no extras, so onCreate finishes at once for it; real launches go
	 * through prepareIntent plus extras.
	 */
	public static void start(Context context) {
		context.startActivity(new Intent(context, MorningCardPlayMusicActivity.class));
	}
	
	/**
	 * Starts the given intent unchanged; the caller must have put in the extras that onCreate
	 * reads.
	 */
	public static void start(Context context, Intent intent) {
		context.startActivity(intent);
	}
	public static Intent prepareIntent(Context context) {
		return new Intent(context, MorningCardPlayMusicActivity.class);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_morning_card_play_music);
		
		// With no extras there is nothing to show, and the else keeps all setup from running on a
		// null bundle.
		if (getIntent() == null || getIntent().getExtras() == null) {
			finish();
		} else {
			mIsAutoPlay = getIntent().getExtras().getBoolean("is_auto_play", true);
			mIsAutoPlay = mIsAutoPlay && !NetworkUtils.is3G(this);
			mIsFromAlarm = getIntent().getBooleanExtra("is_from_alarm", false);
			mAuthor = getIntent().getExtras().getString("author", "");
			mTitle = getIntent().getExtras().getString("title", "");
			mCover = getIntent().getExtras().getString("cover", "");
			mAlbumName = getIntent().getExtras().getString("album_name", "");
			mSrc = getIntent().getExtras().getString("src", "");
			mSenseId = getIntent().getExtras().getString("sense_id", "");
			mPunchId = getIntent().getExtras().getLong("punch_id", 0);
			mCreatedAt = getIntent().getExtras().getString("created_at", "");
			mMusicId = getIntent().getExtras().getString("music_id", "");
			// The default is mTitle as read one line earlier, so title must be read before desc.
			mDesc = getIntent().getExtras().getString("desc", mTitle);
			
			// initCommonUI has to run first because both request callbacks in initProtocol write
			// to mMusicSummaryTv, which it assigns.
			initCommonUI();
			initProtocol();
			
			// Offline only shows a toast; the UI setup and the requests still run.
			if (!SameApplication.hasNetwork()) {
				Toast.makeText(MorningCardPlayMusicActivity.this, R.string.toast_not_network_avaiable, Toast.LENGTH_LONG).show();
			}
			
			
			if (mIsFromAlarm) {
				showShareDialog();
			}
			
			
		}
	}

	@Override
	protected String getBaseTitle() {
		return getString(R.string.tv_morning_card);
	}

	private void initCommonUI() {
		musicCoverRl = (RelativeLayout) findViewById(R.id.music_cover_rl);
		mCoverNiv = (NetworkImageView) findViewById(R.id.music_cover_niv);
		mCoverNiv.setImageUrl(mCover, VolleyTool.getInstance(this).getmImageLoader());
		
		mMusicSummaryTv = (TextView) findViewById(R.id.music_summary_tv);
		mMusicSummaryTv.setText(mTitle);
		
		mMorningCardTv = (TextView) findViewById(R.id.morning_card_tv);
		// US locale and upper-casing give a label such as "07:05 AM" whatever the device language.
		mMorningCardTv.setText(StringUtils.formatDate(mCreatedAt, "hh:mm a", Locale.US).toUpperCase());
		
		mMusicShareIv = (ImageView) findViewById(R.id.music_share_iv);
		mMusicShareIv.setOnClickListener(this);
		findViewById(R.id.morning_alarm_go_to_punch_tv).setOnClickListener(this);
		findViewById(R.id.morning_alarm_cancel_tv).setOnClickListener(this);
		
		mRightIv = getBaseRightImageView();
		mRightIv.setImageResource(R.drawable.channel_punch_share);
		mRightIv.setVisibility(View.VISIBLE);
		mRightIv.setOnClickListener(this);
		
		mYearTv = (TextView) findViewById(R.id.morning_card_year_tv);
		mYearTv.setText(StringUtils.formatDate(mCreatedAt, "yyyy"));
		
		mMonthTv = (TextView) findViewById(R.id.morning_card_month_tv);
		mMonthTv.setText(StringUtils.formatDate(mCreatedAt, "MMM", Locale.US).toUpperCase());
		
		mWeekdayTv = (TextView) findViewById(R.id.morning_card_weekday_tv);
		mWeekdayTv.setText(StringUtils.formatDate(mCreatedAt, "EEEE", Locale.US));
		
		mDayTv = (TextView) findViewById(R.id.morning_card_day_tv);
		mDayTv.setText(StringUtils.formatDate(mCreatedAt, "dd"));
		
		mMusicWidget = (MusicWidgetView) findViewById(R.id.music_widget);
		PlayItemBean playItem = new PlayItemBean();
		// An empty id leaves playItem.id unset; a non-empty value that is not a decimal long makes
		// Long.valueOf throw NumberFormatException.
		if (!StringUtils.isEmpty(mMusicId))
			playItem.id = Long.valueOf(mMusicId);
		playItem.source_url = mSrc;
		playItem.title = mTitle;
		playItem.artist_name = mAuthor;
		playItem.album_art_url = mCover;
		playItem.album_name = mAlbumName;
		// The same fixed channel id is used in the punch request in onClick.
		playItem.channelId = 1702L;
		playItem.refrence_url = SameUrlHandler.getSameMorningCardSongListUriString();
		mMusicWidget.setPlayItem(playItem);
		
		// stopAndPlayItem goes through the shared playback singleton, so it replaces anything
		// already playing in the app.
		if (mIsAutoPlay) {
			MediaPlaybackCenter.getInstance().stopAndPlayItem(playItem);
		}
	}

	private void initProtocol() {
		// Both routes fall back to mTitle on failure; only the /checkin route also sets mSenseId.
		if (TextUtils.isEmpty(mSenseId)) {
			mHttp.getDTO("/checkin", MorningCardCheckInDto.class, new HttpAPI.Listener<MorningCardCheckInDto>() {
				@Override
				public void onSuccess(MorningCardCheckInDto result, String message) {
					super.onSuccess(result, message);
					// Keeping the text in mDesc makes later shares use the server text instead of
					// the title.
					mDesc = result.getTxt();
					mSenseId = result.getId();
					mMusicSummaryTv.setText(mDesc);
				};
				
				@Override
				public void onFail(int status, String message) {
					super.onFail(status, message);
					mMusicSummaryTv.setText(mTitle);
				}
			});
		} else {
			mHttp.getDTO(String.format("/sense/%s", mSenseId), ChannelSenseDto.class, new HttpAPI.Listener<ChannelSenseDto>() {
				@Override
				public void onSuccess(ChannelSenseDto result, String message) {
					super.onSuccess(result, message);
					mDesc = result.txt;
					mMusicSummaryTv.setText(result.txt);
				};
				
				@Override
				public void onFail(int status, String message) {
					super.onFail(status, message);
					mMusicSummaryTv.setText(mTitle);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.morning_alarm_go_to_punch_tv:
			// Playback stops before the request; the share dialog opens only on success, and a
			// failure is left to the base listener.
			MediaPlaybackCenter.getInstance().stopPlaying();
			// Math.random gives a value in [0, 1), so r is an integer from 0 to 999999999 and the
			// request URL changes on each tap.
			mHttp.postDTOTransparent(String.format("/channel/%s/punch?r=%s", 1702L, (int)(Math.random() * 1000000000)), null, PunchCreateResult.class, new HttpAPI.Listener<PunchCreateResult>() {
				@Override
				public void onSuccess(PunchCreateResult result, String message) {
					super.onSuccess(result, message);
					showShareDialog();
				}
				@Override
				public void onFail(int status, String message) {
					super.onFail(status, message);
				}
			});
			break;
			
		case R.id.morning_alarm_cancel_tv:
			MediaPlaybackCenter.getInstance().stopPlaying();
			finish();
			break;
		
		// Both the share icon and the action-bar id open the same dialog.
		case R.id.music_share_iv:
		case R.id.action_bar_right_iv:
			showShareDialog();
			break;
		}
	}
	
	private void showShareDialog() {
		// Three buttons in this order, with an empty message; each one reads mDesc, mCreatedAt and
		// mPunchId only when clicked, so they carry any server text that arrived in the meantime.
		DialogUtils.showDialog(MorningCardPlayMusicActivity.this, getString(R.string.tv_dialog_title_share), "", new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
			@Override
			public String getTitle() {
				return getString(R.string.tv_weibo);
			}

			@Override
			public void onClick(Dialog dialog) {
				// A 24-hour pattern, for example "07:05:00", is put into the share string resource
				// together with mDesc.
				final String timeStr = StringUtils.formatDate(mCreatedAt, "HH:mm:ss");
				final String shareTxt = getResources().getString(R.string.share_weibo_morning_txt, timeStr, mDesc);
				// The "weibo" key selects the link type; everything after this runs in gotLink
				// once the link is ready.
				ShareApi.convertShareLink("weibo", String.format("https://app.example/share/punch/%s/song", mPunchId), new ShareApi.ShareLinkCallback() {
					
					@Override
					public void gotLink(final String shareLink) {
						
						// The drawing cache is on only long enough to build a bitmap of the whole
						// cover layout, then it is switched off again.
						musicCoverRl.setDrawingCacheEnabled(true);
						Bitmap chartBm =  Bitmap.createBitmap(musicCoverRl.getDrawingCache());
						musicCoverRl.setDrawingCacheEnabled(false);
						
						String headerTxt = getResources().getString(R.string.tv_morning_card);
						
						// Drawing runs asynchronously through execute; the finished bitmap is
						// handed to the edit screen together with the text and the converted link.
						DrawMorningCardShareBitmap drawMorningCardShareBitmap = new DrawMorningCardShareBitmap(MorningCardPlayMusicActivity.this, 
								chartBm, headerTxt, mAuthor, mTitle, mDesc, timeStr, 640, null,
								new DrawMorningCardShareBitmap.CallbackListener() {
									
									@Override
									public void returnResultBitmap(Bitmap bitmap, String bitmapPath) {
										
										EditWeiboShareTxtActivity.startShareWeiboWidthBitmap(getActivity(), shareTxt, shareLink, bitmap);
									}
								});
						drawMorningCardShareBitmap.execute();
					}
				});
			};
		}, new DialogUtils.DialogButton() {
			@Override
			public String getTitle() {
				return getString(R.string.tv_weixin_friend);
			}

			@Override
			public void onClick(Dialog dialog) {
				final String timeStr = StringUtils.formatDate(mCreatedAt, "HH:mm:ss");
				final String shareTxt = getResources().getString(R.string.share_weibo_morning_txt, timeStr, mDesc);
				// Unlike the first button, only the cover image view is captured, and that happens
				// before the link request rather than inside the callback.
				mCoverNiv.setDrawingCacheEnabled(true);
				final Bitmap coverBm = Bitmap.createBitmap(mCoverNiv.getDrawingCache());
				mCoverNiv.setDrawingCacheEnabled(false);
				// Static share state is set before the share call; the two WeChat buttons differ
				// only in shareTo, the title argument and the last flag.
				ShareData.shareTo = ShareData.WEIXIN_FRIEND;
				ShareData.contentType = ShareData.ShareMorningCardToSNS;
				ShareApi.convertShareLink("wxsession", String.format("https://app.example/share/punch/%s/song", mPunchId), new ShareApi.ShareLinkCallback() {
					
					@Override
					public void gotLink(String shareLink) {
						// The empty third argument and the false flag are what set this button
						// apart from the timeline button below.
						WeixinShareUtil.shareToWeixinLink(MorningCardPlayMusicActivity.this, shareLink, "", shareTxt,
								coverBm, false);						
					}
				});
			}
		}, new DialogUtils.DialogButton() {
			@Override
			public String getTitle() {
				return getString(R.string.tv_weixin_quan);
			}
			
			@Override
			public void onClick(Dialog dialog) {
				final String timeStr = StringUtils.formatDate(mCreatedAt, "HH:mm:ss");
				final String shareTxt = getResources().getString(R.string.share_weibo_morning_txt, timeStr, mDesc);
				mCoverNiv.setDrawingCacheEnabled(true);
				final Bitmap coverBm = Bitmap.createBitmap(mCoverNiv.getDrawingCache());
				mCoverNiv.setDrawingCacheEnabled(false);
				// Uses the "wxtimeline" key for the link, and passes shareTxt as both title and
				// text with the flag set to true.
				ShareData.shareTo = ShareData.WEIXIN_QUAN;
				ShareData.contentType = ShareData.ShareMorningCardToSNS;
				ShareApi.convertShareLink("wxtimeline", String.format("https://app.example/share/punch/%s/song", mPunchId), new ShareApi.ShareLinkCallback() {
					
					@Override
					public void gotLink(String shareLink) {
						WeixinShareUtil.shareToWeixinLink(MorningCardPlayMusicActivity.this, shareLink, shareTxt,
								shareTxt, coverBm, true);						
					}
				});
			}
		}});
	}
	
}
