/*
 * Plays audio for the app as an Android service that owns one MediaPlayer, fed either by a
 * MusicPlayList queue with loop, single, shuffle or sequence modes or by a single radio item that
 * other code replaces. Clients get the instance through PlaybackServiceBinder and call play,
 * playRadioItem, next, pause, resume or stop; these run through preparePlayItemList or playSongAt
 * into resetMediaPlayer, which sets the data source and calls prepareAsync, and the MediaPlayer
 * callbacks then move mPlayState onward. Every state, track, channel, mode and position change is
 * posted on the default EventBus as one of the nested event classes. Receivers and a phone
 * listener, registered in onCreate and removed in onDestroy, turn notification buttons, network
 * changes, noisy audio, screen-off and calls into the same public calls. updateNotification keeps
 * the foreground notification in step with mShowingNotification and the current item.
 */
package com.nortarix.android.service.music;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.nortarix.android.R;
import com.nortarix.android.activity.BaseActivity;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.MusicPlayerActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.bean.RadioSessionDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.radio.HeyRadioService;
import com.nortarix.android.service.socket.ChatServiceController;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.NetworkUtils;
import com.nortarix.android.utils.NotificationUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.music.LockScreenActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Random;

public class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener
		, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {

	/**
	 * Posted by setPlayMode only for non-init calls; it carries no data, so listeners read
	 * getPlayMode.
	 */
	public static class PlayingModeChangedEvent {

	}

	/**
	 * Posted by mUpdateTimeTask on each tick. duration and currentPosition come from getDuration
	 * and getCurrentPos, so both are 0 outside PLAYING and PAUSED. frequence is filled only while
	 * visualization is enabled and stays 0 otherwise.
	 */
	public static class PlayPositionChangedEvent {
		public long duration;
		public long currentPosition;
        public float frequence;
	}

	/**
	 * Carries no data; posted when the current item or list may have changed, in
	 * preparePlayItemList, playSongAt, stop and the radio session swap.
	 */
	public static class PlayingTrackChangedEvent {
		
	}

    /**
     * Posted at the end of each resume that had an AudioManager, after focus, channel,
     * notification and timer are set.
     */
    public static class PlayingStateDidResumeEvent {}

    /**
     * Posted when mChannelId changes in preparePlayItemList or is cleared to 0 by stop.
     */
    public static class PlayingChannelChangedEvent {

    }

	/**
	 * Every post in this class builds this event without setting curState or preState, so both
	 * fields arrive as 0 and listeners must call getPlayState.
	 */
	public static class PlayStateChangedEvent {
		public int curState;
		public int preState;
	}

	/**
	 * toNextQueuePos and toPreviousQueuePos keep the same position in SINGLE and RADIO and step
	 * with wrap-around in the other three. SEQUENCE differs from LOOP only in turning mRepeating
	 * off, which makes onCompletion pause after the last item.
	 */
	public static final int PLAYBACKSERVICE_MODE_LOOP = 1;
	public static final int PLAYBACKSERVICE_MODE_SINGLE = 2;
	public static final int PLAYBACKSERVICE_MODE_SHUFFLE = 3;
	public static final int PLAYBACKSERVICE_MODE_SEQUENCE = 4;
	public static final int PLAYBACKSERVICE_MODE_RADIO = 5;

	/**
	 * Values kept in mPlayState. isPlaying counts READY, PREPARING, PLAYING and BUFFERING as
	 * playing.
	 */
	public static final int PLAYBACKSERVICE_PLAYSTATE_READY = 0;
	public static final int PLAYBACKSERVICE_PLAYSTATE_PREPARING = 1;
	public static final int PLAYBACKSERVICE_PLAYSTATE_PLAYING = 2;
	public static final int PLAYBACKSERVICE_PLAYSTATE_PAUSED = 3;
	/**
	 * Set by onPrepared while it seeks to the sync point; onSeekComplete moves it to PLAYING.
	 */
	public static final int PLAYBACKSERVICE_PLAYSTATE_BUFFERING = 4;
	public static final int PLAYBACKSERVICE_PLAYSTATE_STOPPED = 5;
	public static final int PLAYBACKSERVICE_PLAYSTATE_ERROR = 6;
	public static final int PLAYBACKSERVICE_PLAYSTATE_WAITING_NEXT = 6;

	/**
	 * Sent by the notification buttons through PendingIntent.getBroadcast and handled by
	 * mNotificationReceiver; PAUSE, STOP and NEXT are also accepted as start-service actions in
	 * onStartCommand.
	 */
	public static final String PLAYBACK_ACTION_PLAY = "com.same.playbackservice.play";
	public static final String PLAYBACK_ACTION_PAUSE = "com.same.playbackservice.pause";
	public static final String PLAYBACK_ACTION_STOP = "com.same.playbackservice.stop";
	public static final String PLAYBACK_ACTION_NEXT = "com.same.playbackservice.next";
	public static final String PLAYBACK_ACTION_PLAYPAUSE = "com.same.playbackservice.playpause";

	/**
	 * Fixed ids: the first is the ongoing player notification passed to startForeground, the
	 * second is the network-change notice that pause, resume, the Wi-Fi receiver and onDestroy
	 * cancel.
	 */
	public static int PLAYBACKSERVICE_WIDGET_NOTIFICATION_ID = -9527;
	public static int PLAYBACKSERVICE_INTERCEPTING_NOTIFICATION_ID = -9526;

	private static final String TAG = PlaybackService.class.getSimpleName();

	/**
	 * Request code for the PendingIntents on the notification's root view, kept apart from the
	 * content intent's code so FLAG_UPDATE_CURRENT on one does not overwrite the other.
	 */
	static final int SHOW_MUSIC_SENSE_REQUEST_CODE = -23;

/**
 * Network-change dialog; it is created only when none is showing, and resume and resetMediaPlayer
 * dismiss and clear it.
 */
Dialog mIntercepDialog;

	/**
	 * Non-null from onCreate until onDestroy; resume takes a null value as a sign to replay the
	 * whole list through play.
	 */
	AudioManager mAudioManager;

	/**
	 * Ducking and transient loss only drop both channels to 0.1 instead of pausing, and either
	 * gain restores 1.0. Permanent loss calls stop, which releases the player and ends the
	 * service. The null checks cover focus changes that come before resetMediaPlayer creates the
	 * player or after stop releases it.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		LogUtils.i(TAG, "onAudioFocusChange " + focusChange);
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			LogUtils.i(TAG, "Need Lower the volume");
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(0.1f, 0.1f);
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			LogUtils.i(TAG, "Raise it back to normal");
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(1.0f, 1.0f);
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			stop();
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			LogUtils.i(TAG, "Need Lower the volume");
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(0.1f, 0.1f);				
			}
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
			if (mMediaPlayer != null) {
				mMediaPlayer.setVolume(1.0f, 1.0f);				
			}
		}

	}

	public int getPlayState() {
		return mPlayState;
	}

    /**
     * Each receiver and the phone listener registered here is removed in onDestroy. Clearing
     * mshownNoWiFiConnect means the first non-Wi-Fi play in this service's life shows the network
     * prompt.
     */
    @Override
	public void onCreate() {
		super.onCreate();
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		IntentFilter musicfilter = new IntentFilter();
		musicfilter.addAction(PLAYBACK_ACTION_PLAY);
		musicfilter.addAction(PLAYBACK_ACTION_PAUSE);
		musicfilter.addAction(PLAYBACK_ACTION_NEXT);
		musicfilter.addAction(PLAYBACK_ACTION_STOP);
		musicfilter.addAction(PLAYBACK_ACTION_PLAYPAUSE);
		registerReceiver(mNotificationReceiver, musicfilter);

		IntentFilter networkStateFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkStateReceiver, networkStateFilter);

		IntentFilter noiseFilter = new IntentFilter(
				AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(mNoiseReceiver, noiseFilter);
		registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		EventBus.getDefault().register(this);
		mshownNoWiFiConnect = false;
		LogUtils.d("same:" + TAG, "PlaybackService has been created");
	}

	/**
	 * Unregisters what onCreate registered, drops the AudioManager so a late resume falls back to
	 * play, and removes the network dialog and notice so they do not outlive the service.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mAudioManager = null;
		if (mNotificationReceiver != null) {
			unregisterReceiver(mNotificationReceiver);
		}
		if (mNetworkStateReceiver != null) {
			unregisterReceiver(mNetworkStateReceiver);
		}
		if (mNoiseReceiver != null) {
			unregisterReceiver(mNoiseReceiver);
		}
		unregisterReceiver(mScreenOffReceiver);
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
			mgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		if (mIntercepDialog != null) {
			mIntercepDialog.dismiss();
		}
		NotificationUtils.cancelNotification(PLAYBACKSERVICE_INTERCEPTING_NOTIFICATION_ID);
		EventBus.getDefault().unregister(this);
		LogUtils.i(TAG, "PlaybackService has been destroyed");
	}
    /**
     * intent can be null when the system recreates a sticky service, so it is checked first. Only
     * PAUSE, STOP and NEXT are handled here; PLAY and PLAYPAUSE are acted on only by the broadcast
     * receiver.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			LogUtils.i(TAG, "onStartCommand intent: " + intent.getAction());
			if (intent.getAction().equals(PLAYBACK_ACTION_PAUSE)) {
				pause(false);
			} else if (intent.getAction().equals(PLAYBACK_ACTION_STOP)) {
				stop();
			} else if (intent.getAction().equals(PLAYBACK_ACTION_NEXT)) {
				next();
			}
		}
        return START_STICKY;
	}

    /**
     * Each bind returns a new binder whose only job is to hand back this instance, so clients call
     * the public methods directly.
     */
    @Override
	public IBinder onBind(Intent intent) {
		LogUtils.i(TAG, "Client has been bound to PlaybackService");
		return new PlaybackServiceBinder();
	}

	/**
	 * Returning false declines onRebind callbacks when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		LogUtils.i(TAG, "Client has been unbound from PlaybackService");
		return false;
	}

	/**
	 * Gives bound clients in the same process a direct reference to the running service.
	 */
	public class PlaybackServiceBinder extends Binder {
		public PlaybackService getService() {
			return PlaybackService.this;
		}

	}

    /**
     * Created lazily by resetMediaPlayer with this service as every listener; after that reset()
     * reuses it, and only stop releases and clears it.
     */
    private MediaPlayer mMediaPlayer;

	/**
	 * Set only by playRadioItem; isSinglePlayingInChannel reads it together with the channel id.
	 */
	private boolean mIsSinglePlay = false;
	
	/**
	 * The list being played; null before the first play and after stop. Every index check compares
	 * against its size.
	 */
	private MusicPlayList mMusicPlayList;

	/**
	 * 0 means no channel. preparePlayItemList leaves the old chat channel and enters the new one
	 * when the list's channel differs.
	 */
	private long mChannelId = 0;

	/**
	 * In SHUFFLE this indexes mPlayOrderList, not the list itself; toListPos and getMusicItem
	 * convert between the two. -1 means nothing is selected.
	 */
	private int mQueueCurrentPos = -1; // 从0开始

	/**
	 * One-shot flag set by nextAndPause; onPrepared clears it and pauses right after the item
	 * starts.
	 */
	private boolean mIsPreparedThenPause = false;

	/**
	 * True only when pause paused a player that was PLAYING, so resume can just call start();
	 * otherwise resume reloads the track from the beginning.
	 */
	private boolean mPausedInPlace = false;

	/**
	 * Whether finishing the last item wraps to the first and keeps playing; setPlayMode sets it.
	 */
	private boolean mRepeating;

	private int mPlayMode = PLAYBACKSERVICE_MODE_LOOP;

	private int mPlayState = PLAYBACKSERVICE_PLAYSTATE_STOPPED;

	/**
	 * Notification and its RemoteViews are built once by updateNotification and then reused; only
	 * their text, icons and root click target are refreshed.
	 */
	private Notification mNotification;
	private RemoteViews mMusicRv;

	/**
	 * Null or empty lists are ignored. The old shuffle order is dropped before setPlayMode, so a
	 * SHUFFLE start mode builds a fresh one. A start position above 0 is a list index turned into
	 * a queue position: with order [2,0,1] and start 1, toListPos returns 2 because slot 2 holds
	 * 1. A start of 0 or below begins at queue position 0.
	 */
	public void play(MusicPlayList musicPlayList) {
		if (musicPlayList != null && musicPlayList.size() > 0) {
			mMusicPlayList = musicPlayList;
			mPlayOrderList = null;
			if (mMusicPlayList.getStartMode() >= 0) {
				setPlayMode(mMusicPlayList.getStartMode(), true);
			}
			if (mMusicPlayList.getStartPos() > 0) {
				mQueueCurrentPos = toListPos(mMusicPlayList.getStartPos());
			} else { // 从第一首开始
				mQueueCurrentPos = 0;
			}
			preparePlayItemList();
		}
	}

	public MusicPlayList getPlayList() {
		return mMusicPlayList;
	}

	/**
	 * item must be non-null because its title is logged. The item is wrapped in a one-item radio
	 * list, and RADIO mode keeps next and previous on position 0, so new tracks come only from
	 * further calls or the session-switch event. Clearing shouldAutoResume stops a finishing phone
	 * call from resuming the previous track.
	 */
	public void playRadioItem(PlayItemBean item, long channelId) {
		LogUtils.i(TAG, "开始在电台 " + channelId + " 里播放 " + item.title);
		mMusicPlayList = new MusicPlayList(item, null, channelId, true);
		setPlayMode(PLAYBACKSERVICE_MODE_RADIO, true);
		setRepeating(false);
		setIsVisualEnable(true);
		mIsSinglePlay = true;
		shouldAutoResume = false;
		mQueueCurrentPos = 0;
		preparePlayItemList();
	}

    /**
     * When the item's declared duration and the player's duration differ in whole seconds, the
     * position is scaled to the player's timeline: 60000 ms on an item of 200000 ms with a player
     * of 180000 ms becomes 60000 * 180000 / 200000 = 54000. The long cast keeps the product from
     * overflowing int. With no declared duration (0 or less) the position is used as is.
     */
    public void seekTo(int msec) {
        int seekToPos = msec;
        if (mMediaPlayer != null) {
            PlayItemBean bean = getCurrentItem();
            if (bean != null && bean.durationMsec > 0) {
                if (bean.durationMsec / 1000 != mMediaPlayer.getDuration()
                        / 1000) {
                    seekToPos = (int) ((long) msec * mMediaPlayer.getDuration() / bean.durationMsec);
                    LogUtils.d(TAG, "seek to change to = " + seekToPos + " on "
                            + bean.durationMsec + "/"
                            + mMediaPlayer.getDuration());
                }
            }
            mMediaPlayer.seekTo(seekToPos);
            LogUtils.i(TAG, "MediaPlayer seekto: " + seekToPos + "/"
                    + mMediaPlayer.getDuration());
        }
    }
	
	/**
	 * Set only by temporarilyPausePlayback. While true, canPause returns true even when nothing
	 * plays and autoResumeTempPlayback resumes; pause, resume, stop and playRadioItem clear it.
	 */
	private boolean shouldAutoResume = false;

	public boolean canPause() {
		return shouldAutoResume ? true : isPlaying();
	}

	/**
	 * The flag is set after pause(false) because pause clears shouldAutoResume at its end and
	 * would undo it.
	 */
	public void temporarilyPausePlayback() {
		if (isPlaying()) {
			pause(false);
			shouldAutoResume = true;
			LogUtils.i(TAG, "暂时停止音乐播放");
		} else {
			LogUtils.i(TAG, "没有在播放，不会自动暂停");
		}
	}

	/**
	 * Clears the flag first. In the waiting-next state the flag is cleared but nothing is resumed.
	 */
	public void autoResumeTempPlayback() {
		if (shouldAutoResume) {
			shouldAutoResume = false;
			LogUtils.i(TAG, "autoResumeTempPlayback");
			if (mPlayState != PLAYBACKSERVICE_PLAYSTATE_WAITING_NEXT) {
				resume();
			}
			LogUtils.i(TAG, "自动恢复暂停的音乐播放");
		}
	}

	/**
	 * A PLAYING player is paused in place and keeps its position. From any other state, such as
	 * PREPARING or BUFFERING, the player is reset, which drops its data source, so resume must
	 * reload. mPlayState becomes PAUSED either way. hideNotification true makes updateNotification
	 * call stopForeground(true); false keeps the notification with a play icon. The chat channel
	 * is left on every successful pause.
	 */
	public void pause(boolean hideNotification) {
		if (!canPause()) {
			LogUtils.d(TAG, "pause fail cause cannot pause");
			return;
		}
		LogUtils.i(TAG, " will pause, current state: " + mPlayState);
		if (mPlayState == PLAYBACKSERVICE_PLAYSTATE_PLAYING && mMediaPlayer != null) {
			mMediaPlayer.pause();
			mPausedInPlace = true;
		} else {
			LogUtils.i(TAG, "Cannot pause MediaPlayer, 直接停止音乐播放 playState: " + mPlayState);
			mPausedInPlace = false;
			if (mMediaPlayer != null) {
				mMediaPlayer.reset();
			}
		}
		mPlayState = PLAYBACKSERVICE_PLAYSTATE_PAUSED;
		EventBus.getDefault().post(new PlayStateChangedEvent());
		if (hideNotification) {
			mShowingNotification = false;
		} else {
			mShowingNotification = true;
		}
		updateNotification();
		stopPlayProgressTimer();
		NotificationUtils.cancelNotification(PLAYBACKSERVICE_INTERCEPTING_NOTIFICATION_ID);
		shouldAutoResume = false;
		ChatServiceController.leaveChannel(mChannelId);
	}

	/**
	 * With no AudioManager (after onDestroy) the list is replayed through play. Otherwise focus is
	 * requested and the chat channel re-entered; an in-place pause continues with start(), and any
	 * other state sets READY and reloads the current item from the start through resetMediaPlayer,
	 * which may show the network prompt again.
	 */
	public void resume() {

        if (mIntercepDialog != null) {
            mIntercepDialog.dismiss();
        }
        mIntercepDialog = null;

		if (null == mAudioManager) {
			play(mMusicPlayList);
		} else {
			mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			
            ChatServiceController.enterChannel(mChannelId);

			if (mPlayState == PLAYBACKSERVICE_PLAYSTATE_PAUSED && mMediaPlayer != null && mPausedInPlace) {
				LogUtils.i(TAG, "将要正常恢复播放, mPlayState: " + mPlayState + " 继续播放");
				mPlayState = PLAYBACKSERVICE_PLAYSTATE_PLAYING;
				EventBus.getDefault().post(new PlayStateChangedEvent());
				mMediaPlayer.start();
			} else {
				LogUtils.i(TAG, "不能正常恢复播放, mPlayState: " + mPlayState
						+ " 从头开始播放当前曲目");
				EventBus.getDefault().post(new PlayStateChangedEvent());
				mPlayState = PLAYBACKSERVICE_PLAYSTATE_READY;
				resetMediaPlayer();
			}
			updateNotification();
			startPlayProgressTimer();
			NotificationUtils.cancelNotification(PLAYBACKSERVICE_INTERCEPTING_NOTIFICATION_ID);
			EventBus.getDefault().post(new PlayingStateDidResumeEvent());
			shouldAutoResume = false;
		}
	}

	/**
	 * Clears the list and channel, posting their events only when they were set, releases the
	 * player and visualizer, resets the position to -1, removes the notification, abandons focus
	 * and stops the service. mPlayState ends as PAUSED. Because the list is null afterwards,
	 * playback restarts only through play or playRadioItem.
	 */
	public void stop() {
		LogUtils.i(TAG, "将要停止整个音乐播放, mPlayState: " + mPlayState);
		if (mMusicPlayList != null) {
			mMusicPlayList = null;
			EventBus.getDefault().post(new PlayingTrackChangedEvent());
		}
		MediaPlaybackCenter.getInstance().unbindPlaybackService();
		if (mChannelId != 0) {
			mChannelId = 0;
			EventBus.getDefault().post(new PlayingChannelChangedEvent());
		}
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mVisualizer != null) {
			mVisualizer.release();
			mVisualizer = null;
		}

		mQueueCurrentPos = -1;
		mShowingNotification = false;
		updateNotification();
		mPlayState = PLAYBACKSERVICE_PLAYSTATE_PAUSED;
		EventBus.getDefault().post(new PlayStateChangedEvent());
		stopPlayProgressTimer();
		if (mAudioManager != null) {
			mAudioManager.abandonAudioFocus(this);
		}
		shouldAutoResume = false;
		stopSelf();
	}

    /**
     * Returns null before the first load and after stop.
     */
    public MediaPlayer currentMediaPlayer() {
        return mMediaPlayer;
    }

    public boolean isRepeating() {
        return mRepeating;
    }

    public void setRepeating(boolean repeating) {
        LogUtils.d(TAG, "setRepeating to " + repeating);
        mRepeating = repeating;
    }

	/**
	 * Returns a queue position, or -1 with no list or an unknown mode, which playSongAt ignores.
	 * With 3 items at position 2, LOOP, SEQUENCE and SHUFFLE give 0; SINGLE and RADIO give 2
	 * again.
	 */
	private int toNextQueuePos() {
		int npos = -1;
		if (mMusicPlayList != null) {
			if (mPlayMode == PLAYBACKSERVICE_MODE_SINGLE) {
				npos = mQueueCurrentPos;
			} else if (mPlayMode == PLAYBACKSERVICE_MODE_LOOP
					|| mPlayMode == PLAYBACKSERVICE_MODE_SEQUENCE
					|| mPlayMode == PLAYBACKSERVICE_MODE_SHUFFLE) {
				if (mQueueCurrentPos + 1 < mMusicPlayList.size()) {
					npos = mQueueCurrentPos + 1;
				} else {
					npos = 0;
				}
			} else if (mPlayMode == PLAYBACKSERVICE_MODE_RADIO) {
				npos = mQueueCurrentPos;
			}
		}
		return npos;
	}

	/**
	 * Mirror of toNextQueuePos: with 3 items at position 0 the stepping modes give 2.
	 */
	private int toPreviousQueuePos() {
		int npos = -1;
		if (mMusicPlayList != null) {
			if (mPlayMode == PLAYBACKSERVICE_MODE_SINGLE) {
				npos = mQueueCurrentPos;
			} else if (mPlayMode == PLAYBACKSERVICE_MODE_LOOP
					|| mPlayMode == PLAYBACKSERVICE_MODE_SEQUENCE
					|| mPlayMode == PLAYBACKSERVICE_MODE_SHUFFLE) {
				if (mQueueCurrentPos - 1 >= 0) {
					npos = mQueueCurrentPos - 1;
				} else {
					npos = mMusicPlayList.size() - 1;
				}
			} else if (mPlayMode == PLAYBACKSERVICE_MODE_RADIO) {
				npos = mQueueCurrentPos;
			}
		}
		return npos;
	}

	/**
	 * In SHUFFLE, slot i holds the list index played at queue position i. resetShufferOrder builds
	 * it; play and leaving shuffle set it to null.
	 */
	private int[] mPlayOrderList;

	/**
	 * Reverse lookup from a list index to a queue position by linear search; with order [2,0,1],
	 * list index 0 gives 1. Outside SHUFFLE, with no order, or for an out-of-range index the input
	 * comes back unchanged.
	 */
	private int toListPos(int pos) {
		int npos = pos;
		if (mMusicPlayList != null && pos >= 0 && pos < mMusicPlayList.size()) {
			if (mPlayMode == PLAYBACKSERVICE_MODE_SHUFFLE) {
				if (mPlayOrderList != null) {
					for (int i = 0; i < mPlayOrderList.length; i++) {
						if (mPlayOrderList[i] == pos) {
							npos = i;
							break;
						}
					}
				}
			}
		}
		return npos;
	}

	/**
	 * Uses the queue position, so in SHUFFLE it goes through the play order.
	 */
	public PlayItemBean getCurrentItem() {
		return getMusicItem(mQueueCurrentPos);
	}

	/**
	 * pos is a queue position. In SHUFFLE with no order yet it builds one holding the current
	 * item, which also moves mQueueCurrentPos to 0, so this getter can change state. With order
	 * [2,0,1], pos 0 returns list item 2. Null with no list or an out-of-range pos.
	 */
	public PlayItemBean getMusicItem(int pos) {
		PlayItemBean playItem = null;
		if (mMusicPlayList != null && pos >= 0 && pos < mMusicPlayList.size()) {
			int npos = pos;
			if (mPlayMode == PLAYBACKSERVICE_MODE_SHUFFLE) {
				if (mPlayOrderList == null) {
					resetShufferOrder(true);
				}
				npos = mPlayOrderList[npos];
			}
			playItem = mMusicPlayList.getPlayItem(npos);
		}
		return playItem;
	}

	/**
	 * Starts from the identity order and shuffles it with a time-seeded Random. When the current
	 * item is held, its list index is swapped into slot 0, the queue position becomes 0, and only
	 * slots 1 and up are shuffled. With 4 items and current list index 2: [0,1,2,3] becomes
	 * [2,1,0,3], then slots 1 to 3 are mixed while slot 0 stays 2. Does nothing with no list.
	 */
	public void resetShufferOrder(boolean needHoldCurrent) {
		int startI = 0;
		if (mMusicPlayList != null) {
			int[] newOrder = new int[mMusicPlayList.size()];
			for (int i = 0; i < mMusicPlayList.size(); i++) {
				newOrder[i] = i;
			}
			Random random = new Random(System.currentTimeMillis());
			int currPos = -1;
			if (needHoldCurrent) {
				if (mPlayOrderList != null) {
					// Reads the old order at the current queue position, so that position must be
					// a valid index of the old order here.
					currPos = mPlayOrderList[mQueueCurrentPos]; // see it as newOrder's 0, random from 1
				} else {
					currPos = mQueueCurrentPos; // see it as newOrder's 0, random from 1
				}
			}
			if (currPos > mMusicPlayList.size()) {
				currPos = -1;
			}
			if (currPos >= 0) {
				mQueueCurrentPos = 0;
				newOrder[0] = currPos;
				newOrder[currPos] = 0;
			}
			if (currPos >= 0) {
				startI = 1;
			}
			for (int i = startI; i < mMusicPlayList.size(); i++) {
				// Each slot from startI swaps with a random slot in [startI, size), so a held slot
				// 0 never moves.
				int newR = random.nextInt(mMusicPlayList.size() - startI) + startI; // random from #1
				int temp = newOrder[newR];
				newOrder[newR] = newOrder[i];
				newOrder[i] = temp;
			}
			mPlayOrderList = newOrder;
		}
	}

    /**
     * When true, the progress timer ticks every 100 ms and a Visualizer feeds frequence; when
     * false, it ticks every second.
     */
    public boolean isVisualEnable() {
        return mIsVisualEnable;
    }

    public void setIsVisualEnable(boolean isVisualEnable) {
        this.mIsVisualEnable = isVisualEnable;
    }

    /**
     * In SINGLE and RADIO this reloads the same position from the beginning.
     */
    public void next() {
		int nextPos = toNextQueuePos();
		playSongAt(nextPos);
	}

	/**
	 * onPrepared pauses once the new item is ready. If playSongAt returns early because a prepare
	 * is pending, the flag stays set and applies to whatever prepares next.
	 */
	public void nextAndPause() {
		int nextPos = toNextQueuePos();
		mIsPreparedThenPause = true;
		playSongAt(nextPos);
	}

	public void previous() {
		int nextPos = toPreviousQueuePos();
		playSongAt(nextPos);
	}

	/**
	 * Takes a list index, as a list screen shows it, and in SHUFFLE converts it to the queue
	 * position holding that item before playing. Out-of-range indexes are ignored.
	 */
	public void playSongAtListPos(int pos) {
		int npos = pos;
		if (mMusicPlayList != null && pos >= 0 && pos < mMusicPlayList.size()) {
			if (mPlayMode == PLAYBACKSERVICE_MODE_SHUFFLE) {
				if (mPlayOrderList != null) {
					for (int i = 0; i < mPlayOrderList.length; i++) {
						if (mPlayOrderList[i] == pos) {
							npos = i;
							break;
						}
					}
				}
			}
			playSongAt(npos);
		}
	}

	/**
	 * Indexes the list directly, with no shuffle mapping, unlike getMusicItem.
	 */
	public PlayItemBean getItemAt(int pos) {
		PlayItemBean itemBean = null;
		if (mMusicPlayList != null && pos >= 0 && pos < mMusicPlayList.size()) {
			itemBean = mMusicPlayList.getPlayItem(pos);
		}
		return itemBean;
	}

	/**
	 * Refuses to switch while PREPARING so a new track does not start while a prepareAsync is
	 * pending. The notification is refreshed before the reload so it already shows the new title.
	 */
	private void playSongAt(int index) {
		if (mMusicPlayList != null && index >= 0 && index < mMusicPlayList.size()) {
			if (mPlayState == PLAYBACKSERVICE_PLAYSTATE_PREPARING) {
				LogUtils.i(TAG, "MediaPlayer is ready or preparing, 不好切歌");
				return;
			}
			LogUtils.d(TAG, "play song at " + index);
			mQueueCurrentPos = index;

			EventBus.getDefault().post(new PlayingTrackChangedEvent());

			updateNotification();
			resetMediaPlayer();
		}
	}

	/**
	 * Sets the same level on both channels at once; does nothing when no player exists.
	 */
	public void setVolume(float desVolume, boolean isFade) {
		if (null != mMediaPlayer) {
			mMediaPlayer.setVolume(desVolume , desVolume);
		}
	}

	/**
	 * When the notification should show and there is a current item, builds the notification and
	 * its RemoteViews on first use, refreshes text, click target, play icon and next-button
	 * visibility, and reposts it through startForeground. Otherwise the service leaves the
	 * foreground and the notification is removed.
	 */
	private void updateNotification() {
		if (mShowingNotification && getCurrentItem() != null) {
			LogUtils.i(TAG, "updateNotification " + getCurrentItem().title);
			if (mNotification == null) {
				mNotification = new Notification.Builder(this).setSmallIcon(R.drawable.logo).setContentTitle(getCurrentItem().title).getNotification();
				mNotification.icon = R.drawable.same_icon_30_30;
				mNotification.defaults = Notification.DEFAULT_LIGHTS;
				mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

			}
			if (mMusicRv == null) {
				mMusicRv = new RemoteViews(this.getPackageName(), R.layout.layout_notification_music);

				// The three buttons send broadcasts that mNotificationReceiver handles; they share
				// request code 0 but differ by action, so each keeps its own PendingIntent.
				Intent stopMusicIntent = new Intent(PLAYBACK_ACTION_STOP);
				PendingIntent stopMusicPendingIntent = PendingIntent.getBroadcast(this, 0, stopMusicIntent, 0);
				mMusicRv.setOnClickPendingIntent(R.id.stop_music_ll, stopMusicPendingIntent);

				Intent nextMusicIntent = new Intent(PLAYBACK_ACTION_NEXT);
				PendingIntent nextMusicPendingIntent = PendingIntent.getBroadcast(this, 0, nextMusicIntent, 0);
				mMusicRv.setOnClickPendingIntent(R.id.next_music_iv, nextMusicPendingIntent);

				Intent pausePlayIntent = new Intent(PLAYBACK_ACTION_PLAYPAUSE);
				// 描述intent要触发的组件
				PendingIntent pauseplayPendingIntent = PendingIntent.getBroadcast(this, 0, pausePlayIntent, 0);
				mMusicRv.setOnClickPendingIntent(R.id.play_music_iv, pauseplayPendingIntent);

				// set last top activity
				Intent musicIntent;
				// LastTopActivity is a class name relative to the package, reopened as a launcher
				// entry; when empty the home screen opens instead. This runs only on the first
				// build, so later changes to LastTopActivity do not reach the content intent.
				if (!TextUtils.isEmpty(BaseActivity.LastTopActivity)) {
					musicIntent = new Intent(Intent.ACTION_MAIN);
					musicIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					musicIntent.setComponent(new ComponentName(getPackageName(), getPackageName()
							+ "."
							+ BaseActivity.LastTopActivity));
					musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				} else {
					musicIntent = new Intent(getApplicationContext(),
							NewHomepageActivity.class);
					musicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				
				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), NotificationUtils.MUSIC_NOTIFICATION_REQUEST_CODE, musicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				mNotification.contentIntent = contentIntent;
			}
			mNotification.contentView = mMusicRv;
			PlayItemBean currentItem = getCurrentItem();
			{
				if (mMusicRv != null)
				{
					mMusicRv.setTextViewText(R.id.song_name, currentItem.title);
					mMusicRv.setTextViewText(R.id.singer, currentItem.artist_name);
				}
			}
			if (mMusicRv != null) {
				if (currentItem != null) {
					// Radio items with a session id open the channel screen for mChannelId; queue
					// items open the player screen; a radio item without a session id keeps
					// whatever root target was set before.
					if (mMusicPlayList != null && mMusicPlayList.isRadio()) {
						if (!StringUtils.isEmpty(currentItem.sessionId)) {
							Intent channelIntent = new Intent(getApplicationContext(), ChannelInfoActivity.class);
							channelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							Bundle bundle = new Bundle();
							bundle.putLong("channel_id", (int) mChannelId);
							channelIntent.putExtras(bundle);
							PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), SHOW_MUSIC_SENSE_REQUEST_CODE, channelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							mMusicRv.setOnClickPendingIntent(R.id.root, contentIntent);
						}
					} else {
						Intent playerIntent = new Intent(
								getApplicationContext(),
								MusicPlayerActivity.class);
						PendingIntent contentIntent = PendingIntent
								.getActivity(getApplicationContext(),
										SHOW_MUSIC_SENSE_REQUEST_CODE,
										playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						mMusicRv.setOnClickPendingIntent(R.id.root, contentIntent);
					}
				}

				// The icon follows isPlaying, so it already shows pause while an item is preparing
				// or buffering.
				if (isPlaying()) {
					mMusicRv.setImageViewResource(R.id.play_music_iv, R.drawable.music_bar_pause_btn);
				} else {
					mMusicRv.setImageViewResource(R.id.play_music_iv, R.drawable.music_bar_play_btn);
				}

				// The next button is hidden for one-item lists such as a radio item.
				if (mMusicPlayList != null && mMusicPlayList.hasMultiItems()) {
					mMusicRv.setViewVisibility(R.id.next_music_iv, View.VISIBLE);
				} else {
					mMusicRv.setViewVisibility(R.id.next_music_iv, View.GONE);
				}
			}

			// Calling startForeground on each update reposts the notification under the same id,
			// replacing its content.
			startForeground(PLAYBACKSERVICE_WIDGET_NOTIFICATION_ID, mNotification);

		} else {
			stopForeground(true);
		}
	}

	/**
	 * Any state other than those four counts, so READY, PREPARING and BUFFERING report true.
	 */
	public boolean isPlaying() {
		return mPlayState != PLAYBACKSERVICE_PLAYSTATE_ERROR
				&& mPlayState != PLAYBACKSERVICE_PLAYSTATE_PAUSED
				&& mPlayState != PLAYBACKSERVICE_PLAYSTATE_STOPPED
				&& mPlayState != PLAYBACKSERVICE_PLAYSTATE_WAITING_NEXT;
	}

	
	/**
	 * False when itemBean is null; otherwise PlayItemBean.isSameSense compares it with the current
	 * item.
	 */
	public boolean isPlayingThisSense(PlayItemBean itemBean) {
		boolean ret = false;
		if (itemBean != null) {
			if (itemBean.isSameSense(getCurrentItem())) {
				ret = true;
			}
		}
		return ret;
	}
	

	public long getCurrentChannelId() {
		return mChannelId;
	}

	/**
	 * True only when a channel is set and playRadioItem has been used.
	 */
	public boolean isSinglePlayingInChannel() {
		return mChannelId > 0 && mIsSinglePlay == true;
	}

	public int getPlayMode() {
		return mPlayMode;
	}

    /**
     * RADIO only sets the mode and turns off repeat. Other modes repeat except SEQUENCE. An init
     * call into SHUFFLE builds a fresh order without holding the current item. A user change into
     * SHUFFLE holds the current item in slot 0; leaving SHUFFLE maps the queue position back to
     * its list index so the same item stays current: order [2,0,1] at position 0 becomes position
     * 2. Only non-init calls post PlayingModeChangedEvent.
     */
    public void setPlayMode(int playMode, boolean isInit) {
		if (playMode == PLAYBACKSERVICE_MODE_RADIO) {
			mPlayMode = playMode;
            setRepeating(false);
		} else {
            if (playMode == PLAYBACKSERVICE_MODE_SEQUENCE) {
                setRepeating(false);
            } else {
                setRepeating(true);
            }
			if (isInit) {
				if (playMode == PLAYBACKSERVICE_MODE_SHUFFLE) {
					resetShufferOrder(false);
				}
			} else {
				if (mPlayMode != playMode) {
					if (playMode == PLAYBACKSERVICE_MODE_SHUFFLE) {
						resetShufferOrder(true);
					} else if (mPlayMode == PLAYBACKSERVICE_MODE_SHUFFLE) {
						if (mPlayOrderList != null && mPlayOrderList.length > 0) {
							if (mQueueCurrentPos >= 0 && mQueueCurrentPos < mPlayOrderList.length) {
								mQueueCurrentPos = mPlayOrderList[mQueueCurrentPos];
							} else {
								mQueueCurrentPos = 1;
							}
						} else {
							mQueueCurrentPos = -1;
						}
						mPlayOrderList = null;
					}
                    mPlayMode = playMode;
				}
			}
            mPlayMode = playMode;
		}
        if (!isInit) {
            EventBus.getDefault().post(new PlayingModeChangedEvent());
        }
	}

	/**
	 * Cycles from the mode passed in, not mPlayMode: LOOP, SINGLE, SHUFFLE, SEQUENCE, then back to
	 * LOOP. Unknown modes and anything while in RADIO are ignored.
	 */
	public void changeToNextPlayMode(int curMode) {
		int nextMode = -1;
		if (mPlayMode != PLAYBACKSERVICE_MODE_RADIO) {
			if (curMode == PLAYBACKSERVICE_MODE_LOOP) {
				nextMode = PLAYBACKSERVICE_MODE_SINGLE;
			} else if (curMode == PLAYBACKSERVICE_MODE_SINGLE) {
				nextMode = PLAYBACKSERVICE_MODE_SHUFFLE;
			} else if (curMode == PLAYBACKSERVICE_MODE_SHUFFLE) {
				nextMode = PLAYBACKSERVICE_MODE_SEQUENCE;
			} else if (curMode == PLAYBACKSERVICE_MODE_SEQUENCE) {
				nextMode = PLAYBACKSERVICE_MODE_LOOP;
			}
			LogUtils.d(TAG, "changeToNextPlayMode from " + curMode
					+ " to " + nextMode);
			if (nextMode >= 0) {
				setPlayMode(nextMode, false);
			}
		}
	}

	/**
	 * Needs a non-empty list and mQueueCurrentPos already set by the caller. Sets READY, switches
	 * chat channel when the list's channel differs, posts track and state events, and takes audio
	 * focus unless MediaPlayWorker is speaking. It loads the item, then shows the notification;
	 * the flag is set after the load, so a notification hidden by an earlier pause comes back.
	 */
	private void preparePlayItemList() {
		if (mMusicPlayList != null && mMusicPlayList.size() > 0) {
			mPlayState = PLAYBACKSERVICE_PLAYSTATE_READY;

			if (mChannelId != mMusicPlayList.getChannelId()) {
                ChatServiceController.leaveChannel(mChannelId);
                mChannelId = mMusicPlayList.getChannelId();
                EventBus.getDefault().post(new PlayingChannelChangedEvent());
                ChatServiceController.enterChannel(mChannelId);
			}
			
			EventBus.getDefault().post(new PlayingTrackChangedEvent());
			EventBus.getDefault().post(new PlayStateChangedEvent());

			if (mAudioManager != null && !MediaPlayWorker.getInstance().isSpeakingSpeech()) {
				mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			}
			resetMediaPlayer();
			mShowingNotification = true;
			updateNotification();

		} else {
			LogUtils.i(TAG, "要播放的列表长度为空，不能播放！");
		}
	}

	/**
	 * Loads the current item into the player and starts an asynchronous prepare; onPrepared
	 * continues from there. Does nothing without a current item. The player is created once; later
	 * calls reset() it back to idle so a new data source can be set.
	 */
	private void resetMediaPlayer() {
		LogUtils.i(TAG, "resetMediaPlayer()");
        if (mIntercepDialog != null) {
            mIntercepDialog.dismiss();
            mIntercepDialog = null;
        }
		if (getCurrentItem() != null) {
			PlayItemBean itemToPlay = getCurrentItem();
            // Swaps in local copies of the item's URLs before they are read below.
            MyMediaUtils.replaceByLocalUrls(itemToPlay);

			try {
				if (null == mMediaPlayer) {
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setOnCompletionListener(this);
					mMediaPlayer.setOnErrorListener(this);
					mMediaPlayer.setOnPreparedListener(this);
					mMediaPlayer.setOnSeekCompleteListener(this);
					mMediaPlayer.setOnBufferingUpdateListener(this);

					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				} else {
					mMediaPlayer.reset();
				}

                // An item without a source URL is thrown into the catch below and ends in ERROR.
                if (StringUtils.isEmpty(itemToPlay.source_url)) {
					throw new IllegalStateException("wrong state: StringUtils.isEmpty(itemToPlay.source_url) ");
				}

                // On a network where the prompt is needed the player is left reset with no data
                // source; didInterceptPlay asks the user, and its button sets the source and
                // prepares.
                if (!canContinuePlayViaNetwork(mChannelId)) {
                    LogUtils.i(TAG, "播放前需要提示网络状态");
                    didInterceptPlay(itemToPlay.source_url);
                } else {
                    mMediaPlayer.setLooping(false);
                    mMediaPlayer.setDataSource(this, MyMediaUtils.getPlayItemUrl(itemToPlay));
                    mPlayState = PLAYBACKSERVICE_PLAYSTATE_PREPARING;
                    EventBus.getDefault().post(new PlayStateChangedEvent());
                    mMediaPlayer.prepareAsync();
                    LogUtils.d(TAG, "prepare to play " + MyMediaUtils.getPlayItemUrl(itemToPlay));
                }
			} catch (Exception e) {
				e.printStackTrace();
				mPlayState = PLAYBACKSERVICE_PLAYSTATE_ERROR;
				EventBus.getDefault().post(new PlayStateChangedEvent());
			}
		} else {
			LogUtils.d(TAG, "getCurrentItem = null!!!");
		}
	}

	/**
	 * Advances only when the position is within a second of the duration or past it. getCurrentPos
	 * and getDuration return 0 outside PLAYING and PAUSED, so the call MediaPlayer makes after
	 * onError, with state ERROR, sees 0 and 0 and does nothing. Example: 179400 of 180000 ms
	 * differ by 600, so the queue moves on. Queue items with no repeat pause on the first item
	 * after the last; radio items wait in WAITING_NEXT.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (getCurrentItem() != null) {
			LogUtils.i(TAG, "播放完毕 " + getCurrentItem().title
					+ " progress: " + getCurrentPos()
					+ "/" + getDuration());
			if ((Math.abs(getCurrentPos() - getDuration()) < 1000 && getDuration() > 0)
					|| getCurrentPos() > getDuration()) {
				stopPlayProgressTimer();
				if (StringUtils.isEmpty(getCurrentItem().sessionId)) {
					if (toNextQueuePos() == 0 && !isRepeating()) {
						nextAndPause();
						LogUtils.d(TAG, "onCompletion not repeating, pause to end");
					} else {
						next();
						LogUtils.d(TAG, "onCompletion to Next");
					}
				} else { // 电台歌曲播放完毕不会切换到下一首, 只有radio才能驱动切换
					LogUtils.i(TAG, "当前播完的是一首电台歌曲,等着RadioService驱动下一首");
					if (mMediaPlayer != null) {
						mediaPlayer.reset();
					}
					mPlayState = PLAYBACKSERVICE_PLAYSTATE_WAITING_NEXT;
					EventBus.getDefault().post(new PlayStateChangedEvent());
				}
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		LogUtils.i(TAG, "MediaPlayer onError: " + what + " " + extra);
		// Returning false makes MediaPlayer also call onCompletion. The position check there keeps
		// that call from advancing the queue. State changes here only when extra > 0 or extra is
		// MEDIA_ERROR_IO, MEDIA_ERROR_MALFORMED or MEDIA_ERROR_UNSUPPORTED.
		boolean returnVal = false;
		if (extra > 0 || extra == MediaPlayer.MEDIA_ERROR_IO
				|| extra == MediaPlayer.MEDIA_ERROR_MALFORMED || extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
			returnVal = false;
			mPlayState = PLAYBACKSERVICE_PLAYSTATE_ERROR;
			EventBus.getDefault().post(new PlayStateChangedEvent());
			updateNotification();
			stopPlayProgressTimer();
			// Resetting returns the player to idle; with state ERROR, a later resume takes its
			// reload branch.
			mediaPlayer.reset();
		}
		return returnVal;
	}

	/**
	 * If the item has an end time ahead on the wall clock, playback joins it mid-track: duration
	 * 200000 ms ending 50000 ms from now seeks to 150000, with state BUFFERING until
	 * onSeekComplete starts it. Otherwise it starts now with the progress timer. The nextAndPause
	 * flag then pauses; in the BUFFERING case that pause resets the player, so resume later
	 * reloads.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		if (getCurrentItem() != null) {
			LogUtils.i(TAG, "Mediaplayer is prepared");
			long current = System.currentTimeMillis();
			if (getCurrentItem().shouldStopTime > 0 && getCurrentItem().shouldStopTime - current > 0) {
				int seekTo = (int) (getCurrentItem().durationMsec - (getCurrentItem().shouldStopTime - current));
				LogUtils.i(TAG, "MediaPlayer is prepared, need to seek to " + (getCurrentItem().shouldStopTime - current));
				mPlayState = PLAYBACKSERVICE_PLAYSTATE_BUFFERING;
				EventBus.getDefault().post(new PlayStateChangedEvent());
				mediaPlayer.seekTo(seekTo);
			} else {
				mPlayState = PLAYBACKSERVICE_PLAYSTATE_PLAYING;
				EventBus.getDefault().post(new PlayStateChangedEvent());
				mediaPlayer.start();
				startPlayProgressTimer();
				if (getCurrentItem().senseId > 0) {
					LogUtils.i(TAG, "Start to play " + getCurrentItem().title + " " + getCurrentItem().senseId + " " + getCurrentItem().source_url);
				} else if (getCurrentItem().sessionId != null) {
					LogUtils.i(TAG, "Start to play " + getCurrentItem().title + " " + getCurrentItem().sessionId + " " + getCurrentItem().source_url);
				}
			}

			if (mIsPreparedThenPause) {
				mIsPreparedThenPause = false;
				pause(false);
			}
			updateNotification();
		} else {
			LogUtils.i(TAG, "Cannot find current item to play when media player is prepared.");
		}
	}
	/**
	 * Starts playback after the sync seek from onPrepared (BUFFERING) and after a seekTo while
	 * PLAYING; seeks in any other state, such as PAUSED, do not restart playback.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		if (mPlayState == PLAYBACKSERVICE_PLAYSTATE_BUFFERING || mPlayState == PLAYBACKSERVICE_PLAYSTATE_PLAYING) {
			LogUtils.i(TAG, "MediaPlayer seek 完毕，开始播放");
			mPlayState = PLAYBACKSERVICE_PLAYSTATE_PLAYING;
			EventBus.getDefault().post(new PlayStateChangedEvent());
			mediaPlayer.start();
			startPlayProgressTimer();
		} else {
			LogUtils.i(TAG, "MediaPlayer seek 完毕，但是 playState不对：" + mPlayState);
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
	}

	/**
	 * EventBus delivers this on the main thread by its method name. When the radio service
	 * switches session on our channel while nothing plays but the notification still shows, the
	 * list's item is replaced with the new session's song and the player reset, so the
	 * notification and the next resume use the new song. Requires a non-null session and a current
	 * item that is missing or has another session id, compared without case.
	 */
	public void onEventMainThread(HeyRadioService.RadioData.RadioDataDidSwitchCurrentSessionEvent event) {
		if (event.channelId == getCurrentChannelId()) {
			RadioSessionDto session = MediaPlaybackCenter.getInstance().getRadioService().getCurrentPlayingSession(getCurrentChannelId());
			PlayItemBean curItem = getCurrentItem();
			if ((session == null || curItem == null || curItem.sessionId == null || !session.id.equalsIgnoreCase(curItem.sessionId)) &&
					mMusicPlayList != null && !isPlaying() && session != null && mShowingNotification) {
				LogUtils.i(TAG, "虽然没有在播放，因为通知中心还在，偷偷换掉当下正在播放的歌曲为 " + session.song.name);
				ArrayList<PlayItemBean> newlist = new ArrayList<PlayItemBean>();
				PlayItemBean playItem = PlayItemBean.playItemWithRadioSessionDTO(
						session,
						getCurrentChannelId());
				newlist.add(playItem);
				mMusicPlayList.changeItems(newlist);
				mQueueCurrentPos = 0;
				if (mMediaPlayer != null) {
					mMediaPlayer.reset();
				}
				EventBus.getDefault().post(new PlayingTrackChangedEvent());
				updateNotification();
			}
		}
	}

	/**
	 * Returns 0 unless the player exists and is PLAYING or PAUSED, so the player is not asked
	 * while idle, preparing or after a reset.
	 */
	public long getDuration() {
		return mMediaPlayer == null || (mPlayState != PLAYBACKSERVICE_PLAYSTATE_PLAYING && mPlayState != PLAYBACKSERVICE_PLAYSTATE_PAUSED)
				? 0 : mMediaPlayer.getDuration();
	}

	/**
	 * Same state guard as getDuration, so both read 0 together outside PLAYING and PAUSED.
	 */
	public long getCurrentPos() {
		return mMediaPlayer == null || (mPlayState != PLAYBACKSERVICE_PLAYSTATE_PLAYING && mPlayState != PLAYBACKSERVICE_PLAYSTATE_PAUSED)
				? 0 : mMediaPlayer.getCurrentPosition();
	}
	
	private boolean mIsVisualEnable;

	/**
	 * Written by the Visualizer's FFT callback and read by mUpdateTimeTask for the next position
	 * event.
	 */
	private float mCurFrequency;

	/**
	 * Removing pending ticks first keeps repeated starts from stacking extra loops. With
	 * visualization on, a Visualizer is bound once to the player's audio session with FFT capture
	 * at half the maximum rate; a RuntimeException from it is swallowed and ticking goes on. With
	 * it off, ticks come each second and the Visualizer is disabled.
	 */
	private void startPlayProgressTimer() {
		mProgressHandler.removeCallbacks(mUpdateTimeTask);
        if (isVisualEnable()) {
            try {
                if (mVisualizer == null && mMediaPlayer != null) {
                    mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
                    mVisualizer.setDataCaptureListener(
                            new Visualizer.OnDataCaptureListener() {
                                public void onWaveFormDataCapture(Visualizer visualizer, byte[] wave, int samplingRate) {
                                }
                                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                                	mCurFrequency = frequencyFromByte(fft);
                                }
                            }, Visualizer.getMaxCaptureRate() / 2, false, true );
                    LogUtils.i(TAG, "把Visualizer绑定到了MediaPlayer上啦");
                }
                if (mVisualizer != null) {
                    mVisualizer.setEnabled(true);
                }
            } catch (RuntimeException ex) {
            }
            mProgressHandler.postDelayed(mUpdateTimeTask, 100);
        } else {
            mProgressHandler.postDelayed(mUpdateTimeTask, 1000);
            if (mVisualizer != null) {
                mVisualizer.setEnabled(false);
            }
        }
	}
	
	/**
	 * Sums the FFT bytes as signed values, so the result is a raw total that can be negative: [3,
	 * -1, 2] gives 4.
	 */
	private float frequencyFromByte(byte[] fft) {
        float total = 0f;
           
        for (int i = 0; i < fft.length; i++) {
            total += (float)fft[i];
        }
        
        return total;
    }

	/**
	 * The Visualizer is only disabled here; stop releases it.
	 */
	private void stopPlayProgressTimer() {
		mProgressHandler.removeCallbacks(mUpdateTimeTask);
		if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
        }
	}
	/**
	 * Allows play on channel 75, after the prompt was already shown, on Wi-Fi, or when no mobile
	 * network is up, including no network at all. Only a mobile connection before any prompt
	 * returns false.
	 */
	private boolean canContinuePlayViaNetwork(long channelId) {
		boolean canPlay = true;
		if (channelId == 75) {
			LogUtils.i(TAG, "是离线音乐频道可以播放");
		} else if (mshownNoWiFiConnect) {
			LogUtils.i(TAG, "已经提示过非Wi-Fi环境了，不检查了");
		} else {
			LogUtils.i(TAG, "isWifi: " + isWifi() + " isMobile: "+ isMobile());
			if (isWifi()) {

			} else if (isMobile()) {
				LogUtils.i(TAG, "当前为移动网络，需要提示");
				canPlay = false;
			}
		}
		return canPlay;
	}
	/**
	 * Ringing pauses with auto-resume; idle resumes only if that ringing pause happened. Other
	 * call states change nothing.
	 */
	PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	    	if (state == TelephonyManager.CALL_STATE_RINGING) {
	    		// 手机响铃
	    		temporarilyPausePlayback();
	        } else if (state == TelephonyManager.CALL_STATE_IDLE) { // 手机从通话状态中恢复
	        	autoResumeTempPlayback();
	        }
	    	super.onCallStateChanged(state, incomingNumber);
	    }
	};

	/**
	 * Whether updateNotification shows the notification; pause, stop and preparePlayItemList set
	 * it.
	 */
	private boolean mShowingNotification = false;

	/**
	 * Routes button broadcasts to the public controls. PAUSE is matched without case, the rest
	 * exactly. PLAYPAUSE follows isPlaying, so pressing it while preparing pauses.
	 */
	private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtils.i(TAG, "Receive notification action: " + action);
			if (!TextUtils.isEmpty(action)) {
				if (action.equalsIgnoreCase(PLAYBACK_ACTION_PAUSE)) {
					pause(false);
				} else if (action.equals(PLAYBACK_ACTION_PLAYPAUSE)) {
					if (isPlaying()) {
						pause(false);
					} else {
						resume();
					}
				} else if (action.equals(PLAYBACK_ACTION_STOP)) {
					stop();
				} else if (action.equals(PLAYBACK_ACTION_NEXT)) {
					next();
				}
			}
		}
	};

	/**
	 * Fires when audio is about to move to the loudspeaker, for example when headphones are
	 * unplugged; pauses only if there is something to pause.
	 */
	private BroadcastReceiver mNoiseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent
					.getAction())) {
				LogUtils.i(TAG, "played through the speaker，暂停播放");
				if (canPause()) {
					pause(false);
				}
			}
		}
	};

	/**
	 * 锁屏时如果还在播放，在锁屏上显示播放控制
	 */
	private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
		// Launches the lock-screen controls with the current title and artist only while playing.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isPlaying() && getCurrentItem() != null) {
				Intent lockIntent = new Intent(context, LockScreenActivity.class);
				lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				lockIntent.putExtra("title", getCurrentItem().title);
				lockIntent.putExtra("author", getCurrentItem().artist_name);
				startActivity(lockIntent);
			}
		}
	};

	/**
	 * Service context for code inside the receivers below, where this refers to the receiver.
	 */
	Context serviceContext = this;
	/**
	 * Wi-Fi clears the prompt flag so the next non-Wi-Fi change prompts again, drops the dialog
	 * reference and cancels the notice. Any other network, including none, pauses a READY,
	 * PREPARING or PLAYING service once, sets the flag and shows a dialog whose button resumes;
	 * while the app is in the background a notice is shown too.
	 */
	private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (NetworkUtils.isWifi(context)) { // wifi
				mshownNoWiFiConnect = false;
                mIntercepDialog = null;
                LogUtils.i(TAG, "Wi-Fi已连上，准备好下次提示");
                // cancel intercepting notification
                NotificationUtils.cancelNotification(PLAYBACKSERVICE_INTERCEPTING_NOTIFICATION_ID);
			} else {
                LogUtils.i(TAG, "不是Wi-Fi网络，可能需要暂停一下");
                // 移动网络
                if (mPlayState != PLAYBACKSERVICE_PLAYSTATE_PLAYING
                        && mPlayState != PLAYBACKSERVICE_PLAYSTATE_PREPARING
                        && mPlayState != PLAYBACKSERVICE_PLAYSTATE_READY) {
                    LogUtils.i(TAG, "网络变化时，currentPlayState: " + getPlayState());
                    // 不在播放，不需要提示
                } else {
                    // pause
                    if (mshownNoWiFiConnect) {
                        // 已经提示过了
                    } else {
                        LogUtils.i(TAG, "暂停音乐播放，因为网络转到非Wi-Fi了");
                        pause(false);
                        LogUtils.i(TAG, "现在是非Wi-Fi网络状态也还没有提示过, set mshownNoWiFiConnect = true");
                        mshownNoWiFiConnect = true;
                        // The dialog needs a current activity; without one only the log line is
                        // written, and the flag is still set.
                        Activity activity = SameApplication.sameApp.getCurrentActivity();
                        if (activity != null && mIntercepDialog == null) {
                            LogUtils.i(TAG, "网络变化，所以弹出提示框了");
                            mIntercepDialog = DialogUtils.showDialog(activity,
                                    activity.getString(R.string.dialog_title_network_change),
                                    activity.getString(R.string.dialog_content_network_change),
                                    new DialogUtils.DialogButton[] {
                                            new DialogUtils.DialogButton() {

                                                @Override
                                                public String getTitle() {
                                                    return activity.getString(R.string.dialog_action_network_change);
                                                }

                                                @Override
                                                public int getStyle() {
                                                    return STYLE_NORMAL;
                                                }

                                                @Override
                                                public void onClick(Dialog dialog) {
                                                    resume();
                                                }
                                            },
                                            null
                                    });
                        } else {
                            LogUtils.i(TAG, "连个Activity都没有，怎么show 音乐播放的dialog: " + activity + " currentDialog: " + mIntercepDialog);
                        }

                        // The notice is built on first use; its content view is rebuilt and
                        // reposted on each prompt.
                        if (SameApplication.isAppInBackground) {
                            LogUtils.i(TAG, "App is at background, show notification");
                            if (mIntercepNotification == null) {

                                mIntercepNotification = new Notification.Builder(serviceContext).setSmallIcon(R.drawable.logo).setContentTitle(getCurrentItem().title).getNotification();
                                mIntercepNotification.icon = R.drawable.same_icon_30_30;

                                mIntercepNotification.defaults = Notification.DEFAULT_LIGHTS;

                                mIntercepNotification.when = System.currentTimeMillis();

                                Intent homepageIntent = new Intent(context.getApplicationContext(),
                                        NewHomepageActivity.class);
                                homepageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, homepageIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                mIntercepNotification.setLatestEventInfo(context.getApplicationContext(), context.getString(R.string.dialog_title_network_change), context.getString(R.string.dialog_content_network_change), contentIntent);
                            }
                            final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_notification_msg);
                            rv.setTextViewText(R.id.msg_title, context.getString(R.string.dialog_title_network_change));
                            rv.setTextViewText(R.id.msg, context.getString(R.string.dialog_content_network_change));
                            mIntercepNotification.contentView = rv;
                            NotificationUtils.showNotification(PLAYBACKSERVICE_INTERCEPTING_NOTIFICATION_ID, mIntercepNotification);
                        } else {
                            LogUtils.i(TAG, "App is not at background, do not show notification");
                        }
                    }
                }
			}
		}
	};
	private Notification mIntercepNotification;
    private Visualizer mVisualizer;

	/**
	 * Counts a Wi-Fi network that is still connecting as Wi-Fi.
	 */
	private boolean isWifi() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi != null && mWifi.isConnectedOrConnecting();
	}

	/**
	 * Counts a mobile network that is still connecting as mobile.
	 */
	private boolean isMobile() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mMobile != null && mMobile.isConnectedOrConnecting();
	}



	/**
	 * Created with the service, so the progress ticks run on the thread that created it.
	 */
	private Handler mProgressHandler = new Handler();
    /**
     * Each run posts a position event and reschedules itself every 100 ms or each second; with no
     * player it stops the timer and the loop ends. Past 10 seconds in, an item with a positive id
     * not yet marked is reported as listened.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mMediaPlayer != null) {
				PlayPositionChangedEvent event = new PlayPositionChangedEvent();
				event.currentPosition = getCurrentPos();
				event.duration = getDuration();
                if (event.currentPosition > 10000) {
                    if (getCurrentItem().id > 0 && !getCurrentItem().hasMarkListened) {
                        LogUtils.i(TAG, "markPlayItemHasListened: " + getCurrentItem().title + " " + getCurrentItem().id);
                        markPlayItemHasListened(getCurrentItem());
                    }
                }

				if (isVisualEnable()) {
					event.frequence = mCurFrequency;
				}

				EventBus.getDefault().post(event);

				if (isVisualEnable()) {
                    mProgressHandler.postDelayed(this, 100);
                } else {
                    mProgressHandler.postDelayed(this, 1000);
				}
            } else {
                stopPlayProgressTimer();
            }
        }
    };

	/**
	 * HTTP helper used only by markPlayItemHasListened.
	 */
	private HttpAPI.HttpAPIShortcuts mHttp = new HttpAPI.HttpAPIShortcuts(SameApplication.getAppContext());

	/**
	 * Once true, non-Wi-Fi playback goes on without prompting until Wi-Fi connects again or the
	 * service is recreated.
	 */
	private boolean mshownNoWiFiConnect = false;

	/**
	 * Pauses first, which resets the player because the state is not PLAYING, then sets the flag
	 * and shows the dialog. The button clears the dialog reference, sets the given URL as data
	 * source on the idle player and prepares, so onPrepared continues as usual. With no activity
	 * nothing is shown, but the flag is set, so the next resume plays without asking.
	 */
	private void didInterceptPlay(final String toPlaySourceURL) {
		if (mshownNoWiFiConnect) {
			LogUtils.i(TAG, "didInterceptPlay 已经弹出过打断对话框了");
		} else {
			pause(false);
            LogUtils.i(TAG, "现在是非Wi-Fi网络状态也还没有提示过, set mshownNoWiFiConnect = true");
            mshownNoWiFiConnect = true;
            Activity activity = SameApplication.sameApp.getCurrentActivity();
            if (activity != null && mIntercepDialog == null) {
                final PlaybackService service = this;
                mIntercepDialog = DialogUtils.showDialog(activity,
                        activity.getString(R.string.dialog_title_network_change),
                        activity.getString(R.string.dialog_content_network_change),
                        new DialogUtils.DialogButton[] {
                                new DialogUtils.DialogButton() {

                                    @Override
                                    public String getTitle() {
                                        return activity.getString(R.string.dialog_action_network_change);
                                    }

                                    @Override
                                    public int getStyle() {
                                        return STYLE_NORMAL;
                                    }

                                    @Override
                                    public void onClick(Dialog dialog) {
                                        mIntercepDialog = null;
                                        try {
                                            mMediaPlayer.setLooping(false);
                                            mMediaPlayer.setDataSource(service, Uri.parse(toPlaySourceURL));
                                            mPlayState = PLAYBACKSERVICE_PLAYSTATE_PREPARING;
                                            EventBus.getDefault().post(new PlayStateChangedEvent());
                                            mMediaPlayer.prepareAsync();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            mPlayState = PLAYBACKSERVICE_PLAYSTATE_ERROR;
                                            EventBus.getDefault().post(new PlayStateChangedEvent());
                                        }
                                    }
                                },
                                null
                        });
            } else {
                LogUtils.i(TAG, "连个Activity都没有，怎么show 音乐播放的dialog");
            }
		}
		

	}
	
	/**
	 * Needs positive item and channel ids; with channel 0 the flag stays unset and each tick past
	 * 10 seconds calls again without sending. The flag is set before the request so later ticks
	 * send no duplicate. The POST runs on a new thread to keep it off the handler's thread;
	 * channel 12 and song 34 give ":mobile:/track/music/play/channel/12/song/34".
	 */
	private void markPlayItemHasListened(final PlayItemBean playItem) {
		if (playItem.id > 0 && mChannelId > 0) {
			playItem.hasMarkListened = true;
			new Thread() {

				@Override
				public void run() {
					mHttp.postEmptyDTOTransparent(
							String.format(
									":mobile:/track/music/play/channel/%s/song/%s",
									mChannelId, playItem.id), null, null);
				}

			}.start();

		}
	}
}
