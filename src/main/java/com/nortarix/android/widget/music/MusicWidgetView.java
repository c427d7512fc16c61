/*
 * A mini player bar that shows a track's title, artist, play/pause state and progress, and opens
 * the full player when tapped. It works in one of two modes: bound to a specific item through
 * setPlayItem, or following whatever plays under a reference path, where "global" follows all
 * playback. isConnected decides whether the bar reflects current playback, and the update methods
 * check it before showing playback state. The view listens on the event bus between attach and
 * detach, and track, state and position events feed the same update methods.
 */
package com.nortarix.android.widget.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.MusicPlayerActivity;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.utils.LogUtils;

import de.greenrobot.event.EventBus;

/**
 * 迷你音乐播放条
 */
public class MusicWidgetView extends LinearLayout {

	private static final String TAG = MusicWidgetView.class.getSimpleName();

	private TextView mTvTitle, mTvSubTitle;
	private ImageView mIvSounding;
	private ProgressBar mProgressMusic;

	public static final String REFERENCE_PATH_GLOBAL = "global";
	private String mRefrencePath;
	public boolean isNeedAutoDismiss = true;
	private Context mContext;

	private PlayItemBean mPlayItem;

	public MusicWidgetView(Context context) {
		super(context);
		mContext = context;
		initView(null);
	}

	public MusicWidgetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(attrs);
	}

	public MusicWidgetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView(attrs);
	}
	
	private void initView(AttributeSet attrs) {
		View convertView = LayoutInflater.from(mContext).inflate(
				R.layout.player_music_mini, this, true);

		mTvTitle = (TextView) convertView.findViewById(R.id.tv_mw_title);
		mTvSubTitle = (TextView) convertView.findViewById(R.id.tv_mw_subtitle);
		mIvSounding = (ImageView) convertView.findViewById(R.id.iv_mw_sound);
		mProgressMusic = (ProgressBar) convertView.findViewById(R.id.progress_media_widget);

		TypedArray ta = getContext().obtainStyledAttributes(
				attrs, R.styleable.MusicWidgetView);
		// The bottom attribute defaults to true, and when set it pins the progress bar to the
		// bottom of its parent. The cast means the bar's layout params must be RelativeLayout
		// params.
		boolean isBottom = ta.getBoolean(R.styleable.MusicWidgetView_bottom, true);
		ta.recycle();
		if (isBottom) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mProgressMusic.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				MusicPlayerActivity.start(mContext);
			}
		});
		
		// Registration happens on attach and is undone on detach.
	}
	
	/**
	 * 设置自定义显示Item
	 */
	public void setPlayItem(PlayItemBean item) {
		// The item is stored before setRefrencePath runs, so isConnected already compares against
		// it. The title and artist are then filled from the item itself, whether or not it is
		// playing.
		mPlayItem = item;
		LogUtils.i(TAG, "播放器绑定到 " + item.title);
		setRefrencePath(mPlayItem.refrence_url);
		
		updateMusicInfoViews(mPlayItem);
	}
	
	/**
	 * 使用场景地址展示音乐播放插件
	 */
	public void setRefrencePath(String reference) {
		// Refreshes all three parts. The track-info step does anything only when no item is bound.
		mRefrencePath = reference;
		updatePlayStateView();
		updateMusicInfoByCurrentItem();
		updateSeekProgressBarView();
	}

	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * 设置是否自动消失
	 */
	public void setAutoDismiss(boolean dismiss) {
		this.isNeedAutoDismiss = dismiss;
	}

	/**
	 * 播放器播放的音乐改变了
	 */
	public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
		//没有绑定数据，则跟随全局现实播放信息
		if(mPlayItem==null && isConnected()){
			updateMusicInfoByCurrentItem();
		}
	}

	/**
	 * 播放器播放状态改变 播放/暂停
	 */
	public void onEventMainThread(PlaybackService.PlayStateChangedEvent event) {
		// This block only logs; the icon refresh below runs whether or not an item is bound.
		if (mPlayItem != null) {
			LogUtils.i(TAG,
					"现在播放是否就在播放 " + mPlayItem.title + " : "
							+ MediaPlaybackCenter.getInstance().isPlayingItem(mPlayItem));
		}

		updatePlayStateView();
	}

	public void onEventMainThread(PlaybackService.PlayPositionChangedEvent event) {
		updateSeekProgressBarView();
	}
	
	
	
	// ------------------------------------------------
	// 界面更新方法
	// --------------------------------------------------

	private void updateMusicInfoByCurrentItem() {
		// 不是自定义的Item是跟随播放的场景
		if (mPlayItem == null) {
			LogUtils.i(TAG, "will updateMusicInfoByCurrentItem");
			if (isConnected()
					&& MediaPlaybackCenter.getInstance().nowPlayingItem() != null) {
				PlayItemBean item = MediaPlaybackCenter.getInstance().nowPlayingItem();
				updateMusicInfoViews(item);
			}
		}
	}
	
	private void updateMusicInfoViews(PlayItemBean item){
		mTvTitle.setText(item.title);
		mTvSubTitle.setText(item.artist_name);
		// Progress restarts at zero. The maximum is the service's duration when that is positive,
		// and otherwise 100 until updateSeekProgressBarView sets the duration.
		mProgressMusic.setProgress(0);

		// 设置进度条的长度
		if (MediaPlaybackCenter.getInstance().getService() != null
				&& MediaPlaybackCenter.getInstance().getService().getDuration() > 0) {
			mProgressMusic.setMax((int) MediaPlaybackCenter.getInstance().getService().getDuration());
		}else{
			mProgressMusic.setMax(100);
		}

	}

	private boolean isConnected() {
		boolean connected = false;
		// A bound item connects only when it equals the now-playing item. Without a bound item,
		// the path "global" always connects, and any other path connects while the center reports
		// playing under it.
		if (mPlayItem != null) {
			connected = mPlayItem.equals(MediaPlaybackCenter.getInstance()
					.nowPlayingItem());
		} else if (REFERENCE_PATH_GLOBAL.equals(mRefrencePath)
				|| MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(
						mRefrencePath)) {
			connected = true;
		}
		return connected;
	}

	private void updatePlayStateView() {
		// When the bar is disconnected, the icon is left as it was.
		if (isConnected()) {
			if (MediaPlaybackCenter.getInstance().getService() != null && MediaPlaybackCenter.getInstance().getService().isPlaying()) {
				mIvSounding.setImageResource(R.drawable.ic_player_sounding);
			} else {
				mIvSounding.setImageResource(R.drawable.ic_player_pausing);
			}
		}
	}

	private void updateSeekProgressBarView() {
		if (isConnected()
				&& MediaPlaybackCenter.getInstance().getService() != null) {
			int duration = (int) MediaPlaybackCenter.getInstance().getService()
					.getDuration();
			// The maximum is reset only when the duration differs, and then the current position
			// becomes the progress. A disconnected bar shows zero progress but keeps its last
			// maximum.
			if (mProgressMusic.getMax() != duration) {
				mProgressMusic.setMax(duration);
			}
			int currentPos = (int) MediaPlaybackCenter.getInstance()
					.getService().getCurrentPos();
			mProgressMusic.setProgress(currentPos);
		} else {
			mProgressMusic.setProgress(0);
		}
	}
}
