/*
 * An action-bar image button that starts or stops playback of one of several music play lists,
 * each registered as a listener, and swaps its icon between stop, sequence and shuffle to match
 * the playback state. Each listener gives a title, a reference path and a play action. A click
 * stops playback when any listener's path is playing, runs a sole listener directly, or else shows
 * a dialog with one button per listener. While attached to a window the button is subscribed to
 * the event bus, and track or play-state change events refresh the icon.
 */
package com.nortarix.android.widget.channel;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.MusicPlayList;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.widget.chart.Utils;
import com.nortarix.android.widget.imageview.HighlightImageButton;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class SameMusicActionBarButton extends HighlightImageButton {

	/**
	 * Listener backed by one play list plus extra reference paths that also count as this list
	 * playing; doPlay toggles, stopping when any of them is current and otherwise starting the
	 * list, and does nothing when the list is null.
	 */
	public static class SimpleMusicButtonListener implements
			SameMusicActionBarButtonListener {
		protected MusicPlayList mMusicPlayList;
		protected String[] mCompoundReferecncePaths;

		public SimpleMusicButtonListener(final MusicPlayList musicPlayList,
				final String[] compoundReferencePath) {
			mMusicPlayList = musicPlayList;
			mCompoundReferecncePaths = compoundReferencePath;
		}

		@Override
		public String getTitle() {
			return mMusicPlayList != null ? mMusicPlayList.getTitle() : null;
		}

		@Override
		public String getReferencePath() {
			return mMusicPlayList != null ? mMusicPlayList.getReferencePath()
					: null;
		}

		@Override
		public void doPlay() {
			if (mMusicPlayList != null) {
				if (isPlayingThis()) {
					MediaPlaybackCenter.getInstance().stopPlaying();
				} else {
					MediaPlaybackCenter.getInstance().playMusicList(
							mMusicPlayList);
				}
			}
		}

		/**
		 * True only when the playing path is non-empty and equals one of the compound paths or the
		 * list's own path; with compound paths {"a", "b"} and "b" playing, the loop sets true and
		 * the list's own path is not compared.
		 */
		protected boolean isPlayingThis() {
			final String playingPath = MediaPlaybackCenter.getInstance()
					.nowPlayingReferencePath();
			boolean ret = false;
			if(!TextUtils.isEmpty(playingPath)){
				if (mCompoundReferecncePaths != null
						&& mCompoundReferecncePaths.length > 0) {
					for (String path : mCompoundReferecncePaths) {
						if (playingPath.equals(path)) {
							ret = true;
							break;
						}
					}
				}
				if(!ret && playingPath.equals(mMusicPlayList.getReferencePath())) {
					ret = true;
				}
			}
			return ret;
		}
	}

	/**
	 * Same toggle as its parent, but after starting the list it posts a PlayChannelTabEvent
	 * carrying the list's reference path; stopping posts nothing.
	 */
	public static class ChannelTabMusicBtnListener extends
			SimpleMusicButtonListener {

		public ChannelTabMusicBtnListener(final MusicPlayList musicPlayList,
                                          final String[] compoundReferencePath) {
			super(musicPlayList, compoundReferencePath);
		}

		@Override
		public void doPlay() {
			if (mMusicPlayList != null) {
				if (isPlayingThis()) {
					MediaPlaybackCenter.getInstance().stopPlaying();
				} else {
					MediaPlaybackCenter.getInstance().playMusicList(
							mMusicPlayList);

					EventBus.getDefault().post(
							new PlayChannelTabEvent(mMusicPlayList
									.getReferencePath()));
				}
			}
		}
	}

	public static interface SameMusicActionBarButtonListener {
		public String getTitle();

		public String getReferencePath();

		public void doPlay();
	}

	/**
	 * Play types are compared case-insensitively; any value other than "sequence", not just
	 * "shuffle", shows the shuffle icon.
	 */
	public static final String SAME_MUISC_PLAY_SEQUENCE_STYPE = "sequence";
	public static final String SAME_MUISC_PLAY_SHUFFLE_STYPE = "shuffle";

	private static final String TAG = SameMusicActionBarButton.class
			.getSimpleName();

	/**
	 * Listeners in the order added, which is also the dialog button order; duplicates and null
	 * entries are kept, and null entries are skipped by isPlaying and the single-action click
	 * path.
	 */
	private ArrayList<SameMusicActionBarButtonListener> mActions;
	private String mPlayType;
	/**
	 * Keeps repeated attach calls from registering twice with the event bus and detach from
	 * unregistering when not registered.
	 */
	private boolean mRegistedToEventbus;

	public SameMusicActionBarButton(Context context) {
		this(context, (AttributeSet) null);
	}

	/**
	 * playType must be non-null because initStyle calls equalsIgnoreCase on it; initStyle runs
	 * once in the chained constructor with the shuffle default, then again with this type.
	 */
	public SameMusicActionBarButton(Context context, String playType) {
		this(context);
		mPlayType = playType;
		initStyle();
	}

	public SameMusicActionBarButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SameMusicActionBarButton(Context context, AttributeSet attrs,
									int defStyle) {
		super(context, attrs, defStyle);
		mActions = new ArrayList<SameMusicActionBarButton.SameMusicActionBarButtonListener>();
		// Default set before initStyle so the type is never null there.
		mPlayType = SAME_MUISC_PLAY_SHUFFLE_STYPE;
		mRegistedToEventbus = false;
		initStyle();
	}

	/**
	 * playType must be non-null; the base icon set here is replaced by the stop icon when any
	 * registered path is playing.
	 */
	public void setPlayType(final String playType) {
		this.mPlayType = playType;
		if (this.mPlayType.equalsIgnoreCase(SAME_MUISC_PLAY_SEQUENCE_STYPE)) {
			setImageResource(R.drawable.channel_nav_seq);
		} else {
			setImageResource(R.drawable.channel_nav_shuffle);
		}
		updatePlayStatusView();
	}

	/**
	 * Adding does not refresh the icon; that waits for the next attach, playback event or
	 * setPlayType.
	 */
	public void addPlayAction(final SameMusicActionBarButtonListener action) {
		mActions.add(action);
	}

	// Lifecycle
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mRegistedToEventbus) {
			EventBus.getDefault().register(this);
			mRegistedToEventbus = true;
		}

		// The click listener is set again on each attach, replacing the previous one.
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// NBS埋点
				NBSEventTrace.onClickEvent(v);

				// Stopping wins: if any registered path is playing, the click stops playback
				// whichever list it is.
				if (isPlaying()) {
					MediaPlaybackCenter.getInstance().stopPlaying();
				} else {
					if (mActions.size() == 1) {
						LogUtils.i(
								TAG,
								"只有一个播放action，直接开始播放 "
										+ (mActions.get(0) != null ? mActions
												.get(0).getReferencePath() : null));
						if (mActions.get(0) != null) {
							mActions.get(0)
									.doPlay();
						}
					} else {
						// Button indices match mActions indices, and each anonymous button
						// captures its own final action, so each button plays its own list.
						final DialogUtils.DialogButton[] buttons = new DialogUtils.DialogButton[mActions
								.size()];
						for (int i = 0; i < buttons.length; i++) {
							final SameMusicActionBarButtonListener action = mActions
									.get(i);
							if (action != null) {
								buttons[i] = new DialogUtils.DialogButton() {

									@Override
									public String getTitle() {
										return action.getTitle();
									}

									@Override
									public void onClick(Dialog dialog) {
										action.doPlay();
									}
								};
							}
						}
						DialogUtils
								.showDialog(
										getContext(),
										getContext()
												.getString(
														R.string.dlg_title_selec_list_to_play),
										null, buttons);
					}
				}
			}
		});

		updatePlayStatusView();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering on detach drops the bus's reference to this view; a later attach registers
		// it again.
		super.onDetachedFromWindow();
		if (mRegistedToEventbus) {
			EventBus.getDefault().unregister(this);
			mRegistedToEventbus = false;
		}
	}

	/**
	 * Delivered on the main thread, where the icon change must happen.
	 */
	public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
		updatePlayStatusView();
	}

	public void onEventMainThread(PlaybackService.PlayStateChangedEvent event) {
		updatePlayStatusView();
	}

	// Initializations
	private void initStyle() {
		if (mPlayType.equalsIgnoreCase(SAME_MUISC_PLAY_SEQUENCE_STYPE)) {
			setImageResource(R.drawable.channel_nav_seq);
		} else {
			setImageResource(R.drawable.channel_nav_shuffle);
		}
		// Every instance takes this same id, the one SensesFlowActionBar looks up in its layout.
		setId(R.id.shuffle_play_iv);
		int padding = (int) Utils
				.convertDpToPixel(3.0F);
		setPadding(padding, 0, padding, 0);
	}

	// Event handlers
	private void updatePlayStatusView() {
		if (isPlaying()) {
			setImageResource(R.drawable.channel_nav_stop);
		} else {
			if (mPlayType.equalsIgnoreCase(SAME_MUISC_PLAY_SEQUENCE_STYPE)) {
				setImageResource(R.drawable.channel_nav_seq);
			} else {
				setImageResource(R.drawable.channel_nav_shuffle);
			}
		}
	}

	/**
	 * Asks the playback center about each non-null listener's path in turn and returns true at the
	 * first match, false for an empty list.
	 */
	private boolean isPlaying() {
		for (SameMusicActionBarButtonListener action : mActions) {
			if (action != null
					&& MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(action.getReferencePath())) {
				return true;
			}
		}
		return false;
	}

	public static class PlayChannelTabEvent {
		public String referencePath;

		public PlayChannelTabEvent(final String referencePath) {
			super();
			this.referencePath = referencePath;
		}
	}
}
