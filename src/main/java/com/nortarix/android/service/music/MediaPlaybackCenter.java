/*
 * Single app-wide entry point for playback. UI calls go through getInstance() and are forwarded to
 * a bound PlaybackService or HeyRadioService. Both services are bound lazily on the application
 * context. A request made before binding stores a completion Runnable, and the ServiceConnection
 * reruns that same request once onServiceConnected delivers the binder. The center also tracks
 * what is playing: mRefrencePath for lists and single items, mChannelId for radio. It clears both
 * on stop, unbind or disconnect. Playlists that need network data are loaded first through
 * MusicPlayList.initLoad, and a repeat request for the same path is ignored while that load runs.
 */
package com.nortarix.android.service.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.bean.RadioSessionDto;
import com.nortarix.android.service.radio.HeyRadioService;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;

import de.greenrobot.event.EventBus;

public class MediaPlaybackCenter {

    /**
     * Eagerly created singleton; all state below is shared by every caller of getInstance().
     */
    private static MediaPlaybackCenter ourInstance = new MediaPlaybackCenter();

    private static final String TAG = MediaPlaybackCenter.class.getSimpleName();

    public static MediaPlaybackCenter getInstance() {
        return ourInstance;
    }

    private MediaPlaybackCenter() {
    }

    /**
     * Set only in onServiceConnected and cleared in onServiceDisconnected; null until the first
     * request binds the service.
     */
    private PlaybackService mPlaybackService;
    /**
     * Decides whether a request runs now or is deferred until the connection arrives.
     */
    private boolean mPlaybackBound = false;
    /**
     * Holds only one deferred request: a second request before connection replaces the first, so
     * only the latest one runs.
     */
    private Runnable mStartCompltion = null;

    private HeyRadioService mRadioService;
    private boolean mRadioBound = false;
    /**
     * Same single-slot deferral for the radio service connection.
     */
    private Runnable mRadioStartCompletion = null;

    // 播放列表生成时需要联网获取数据时
    private String mPrepareingReference;  // 尝试开始播放，但是数据还没有准备好，这时将开始播放的值保存下来
    /**
     * Cleared in onDone of the initial load, whether the load succeeded or failed.
     */
    private boolean mPreparingPlaylist = false;  // 是否正在生成播放列表


    private String mRefrencePath;  // 通过这个参数来区别不同播放
    /**
     * A value of 0 means no channel; stopPlaying, unbindPlaybackService and a disconnect all reset
     * it to 0.
     */
    private long mChannelId;   // 当前播放的电台

    public PlaybackService getService() {
        return mPlaybackService;
    }

    public HeyRadioService getRadioService() {
        return mRadioService;
    }

    public PlayItemBean nowPlayingItem() {
        if (mPlaybackService != null) {
            return mPlaybackService.getCurrentItem();
        }
        return null;
    }

    /**
     * Returns false when no service is bound or it has no playlist; otherwise asks the playlist
     * whether it is a radio list.
     */
    public boolean isPlayingRadio() {
        return getService() != null && getService().getPlayList() != null ? getService().getPlayList().isRadio() : false;
    }


    /**
     * 获取正在播放的path
     * @return
     */
    public String nowPlayingReferencePath() {
        return mRefrencePath;
    }

    public String nowPreparingReferencePath() {
        return mPrepareingReference;
    }

    /**
     *  正在播放的电台 radio
     * @return
     */
    public long nowPlayingChannelId() {
        return mChannelId;
    }


    /**
     *
     * @return 是否有正在播放的音乐列表（包括电台）
     */
    public boolean isPlayingWithPath() {
        // playRadioInChannel sets mRefrencePath to null, so this returns false while radio plays.
        return StringUtils.isNotEmpty(mRefrencePath);
    }

