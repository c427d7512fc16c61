/*
 * A play/pause icon tied to one track, identified by a sense ID and a music ID. It subscribes to
 * the event bus while attached and redraws its icon on every track or play-state change, on
 * attach, and when a new track is set. The pause icon appears only when the playback center
 * reports this item as current and playing; otherwise the play icon is shown.
 */
package com.nortarix.android.widget.music;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nortarix.android.R;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.utils.LogUtils;

import de.greenrobot.event.EventBus;

public class MusicCoverPlayImgView extends ImageView {

	private static final String TAG = MusicCoverPlayImgView.class
			.getSimpleName();

	private long mSenseId;
	private long mMusicId;

	private PlayItemBean mPlayItem;
	
	/**
	 * Tracks registration so that a repeated attach does not register twice and a detach
	 * unregisters only after a successful register.
	 */
	private boolean mRegistedToEventbus = false;

	public MusicCoverPlayImgView(Context context) {
		super(context);
	}

	public MusicCoverPlayImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MusicCoverPlayImgView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mRegistedToEventbus) {
			EventBus.getDefault().register(this);
			mRegistedToEventbus = true;
		}
		LogUtils.i(TAG, "did register eventbus: " + mSenseId + " " + mMusicId);
		updatePlayStatusView();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mRegistedToEventbus) {
			EventBus.getDefault().unregister(this);
			mRegistedToEventbus = false;
		}
		LogUtils.i(TAG, "did unregister eventbus: " + mSenseId + " " + mMusicId);
	}

	public void setPlayItemInfo(long senseId, long musicId) {
		mSenseId = senseId;
		mMusicId = musicId;

		// A fresh bean carrying only the two IDs is what gets passed to the playback center's
		// isPlayingItem check.
		mPlayItem = new PlayItemBean();
		mPlayItem.senseId = senseId;
		mPlayItem.id = musicId;

		updatePlayStatusView();
		LogUtils.i(TAG, this + " did set to " + mPlayItem.id + " " + mPlayItem.senseId);
	}

	/**
	 *senseId
	 */
	public long getSenseId() {
		return mSenseId;
	}

	/**
	 * musicId
	 */
	public long getMusicId() {
		return mMusicId;
	}

	
	/**
	 * 播放状态：播放中/不播放
	 */
	public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
		updatePlayStatusView();
	}

	/**
	 * 播放状态：播放中/不播放
	 */
	public void onEventMainThread(PlaybackService.PlayStateChangedEvent event) {
		updatePlayStatusView();
	}

	public void updatePlayStatusView() {
		// Before setPlayItemInfo is called the item is null, and the current image is left
		// unchanged.
		if (mPlayItem != null) {
			if (MediaPlaybackCenter.getInstance().isPlayingItem(mPlayItem) && MediaPlaybackCenter.getInstance().isPlaying()) {
				setImageResource(R.drawable.channel_pause);
			} else {
				setImageResource(R.drawable.channel_play);
			}
		}
	}
}