    public boolean isInRadioChannel(long channelId) {
        boolean ret = false;
        if (getService() != null && getService().getPlayList() != null && getService().getPlayList().isRadio()) {
            if (channelId == getService().getPlayList().getChannelId()) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * For radio, the path is compared exactly with the channel URI from getRadioPlayRefereceUrl.
     * Otherwise it is compared case-insensitively with mRefrencePath, and an empty stored path
     * never matches.
     */
    public boolean isPlayingWithRefrencePath(String refrencePath) {
        boolean ret = false;
        if (isPlayingRadio()) {
            ret = getRadioPlayRefereceUrl().toString().equals(refrencePath);
        } else if (TextUtils.isEmpty(mRefrencePath)) {
            ret = false;
        } else if (mRefrencePath.equalsIgnoreCase(refrencePath)) {
            ret = true;
        }
       return ret;
    }

    /**
     * Returns -1 when no service is bound; play mode and play state below use the same -1
     * convention.
     */
    public long getCurrentPlayPos() {
        long pos = -1;
        if (getService() != null) {
            pos = getService().getCurrentPos();
        }
        return pos;
    }

    public int getPlayMode() {
        return getService() == null ? -1 : getService().getPlayMode();
    }

    public int getPlayState() {
        return getService() == null ? -1 : getService().getPlayState();
    }

    public boolean isPlaying() {
        return getService() == null ? false : getService().isPlaying();
    }

    public boolean isPlayingItem(PlayItemBean item) {
        return getService() != null && nowPlayingItem() != null && item != null && item.equals(nowPlayingItem());
    }


    /**
     * When item is the sense already loaded, this toggles: it pauses if playing and resumes
     * otherwise. Any other item, or an unbound service, starts fresh through stopAndPlayItem.
     */
    public void requestPlayOneSense(PlayItemBean item) {
        if (item != null) {
            if (getService() != null) {
                PlaybackService service = getService();
                if (service.isPlayingThisSense(item)) {
                    if (service.isPlaying()) {
                        service.pause(false);
                    } else {
                        service.resume();
                    }
                }  else {
                    stopAndPlayItem(item);
                }
            } else {
                stopAndPlayItem(item);
            }
        }
    }

    public void stopAndPlayItem(PlayItemBean item) {
        if (item != null) {
            // Falls back to the sense URI built from senseId when the item has no reference URL,
            // so isPlayingWithRefrencePath can still match it.
            mRefrencePath = item.refrence_url != null ? item.refrence_url : SameUrlHandler.getSameSenseUriString(item.senseId);
            if (!mPlaybackBound) {
                // Not bound yet, so this binds the service and replays this same call from
                // onServiceConnected.
                startPlaybackService(new Runnable() {
                    @Override
                    public void run() {
                        stopAndPlayItem(item);
                    }
                });
            } else {
                if (getService() != null) {
                    LogUtils.i(TAG, "Will play single item: " + item.title);
                    // Wraps the one item in its own playlist, because the service plays lists.
                    MusicPlayList playList = new MusicPlayList(item, mRefrencePath, item.channelId, false);
                    mPlaybackService.play(playList);
                }
            }
        } else {
            ToastUtil.showToast(SameApplication.getAppContext(), "歌曲信息出错，无法播放音乐", Toast.LENGTH_SHORT);
            LogUtils.d(TAG, "stopAndPlayItem item = null ");
        }
    }

    public void playMusicList(final MusicPlayList musicPlayList) {
        if (musicPlayList != null) {
            // Ignores a repeat request for the path whose initial load is still running, e.g. a
            // second tap before the network data arrives.
            if (musicPlayList.getReferencePath().equals(mPrepareingReference) && mPreparingPlaylist) {
                LogUtils.i(TAG, "已经在准备播放 " + mPrepareingReference);
                return;
            }
            // Lists that need network data are loaded first. mPrepareingReference is never
            // cleared, so nowPreparingReferencePath keeps returning the last prepared path.
            if (musicPlayList.needInitLoad()) {
                mPrepareingReference = musicPlayList.getReferencePath();
                mPreparingPlaylist = true;
                musicPlayList.initLoad(new MusicPlayList.LoadMoreFinishListener() {
                    @Override
                    public void onLoadMoreSuccess() {
                        LogUtils.d(TAG, "playMusicList init load finish to start");
                        startPlayMusicList(musicPlayList);
                    }

                    @Override
                    public void onLoadMoreFail() {
                        LogUtils.d(TAG, "playMusicList init load fail");
                        ToastUtil.showToast(SameApplication.getAppContext(), "播放列表为空，无法播放音乐", Toast.LENGTH_SHORT);
                        // A failed load also clears the current playing identity through
                        // stopPlaying.
                        stopPlaying();
                    }

                    @Override
                    public void onDone() {
                        mPreparingPlaylist = false;
                    }
                });
                LogUtils.d(TAG, "playMusicList prepare to init load");
            } else {
                LogUtils.d(TAG, "playMusicList star to play");
                startPlayMusicList(musicPlayList);
            }
        } else {
            ToastUtil.showToast(SameApplication.getAppContext(), "播放列表为空，无法播放音乐", Toast.LENGTH_SHORT);
        }
    }


    /**
     * Does nothing when either the ID URL or the reference path is empty; the reference path
     * identifies the list in later comparisons.
     */
    public void playSensesIdsList(String title, String sensesIdUrl, String refrencePath, boolean isShuffle) {
        if (!TextUtils.isEmpty(sensesIdUrl) && !TextUtils.isEmpty(refrencePath)) {
            MusicPlayList musicPlayList = new MusicPlayList(title, refrencePath, isShuffle, sensesIdUrl);
            playMusicList(musicPlayList);
        }
    }

    public void playSensesFlow(String title, String refrencePath, String sensesFlowUrl, Object[] sensesFlowArgs, boolean isShuffle) {
        if (!TextUtils.isEmpty(sensesFlowUrl) && !TextUtils.isEmpty(refrencePath)) {
            MusicPlayList musicPlayList = new MusicPlayList(title, refrencePath, isShuffle, sensesFlowUrl, sensesFlowArgs);
            playMusicList(musicPlayList);
        }
    }

    /**
     * Binds HeyRadioService on first use and replays this call once connected.
     */
    public void enterRadio(final long channelId) {
        if (!mRadioBound) {
            startRadioService(new Runnable() {
                @Override
                public void run() {
                    enterRadio(channelId);
                }
            });
        } else {
            LogUtils.i(TAG, "进入电台 " + channelId);
            getRadioService().enterRadio(channelId);
        }
    }

    public void quitRadio(final long channelId) {
        LogUtils.i(TAG, "退出电台 " + channelId);
        if (getRadioService() != null) {
            getRadioService().quitRadio(channelId);
        }
    }

    /**
     * Needs the radio service already bound, because the session comes from it; enterRadio is the
     * method here that binds it. A null session, or a startTimestamp of 0 or less, means nothing
     * to play. mRefrencePath is cleared and mChannelId set, so only the radio identity is current.
     */
    public void playRadioInChannel(final long channelId) {
        LogUtils.i(TAG, "playRadioInChannel： " + channelId);
        if (getRadioService() == null) {
            LogUtils.i(TAG, "没有启动radioService，无法播放 " + channelId);
        } else {
            RadioSessionDto session = getRadioService().getCurrentPlayingSession(channelId);
            if (session == null) {
                LogUtils.i(TAG, "获取不到现在应该播放的session");
                return;
            } else if (session.startTimestamp <= 0) {
                LogUtils.i(TAG, "频道 "  + channelId + "没有可以播放的session，不能播放");
                return;
            }
            // Built before binding, but the deferred replay calls this method again and rebuilds
            // the item from a fresh session.
            final PlayItemBean playItem = PlayItemBean.playItemWithRadioSessionDTO(session, channelId);
            if (!mPlaybackBound) {
                startPlaybackService(new Runnable() {
                    @Override
                    public void run() {
                        playRadioInChannel(channelId);
                    }
                });
            } else {
                mRefrencePath = null;
                mChannelId = channelId;
                mPlaybackService.playRadioItem(playItem, channelId);
            }
        }
    }


    /**
     * 正在播放的电台，如果不是电台则返回null
     * @return
     */
    public Uri getRadioPlayRefereceUrl() {
        Uri ret = null;
        if (getService() != null && getService().getPlayList() != null && getService().getPlayList().isRadio()) {
            long channelId =  getService().getPlayList().getChannelId();
            ret = Uri.parse(SameUrlHandler.getSameChannelUriString(channelId));
        }
        return ret;
    }

    /**
     * 加载更多列表
     * @param listener
     */
    public void loadPlaylistMore(final MusicPlayList.LoadMoreFinishListener listener) {
        // Runs only while an item is current. The wrapper forwards each callback to listener,
        // which may be null.
        if (getService() != null && getService().getCurrentItem() != null) {
            getService().getPlayList().loadMore(new MusicPlayList.LoadMoreFinishListener() {
                public void onLoadMoreSuccess() {
                    // rebuild the shuffle order with the newly loaded items
                    if (getPlayMode() == PlaybackService.PLAYBACKSERVICE_MODE_SHUFFLE) {
                        getService().resetShufferOrder(true);
                    }
                    if (listener != null) {
                        listener.onLoadMoreSuccess();
                    }
                }

                @Override
                public void onDone() {
                    if (listener != null) {
                        listener.onDone();
                    }
                }

                @Override
                public void onLoadMoreFail() {
                    if (listener != null) {
                        listener.onLoadMoreFail();
                    }
                }
            });
        }
    }

    public void pause() {
        if (getService() != null) {
            getService().pause(false);
        }
    }

    public void resume() {
        if (getService() != null) {
            getService().resume();
        }
    }

    /**
     * Chooses by canPause rather than isPlaying, so the service's own idea of a pausable state
     * picks the action.
     */
    public void resumeOrPauseCurrentPlay() {
        if (getService() != null) {
            if (getService().canPause()) {
                getService().pause(false);
            } else {
                getService().resume();
            }
        }
    }

    public void next() {
        if (getService() != null) {
            getService().next();
        }
    }

    public void previous() {
        if (getService() != null) {
            getService().previous();
        }
    }

    public void seekTo(int msec) {
        if (getService() != null) {
            getService().seekTo(msec);
        }
    }

    public void playSongAtListPos(int pos) {
        if (getService() != null) {
            getService().playSongAtListPos(pos);
        }
    }

    public PlayItemBean getItemAt(int pos) {
        return getService() == null ? null : getService().getItemAt(pos);
    }

    public void changeToNextMode() {
        if (getService() != null) {
            getService().changeToNextPlayMode(getService().getPlayMode());
        }
    }

    /**
     * With no service bound, this also drops any deferred start, so a pending bind will not begin
     * playback. The channel-changed event is posted in both cases, so subscribers learn that the
     * playing identity was cleared.
     */
    public void stopPlaying() {
        if (getService() != null) {
            getService().stop();
        } else {
            mStartCompltion = null;
        }
        mChannelId = 0;
        mRefrencePath = null;
        EventBus.getDefault().post(new PlaybackService.PlayingChannelChangedEvent());
    }

    /**
     * Pauses only when something is actually playing; resumeTempPlayback later hands back to the
     * service's autoResumeTempPlayback.
     */
    public void temporarilyPausePlayback() {
        if (getService() != null && getService().isPlaying()) {
            getService().temporarilyPausePlayback();
        } else {
            LogUtils.i(TAG, "没有在播放任何音乐，不会自动暂停");
        }
    }

    public void resumeTempPlayback() {
        if (getService() != null) {
            getService().autoResumeTempPlayback();
        }
    }

    /**
     * Clears the identity and unbinds only when a service is connected; the radio service stays
     * bound.
     */
    public void unbindPlaybackService() {
        if (getService() != null) {
            mChannelId = 0;
            mRefrencePath = null;
            stopPlaybackService();
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // Stores the service and sets mPlaybackBound before running the deferred completion,
            // so the replayed request takes the direct path instead of binding again.
            PlaybackService.PlaybackServiceBinder binder = (PlaybackService.PlaybackServiceBinder) service;
            mPlaybackService = binder.getService();
            mPlaybackBound = true;
            LogUtils.i(TAG, "Did start playback service");
            if (mStartCompltion != null) {
                mStartCompltion.run();
                mStartCompltion = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On a disconnect, both the binding and the playing identity are reset, so the next
            // request binds again.
            mPlaybackBound = false;
            mPlaybackService = null;
            mChannelId = 0;
            mRefrencePath = null;
            LogUtils.i(TAG, "Did disconnect PlaybackService");
        }
    };


    private ServiceConnection mRadioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // Same order as the playback connection: mark the service as bound first, then replay
            // the stored radio request once.
            HeyRadioService.HeyRadioServiceBinder binder = (HeyRadioService.HeyRadioServiceBinder) service;
            mRadioService = binder.getService();
            mRadioBound = true;
            LogUtils.i(TAG, "Did start radio service");
            if (mRadioStartCompletion != null) {
                mRadioStartCompletion.run();
                mRadioStartCompletion = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mRadioBound = false;
            mRadioService = null;
            LogUtils.i(TAG, "Did disconnect RadioService");
        }
    };


    private void startPlaybackService( Runnable completion) {
        if (!mPlaybackBound) {
            LogUtils.i(TAG, "Need start PlaybackService");
            Intent intent = new Intent(SameApplication.getAppContext(), PlaybackService.class);
            // The completion is stored before bindService because onServiceConnected reads it.
            mStartCompltion = completion;
            SameApplication.getAppContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void stopPlaybackService() {
        if (mPlaybackBound) {
            // Clearing the flag first sends later requests down the bind path again.
            mPlaybackBound = false;
            SameApplication.getAppContext().unbindService(mConnection);
        }
    }


    /**
     * Sets the identity from the list, then binds if needed and replays itself. An empty list
     * shows a toast and calls stopPlaying, which clears the identity.
     */
    private void startPlayMusicList(final MusicPlayList musicPlayList) {
        if (musicPlayList.size() > 0) {
            mRefrencePath = musicPlayList.getReferencePath();
            mChannelId = musicPlayList.getChannelId();
            if (!mPlaybackBound) {
                startPlaybackService(new Runnable() {
                    @Override
                    public void run() {
                        startPlayMusicList(musicPlayList);
                    }
                });
            } else {
                if (getService() != null) {
                    LogUtils.i(TAG, "Will play items: " + musicPlayList.size());
                    mPlaybackService.play(musicPlayList);
                }
            }
        } else {
            ToastUtil.showToast(SameApplication.getAppContext(), "播放列表为空，无法播放音乐", Toast.LENGTH_SHORT);
            stopPlaying();
        }
    }


    // radio service
    private void startRadioService( Runnable completion) {
        if (!mRadioBound) {
            LogUtils.i(TAG, "Need start RadioService");
            Intent intent = new Intent(SameApplication.getAppContext(), HeyRadioService.class);
            mRadioStartCompletion = completion;
            SameApplication.getAppContext().bindService(intent, mRadioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Counterpart to startRadioService; clearing mRadioBound makes the next enterRadio bind again.
     */
    private void stopRadioService() {
        if (mRadioBound) {
            mRadioBound = false;
            SameApplication.getAppContext().unbindService(mRadioConnection);
        }
    }




}
