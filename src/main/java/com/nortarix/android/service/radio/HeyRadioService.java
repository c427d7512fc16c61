/*
 * Keeps a time-based schedule of radio sessions (songs with absolute start and end times) for
 * every channel a client has entered, and keeps the shared playback center in step with it.
 * Clients bind, then call enterRadio and quitRadio, which add and release per-channel RadioData
 * entries by reference count; started intents trigger refreshes of sessions, personal orders or
 * liked flags. Fetched lists are converted to absolute timestamps, sorted and stored, then
 * scheduleSessions decides whether the player must switch to the scheduled session, seek to catch
 * up, or wait, and arms timers on a main-thread Handler. Playback EventBus events set or clear
 * mPlayChannelId, which every timer path reads, and the service stops itself once no channel is
 * retained.
 */
package com.nortarix.android.service.radio;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.nortarix.android.activity.BaseActivity;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.bean.RadioSessionDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * All scheduling state lives in mRadioMap and mPlayChannelId, and is changed from Handler messages
 * and EventBus main-thread callbacks on the Looper that created the service.
 */
public class HeyRadioService extends Service {

    private static final String TAG = HeyRadioService.class.getSimpleName();

    // 无条件刷新upcoming
    public static final int DURATION_UPCOMING = 60 * 1000;
    private long mLastUpComingTime;

    /**
     * 当时间差 > LEGAL_OFFSET 时，认为偏差太大，开始追歌
     */
    public static final int LEGAL_OFFSET = 5 * 1000;
    /**
     * Id of the radio channel the playback center is playing, or -1 when none. It is adopted only
     * from playback events and reset by clearPlayingChannelMsg, and every timer handler works
     * against it.
     */
    private long mPlayChannelId = -1L;

    /**
     * Maps channel id to its cached schedule. An entry exists while some client has entered the
     * channel, or while it is still playing after the last quit. clearRadio replaces the whole
     * map, so late HTTP callbacks for old channels find nothing and drop their results.
     */
    private HashMap<Long, RadioData> mRadioMap = new HashMap<>();

    private HttpAPI.HttpAPIShortcuts mHttp = new HttpAPI.HttpAPIShortcuts(this);

    private boolean mUserPause = false;
    /**
     * When true, the next songTrailer call resets it and returns without speaking, which skips one
     * announcement.
     */
    private boolean mIsFirstIntoRadioFragment = false;

    /**
     * Reused for every announcement, and emptied at the start of each songTrailer call.
     */
    private StringBuilder mSpeckSb = new StringBuilder();
    /**
     * Id of the last session announced, so a session is spoken at most once even if the trailer
     * timer fires again. It starts empty, and no session id is expected to match that.
     */
    private String mLastSongTrailerSessionId = "";

    /**
     * Hands clients the service instance itself, so they call enterRadio, quitRadio and the
     * getters directly.
     */
    public class HeyRadioServiceBinder extends Binder {
        public HeyRadioService getService() {
            return HeyRadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.i(TAG, "Client has been bound to RadioService");
        // A new binder is returned per bind, but each one resolves to the same service.
        return new HeyRadioServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.i(TAG, "Client has been unbound from RadioService");
        // Returning false means onRebind is not delivered when clients bind again after all have
        // unbound.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration is required for the onEventMainThread handlers below, and it is balanced by
        // the unregister in onDestroy.
        EventBus.getDefault().register(this);
        LogUtils.i(TAG, "RadioService has been created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        LogUtils.i(TAG, "RadioService destroyed");
    }

    private Uri mSongUri;
    private Visualizer mVisualizer;
    private float mCurFrequency;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, which this check
        // turns into a no-op.
        if (intent != null) {
            int op = intent.getIntExtra(RadioOperation.RADIO_OPERATION, -1);
            // An intent without an operation extra only keeps the service running.
            if (op == -1) return START_STICKY;
            if (op == RadioOperation.RADIO_OPERATION_REQUEST_REFRESH_SESSION) {
                // 刷新电台的session列表
                long channelId = intent.getLongExtra("channel_id", -1L);
                // Non-positive ids, including the -1 default for a missing extra, are ignored by
                // each operation.
                if (channelId > 0) {
                    requestRefreshSessions(channelId);
                }
            } else if (op == RadioOperation.RADIO_OPERATION_REQUEST_MY_ORDERS) {
                // 刷新我的点播
                long channelId = intent.getLongExtra("channel_id", -1L);
                if (channelId > 0) {
                    requestRefreshMyOrders(channelId);
                }
            } else if (op == RadioOperation.RADIO_OPERATION_LIKE_SESSION) {
                // 更新session的喜欢状态
                long channelId = intent.getLongExtra("channel_id", -1L);
                // The session id may be null here; updateSessionLiked ignores a null or empty id.
                String sessionId = intent.getStringExtra("session_id");
                boolean isLiked = intent.getBooleanExtra("is_liked", false);
                if (channelId > 0) {
                    updateSessionLiked(channelId, sessionId, isLiked);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Clears the static record of the last top activity when the user removes the app task.
        BaseActivity.LastTopActivity = "";
    }

    /**
     * Updates the cached session objects in place, so no event is posted and readers see the new
     * flag on their next read. Every session with a matching id is updated, unknown channels are
     * ignored, and a later fetch replaces these objects with the server's version.
     */
    private void updateSessionLiked(long channelId, String sessionId, boolean liked) {
        if (!TextUtils.isEmpty(sessionId)) {
            RadioData data = mRadioMap.get(channelId);
            if (data != null && data.sessions != null) {
                for (RadioSessionDto sess : data.sessions) {
                    if (sessionId.equals(sess.id)) {
                        sess.liked = liked;
                    }
                }
            }
        }
    }

    /**
     * 对所有Radio的session定时刷新upcoming列表
     */
    public static final int MSG_RADIO_UPCOMING = 10001;
    /**
     * Message codes for mRadioHandler. MSG_RADIO_PAUSE_RADIO (10004) is declared further down but
     * is cleared together with these.
     */
    public static final int MSG_RADIO_SWITCH_NEXT_SONG = 10002;
    public static final int MSG_RADIO_SONG_SEEK_TIME = 10003;
    public static final int MSG_RADIO_PENDING_SWITCH_NEXT_SONG = 10005;
    public static final int MSG_RADIO_PENDING_SWITCH_TRAILER = 10006;
    public static final int MSG_RADIO_UPDATE_DURATION = 10010;
    public static final int MSG_RADIO_REFRESH_TARGET_CHANNEL = 10011;
    public static final int MSG_RADIO_REFRESH_MY_ORDERS = 10012;
    /**
     * Delay before retrying a failed upcoming-list fetch: 3000 ms.
     */
    public static final int DURATION_ERROR_RE_REQUEST_UPCOMING = 3 * 1000;

    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that constructs the
     * service. This orders the timed work one message after another.
     */
    private Handler mRadioHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_RADIO_UPCOMING:
                    // 每分钟刷新一次upcoming的信息
                    LogUtils.i(TAG, "更新所有活着的Radio的upcoming");
                    // Refetches every retained channel, not only the playing one, so listeners of
                    // idle channels also get fresh lists.
                    Iterator<Long> idIterator = mRadioMap.keySet().iterator();
                    while (idIterator.hasNext()) {
                        final long channelId = idIterator.next();
                        httpRequestRadioData(channelId);
                        if (channelId == mPlayChannelId) {
                            mLastUpComingTime = System.currentTimeMillis();
                        }
                    }
                    // Re-arms itself every DURATION_UPCOMING (60 s). Removing first keeps a single
                    // polling chain; only clearRadio ends it.
                    removeMessages(MSG_RADIO_UPCOMING);
                    sendEmptyMessageDelayed(MSG_RADIO_UPCOMING, DURATION_UPCOMING);
                    break;
                case MSG_RADIO_SWITCH_NEXT_SONG:
                    // The switch is skipped if the user has left the channel since the timer was
                    // armed. The announcement is issued before the playback center is asked to
                    // play the channel.
                    if (MediaPlaybackCenter.getInstance().isInRadioChannel(mPlayChannelId)) {
                        songTrailer();
                        MediaPlaybackCenter.getInstance().playRadioInChannel(mPlayChannelId);
                    }
                    break;
                case MSG_RADIO_SONG_SEEK_TIME:
                    // Catching up needs a scheduled current session whose song has a non-empty
                    // source URL; otherwise there is nothing to seek in.
                    if (mRadioMap.get(mPlayChannelId) == null || mRadioMap.get(mPlayChannelId).getCurSessionDto() == null
                            || mRadioMap.get(mPlayChannelId).getCurSessionDto().song == null
                            || TextUtils.isEmpty(mRadioMap.get(mPlayChannelId).getCurSessionDto().song.source_url)) {
                        // 无效的
                        break;
                    }
                    if (!MediaPlaybackCenter.getInstance().isInRadioChannel(mPlayChannelId)) {
                        LogUtils.i(TAG, "已经不在电台频道 " + mPlayChannelId + "播放了，不追歌了");
                        break;
                    }
                    // While the player waits for its next item, a seek would land on the wrong
                    // track. The PlayStateChangedEvent path handles that switch instead.
                    if (MediaPlaybackCenter.getInstance().getService().getPlayState() == PlaybackService.PLAYBACKSERVICE_PLAYSTATE_WAITING_NEXT) {
                        LogUtils.i(TAG, "MSG_RADIO_SONG_SEEK_TIME 但播放器在等下一首歌，此时应该是切歌");
                        break;
                    }
                    if (!MediaPlaybackCenter.getInstance().getService().isPlaying()) {
                        LogUtils.i(TAG, "PlaybackService is not playing,不追歌了");
                        break;
                    }

                    // Target position = now minus the session's absolute start. Example: the
                    // session started at T, it is now T+65000 and the player is at 58000, so the
                    // drift is 7000 > 5000 and it seeks to 65000. With the player at 62000 the
                    // drift is 3000 and nothing happens.
                    final long curTS = System.currentTimeMillis();
                    RadioData radioplaydata = mRadioMap.get(mPlayChannelId);
                    RadioSessionDto nowPlayingDto = radioplaydata.getCurSessionDto();
                    // Seeking only makes sense when the player holds the scheduled session. A
                    // different session id means a switch is due, and that is handled through
                    // scheduleSessions.
                    if (MediaPlaybackCenter.getInstance().getService().getCurrentItem().sessionId.equals(nowPlayingDto.id)) {
                        int seektime = (int) (curTS - radioplaydata.getCurSessionDto().startTimestamp);
                        if (Math.abs(MediaPlaybackCenter.getInstance().getService().getCurrentPos() - seektime) > LEGAL_OFFSET) {
                            LogUtils.i(TAG, "MSG_RADIO_SONG_SEEK_TIME -> " + seektime);
                            MediaPlaybackCenter.getInstance().getService().seekTo(seektime);
                        }
                    } else {
                        LogUtils.i(TAG, "RadioService 认为现在应该是切歌而不是追歌");
                    }
                    break;
                // Fires at the next session's start (armed in scheduleSessions). Trimming finished
                // sessions before rescheduling makes the new head the current session.
                case MSG_RADIO_PENDING_SWITCH_NEXT_SONG:
                    RadioData data = mRadioMap.get(mPlayChannelId);
                    if (data != null) {
                        removePassedSession(data);
                        scheduleSessions();
                    }
                    break;
                // Fires 3 s before the next session starts. songTrailer then looks 10 s ahead,
                // which falls inside that next session.
                case MSG_RADIO_PENDING_SWITCH_TRAILER:
                    LogUtils.i(TAG, "电台 " + mPlayChannelId + "播放下一首语音预告");
                    if (mPlayChannelId > 0 && MediaPlaybackCenter.getInstance().isInRadioChannel(mPlayChannelId)) {
                        songTrailer();
                    }
                    break;
                case MSG_RADIO_REFRESH_MY_ORDERS:
                    // obj holds the boxed channel id put there by requestRefreshMyOrders.
                    final long finalChannelId = (Long) msg.obj;
                    if (finalChannelId > 0) {
                        long uid = LocalUserInfoUtils.getSharedInstance().getUserId();
                        // The user's own upcoming orders are broadcast to receivers rather than
                        // cached here, and failures are silently dropped.
                        mHttp.getDTOListTransparent(String.format(":mobile:/radio/%s/upcoming/user/%s", finalChannelId, uid),
                                RadioSessionDto.class, new HttpAPI.Listener<List<RadioSessionDto>>() {
                                    @Override
                                    public void onSuccess(List<RadioSessionDto> myOrderSessions, String msg) {
                                        super.onSuccess(myOrderSessions, msg);
                                        if (myOrderSessions != null) {
                                            broadRadioMyOrderSongs(finalChannelId, myOrderSessions);
                                        }
                                    }

                                    @Override
                                    public void onFail(int error, String msg) {
                                    }
                                });
                    }
                    break;
            }
        }
    };

    /**
     * Restarts polling at once with an immediate fetch of every channel. Removing first stops
     * repeated enterRadio calls from stacking parallel polling chains.
     */
    private void startUpcomingTimer() {
        mRadioHandler.removeMessages(MSG_RADIO_UPCOMING);
        mRadioHandler.sendEmptyMessage(MSG_RADIO_UPCOMING);
    }

    public static final int MSG_RADIO_PAUSE_RADIO = 10004;

    /**
     * stopSelf ends the started state. Under Android rules the service is only destroyed once
     * bound clients have also unbound.
     */
    private void stopRadio() {
        LogUtils.i(TAG, "电台Service全面销毁");
        clearRadio();
        stopSelf();
    }

    /**
     * The per-code removals are followed by removeCallbacksAndMessages(null), which also cancels
     * posted Runnables such as the 3 s fetch retry.
     */
    private void clearRadio() {
        if (mRadioHandler != null) {
            mRadioHandler.removeMessages(MSG_RADIO_PAUSE_RADIO);
            mRadioHandler.removeMessages(MSG_RADIO_SONG_SEEK_TIME);
            mRadioHandler.removeMessages(MSG_RADIO_SWITCH_NEXT_SONG);
            mRadioHandler.removeMessages(MSG_RADIO_UPCOMING);
            mRadioHandler.removeMessages(MSG_RADIO_PENDING_SWITCH_NEXT_SONG);
            mRadioHandler.removeMessages(MSG_RADIO_PENDING_SWITCH_TRAILER);
            mRadioHandler.removeMessages(MSG_RADIO_REFRESH_MY_ORDERS);
            mRadioHandler.removeCallbacksAndMessages(null);
        }
        mRadioMap = new HashMap<>();
    }

    /**
     * The cast to Serializable requires the concrete list to implement it, or a ClassCastException
     * is thrown. Receivers match on the action string and read the list and channel id extras.
     */
    private void broadRadioMyOrderSongs(long channelId, List<RadioSessionDto> sessionList) {
        if (channelId > 0 && sessionList != null) {
            Intent intent = new Intent("com.nortarix.android.radio.my_orders");
            intent.putExtra("key_radio_my_orders_list", (Serializable) sessionList);
            intent.putExtra("channel_id", channelId);
            sendBroadcast(intent);
        }
    }

    /**
     * The fetch runs even for a channel not in mRadioMap, but its result is then discarded in
     * onSuccess.
     */
    private void requestRefreshSessions(long channelId) {
        if (channelId > 0) {
            httpRequestRadioData(channelId);
        }
    }

    /**
     * Routed through the handler so that a burst of requests collapses: a pending request is
     * replaced by the newest one.
     */
    private void requestRefreshMyOrders(long channelId) {
        if (mRadioHandler != null) {
            if (channelId > 0) {
                mRadioHandler.removeMessages(MSG_RADIO_REFRESH_MY_ORDERS);
                mRadioHandler.sendMessage(mRadioHandler.obtainMessage(MSG_RADIO_REFRESH_MY_ORDERS, channelId));
            }
        }
    }

    private int getCurMediaPlayerPos() {
        return 0;
    }

    /**
     * Announces the upcoming session only if it was requested by a user, naming requester,
     * recipient and song through speech synthesis. It assumes mRadioMap holds an entry for
     * mPlayChannelId; callers check only that the playback center is in that channel.
     */
    private void songTrailer() {
        // Emptied before the early returns so no stale text is left behind.
        mSpeckSb.delete(0, mSpeckSb.length());
        if (mIsFirstIntoRadioFragment) {
            mIsFirstIntoRadioFragment = false;
            return;
        }

        long curTs = System.currentTimeMillis();
        // Example: the trailer timer fires at next.start-3000, so ts = next.start+7000. The
        // current session fails the ts+5000 < next.start test, and ts is at most next.end for
        // songs longer than 7 s, so the next session is returned.
        RadioSessionDto willPlayDto = mRadioMap.get(mPlayChannelId).getShouldPlaySessionAtTime(curTs + 10 * 1000);
        if (willPlayDto == null || !willPlayDto.is_requested || willPlayDto.id.equals(mLastSongTrailerSessionId)) {
            return;
        }
        mLastSongTrailerSessionId = willPlayDto.id;
        mSpeckSb.append("即将播放");
        mSpeckSb.append(willPlayDto.from_user.name);
        mSpeckSb.append("为");
        mSpeckSb.append(willPlayDto.to_user.name);
        mSpeckSb.append("点播的");
        mSpeckSb.append(willPlayDto.song.name);
        MediaPlayWorker.getInstance().speakSpeechSynthesizer(mSpeckSb.toString());
    }

    /**
     * Fetches the upcoming list for one channel. On success it turns relative times into absolute
     * milliseconds, sorts the list, stores it and reschedules if this is the playing channel. On
     * failure it retries every 3 s for as long as the channel is retained.
     */
    private void httpRequestRadioData(final long channelId) {
        if (channelId > 0) {
            mHttp.getDTOListTransparent(
                    String.format(":mobile:/radio/%s/upcoming", channelId),
                    RadioSessionDto.class,
                    new HttpAPI.Listener<List<RadioSessionDto>>() {
                        @Override
                        public void onSuccess(List<RadioSessionDto> sessions, String msg) {
                            super.onSuccess(sessions, msg);
                            // Empty responses keep the previous schedule. Channels quit or cleared
                            // while the request was in flight are ignored.
                            if (sessions != null && sessions.size() > 0 && mRadioMap.keySet().contains(channelId)) {
                                RadioData currentRadioData = mRadioMap.get(channelId);
                                if (currentRadioData != null) {
                                    for (RadioSessionDto session : sessions) {
                                        // start = now + (start_in - offset) seconds. Example:
                                        // start_in 12.5 and offset 2.5 give now+10000 ms; a
                                        // duration of 200 then puts the end 200000 ms later.
                                        session.startTimestamp = System.currentTimeMillis() + (long) ((session.start_in - session.offset) * 1000.0);
                                        session.endTimestamp = session.startTimestamp + session.duration * 1000;
                                    }
                                    // Sorting by start matters because getShouldPlaySessionAtTime
                                    // walks the list in order and scheduleSessions treats index 1
                                    // as the next session.
                                    sortRadioSessions(sessions);
                                    // setSessions also posts update and switch events and arms
                                    // RadioData's own next-session timer.
                                    currentRadioData.setSessions(sessions);
                                    caculateCurrentSession(currentRadioData);
                                }
                            }
                        }

                        @Override
                        public void onFail(int error, String msg) {
                            // 请求失败后延时重新请求
                            if (!mRadioMap.containsKey(channelId)) {
                                return;
                            }
                            mRadioHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    httpRequestRadioData(channelId);
                                }
                            }, DURATION_ERROR_RE_REQUEST_UPCOMING);
                        }
                    });
        }
    }

    private void caculateCurrentSession(RadioData radioData) {
        // Channels that are not playing only get new data; only the playing channel drives the
        // player.
        if (radioData.channelId == mPlayChannelId && MediaPlaybackCenter.getInstance().isInRadioChannel(mPlayChannelId)) {
            scheduleSessions();
        } else {
            LogUtils.i(TAG, radioData.channelId + "不是当前播放的频道，不做scheduleSession, mPlayChannelId: " + mPlayChannelId);
        }
    }

    /**
     * Decides what the player must do for mPlayChannelId. If the player's item differs from the
     * scheduled current session, or it is not playing, a switch is sent now or delayed until the
     * session starts. If it matches, a seek check is queued. Afterwards it arms the next-session
     * and trailer timers.
     */
    private void scheduleSessions() {
        if (mRadioMap.get(mPlayChannelId) == null) {
            return;
        }

        RadioData curRadioData = mRadioMap.get(mPlayChannelId);
        if (MediaPlaybackCenter.getInstance().getService() != null
                && MediaPlaybackCenter.getInstance().getService().getCurrentItem() != null) {
            String curSessionId = MediaPlaybackCenter.getInstance().getService().getCurrentItem().sessionId;
            if (curSessionId != null && curRadioData != null && curRadioData.getCurSessionDto() != null) {
                LogUtils.i(TAG, "Now Playing: " + curSessionId + " RadioService Playing: " + curRadioData.getCurSessionDto().id);
            }
            // curRadioData is known non-null here from the check at the top.
            if (curSessionId == null || curRadioData.getCurSessionDto() == null || !curSessionId.equals(curRadioData.getCurSessionDto().id)
                    || !MediaPlaybackCenter.getInstance().getService().isPlaying()) {
                // 说明当前播放的不是我认为当前该播放的歌，也就是说，我认为现在应该是切歌而不是追歌
                if (curRadioData.sessions != null) {
                    // Finished sessions are trimmed first so the current session is not an old
                    // head.
                    removePassedSession(curRadioData);
                }
                long curTS = System.currentTimeMillis();
                RadioSessionDto curDto = curRadioData.getCurSessionDto();
                if (curDto == null) {
                    LogUtils.i(TAG, "scheduleSessions 没有当前session");
                } else if (curDto.startTimestamp <= curTS) {
                    LogUtils.i(TAG, "scheduleSessions 立刻切歌");
                    mRadioHandler.removeMessages(MSG_RADIO_SWITCH_NEXT_SONG);
                    mRadioHandler.sendEmptyMessage(MSG_RADIO_SWITCH_NEXT_SONG);
                } else {
                    LogUtils.i(TAG, "scheduleSessions 需要等 " + (curDto.startTimestamp - curTS) + " 毫秒后切歌");
                    mRadioHandler.removeMessages(MSG_RADIO_SWITCH_NEXT_SONG);
                    mRadioHandler.sendEmptyMessageDelayed(MSG_RADIO_SWITCH_NEXT_SONG, curDto.startTimestamp - curTS);
                }
            } else {
                // Queues the seek handler, which rechecks against the player's real position and
                // only seeks when the drift exceeds LEGAL_OFFSET.
                if (Math.abs(getCurMediaPlayerPos() - (System.currentTimeMillis() - curRadioData.getCurSessionDto().startTimestamp)) > LEGAL_OFFSET) {
                    // 需要追歌
                    mRadioHandler.removeMessages(MSG_RADIO_SONG_SEEK_TIME);
                    mRadioHandler.sendEmptyMessage(MSG_RADIO_SONG_SEEK_TIME);
                } else {
                    // 时间差在允许的误差范围内，不需要追歌
                    LogUtils.i(TAG, "没有必要追歌");
                }
            }
        }
        // Index 1 is taken as the next session, relying on the current one being at index 0 of the
        // sorted list. Android clamps negative delays to 0, so timers for a next session already
        // started, or less than 3 s away for the trailer, fire at once.
        if (curRadioData.sessions != null && curRadioData.sessions.size() > 1) {
            RadioSessionDto nextSessionDto = curRadioData.sessions.get(1);
            long curTs = System.currentTimeMillis();
            LogUtils.i(TAG, "下一首歌 " + nextSessionDto.song.name + " 将在 " + (nextSessionDto.startTimestamp - System.currentTimeMillis()) / 1000.0 + "秒后开始播放");
            mRadioHandler.removeMessages(MSG_RADIO_PENDING_SWITCH_NEXT_SONG);
            mRadioHandler.sendEmptyMessageDelayed(MSG_RADIO_PENDING_SWITCH_NEXT_SONG, nextSessionDto.startTimestamp - curTs);
            mRadioHandler.removeMessages(MSG_RADIO_PENDING_SWITCH_TRAILER);
            mRadioHandler.sendEmptyMessageDelayed(MSG_RADIO_PENDING_SWITCH_TRAILER, nextSessionDto.startTimestamp - curTs - 3 * 1000);
        }
    }

    /**
     * Drops leading sessions whose successor has started or which have ended, and stops at the
     * first one still current. The last element is never examined, so the list is never emptied.
     * Example: A 0–200 s, B 200–400 s, C; at 250 s A is removed and B stops the loop, leaving [B,
     * C]. The sessions list must be non-null.
     */
    private void removePassedSession(RadioData radioData) {
        List<RadioSessionDto> removeList = new ArrayList<>();
        long curTS = System.currentTimeMillis();
        for (int i = 0; i < radioData.sessions.size(); i++) {
            RadioSessionDto dto = radioData.sessions.get(i);
            if (i < radioData.sessions.size() - 1) {
                RadioSessionDto nextDto = radioData.sessions.get(i + 1);

                if (curTS >= nextDto.startTimestamp || curTS > dto.endTimestamp) {
                    removeList.add(dto);
                    LogUtils.i(TAG, "removePassedSession " + radioData.channelId + " 删除歌曲 " + dto.song.name);
                } else {
                    break;
                }
            }
        }
        radioData.sessions.removeAll(removeList);
    }

    /**
     * Orders sessions by ascending absolute start time.
     */
    private void sortRadioSessions(List<RadioSessionDto> sessionDtos) {
        Collections.sort(sessionDtos, new Comparator<RadioSessionDto>() {
            @Override
            public int compare(RadioSessionDto lhs, RadioSessionDto rhs) {
                return (int) (lhs.startTimestamp - rhs.startTimestamp);
            }
        });
    }

    /**
     * Each call must be balanced by quitRadio, because retainCount counts entries minus quits.
     * Every call refetches the channel and restarts the polling timer, even for a channel already
     * held.
     */
    public void enterRadio(long channelId) {
        if (mRadioMap.get(channelId) == null) {
            RadioData data = new RadioData(channelId);
            data.retainCount = 1;
            mRadioMap.put(channelId, data);

            LogUtils.i(TAG, "Create RadioData for " + channelId);
        } else {
            // 已经存在了，不需要重新创建
            RadioData data = mRadioMap.get(channelId);
            data.retainCount++;

            LogUtils.i(TAG, "No need to create RadioData for " + channelId + " when enter radio");
        }
        httpRequestRadioData(channelId);
        startUpcomingTimer();
    }

    /**
     * Releases one reference. The entry is dropped only when its count reaches zero and the
     * channel is not playing; a playing channel keeps its entry at count 0 until
     * tryToStopRadioServiceWhenNotPlaying sees playback leave it. An empty map stops the service,
     * and an unknown channel is a no-op.
     */
    public void quitRadio(long channelId) {
        RadioData radioData = mRadioMap.get(channelId);
        if (radioData != null) {
            radioData.retainCount--;

            if (!MediaPlaybackCenter.getInstance().isInRadioChannel(channelId)) {
                LogUtils.i(TAG, "没有在播放电台 " + channelId + " 可以安全remove掉");
                if (radioData.retainCount <= 0) {
                    mRadioMap.remove(channelId);
                }
            } else {
                LogUtils.i(TAG, "还在播放电台 " + channelId + " 暂时不会remove掉");
            }

            if (mRadioMap.keySet().size() == 0) {
                LogUtils.i(TAG, "没有radiodata了，stopRadio");
                stopRadio();
            }
        }
    }

    /**
     * Unlike requestRefreshSessions, this only fetches for channels already entered.
     */
    public void requestRadioUpComing(long channelId) {
        RadioData speRadioData = mRadioMap.get(channelId);
        if (speRadioData != null) {
            httpRequestRadioData(channelId);
        }
    }

    /**
     * Computed at call time from the cached list. It returns null for unknown channels or when
     * nothing is scheduled now.
     */
    public RadioSessionDto getCurrentPlayingSession(long channelId) {
        RadioData radioData = mRadioMap.get(channelId);
        if (radioData == null) return null;
        return radioData.getShouldPlaySessionAtTime(System.currentTimeMillis());
    }

    /**
     * Returns null for an unknown channel and an empty list when it has no requested sessions.
     */
    public List<RadioSessionDto> getRequestedSessionsWithChannelId(long channelId) {
        RadioData data = mRadioMap.get(channelId);
        return data != null ? data.getSessionsRequested() : null;
    }

    /**
     * EventBus 相关的事件
     */
    public void onEventMainThread(PlaybackService.PlayingChannelChangedEvent event) {
        LogUtils.i(TAG, "onEventMainThread PlayingChannelChangedEvent: " + MediaPlaybackCenter.getInstance().nowPlayingChannelId());
        // A positive id means some channel is playing. It is adopted only if it is a radio channel
        // held here; otherwise the playback timers are cleared and the service stops unless a
        // client still retains a channel.
        if (MediaPlaybackCenter.getInstance().nowPlayingChannelId() > 0) {
            long playingChannelId = MediaPlaybackCenter.getInstance().nowPlayingChannelId();
            if (mRadioMap.get(playingChannelId) != null) {
                mPlayChannelId = playingChannelId;
                LogUtils.i(TAG, mPlayChannelId + "开始播放了");
                scheduleSessions();
            } else {
                LogUtils.i(TAG, "RadioService 没有 正在播放的频道Id: " + playingChannelId + " ，可能这不是一个电台频道，或者出错啦");
                clearPlayingChannelMsg();
                tryToStopRadioServiceWhenNotPlaying();
            }
        } else {
            tryToStopRadioServiceWhenNotPlaying();
        }
    }

    /**
     * Pausing clears mPlayChannelId through PlayStateChangedEvent, so on resume the channel is
     * adopted again and the schedule is recomputed, which may seek or switch to where the radio
     * has moved meanwhile.
     */
    public void onEventMainThread(PlaybackService.PlayingStateDidResumeEvent event) {
        LogUtils.i(TAG, "Receive PlayingStateDidResumeEvent");
        long playingChannelId = MediaPlaybackCenter.getInstance().nowPlayingChannelId();
        if (mRadioMap.get(playingChannelId) != null) {
            mPlayChannelId = playingChannelId;
            LogUtils.i(TAG, "电台恢复播放了，需要重新scheduleSessions, mPlayChannelId: " + mPlayChannelId);
            scheduleSessions();
        }
    }

    /**
     * PLAYBACKSERVICE_PLAYSTATE_WAITING_NEXT means the player wants the next item, so passed
     * sessions are trimmed and rescheduled. Any other non-playing state drops the playing channel.
     */
    public void onEventMainThread(PlaybackService.PlayStateChangedEvent event) {
        // Once mPlayChannelId is cleared this check fails, so later state changes are ignored
        // until a channel-change or resume event adopts a channel again.
        if (MediaPlaybackCenter.getInstance().isInRadioChannel(mPlayChannelId)) {
            if (MediaPlaybackCenter.getInstance().getService().getPlayState() == PlaybackService.PLAYBACKSERVICE_PLAYSTATE_WAITING_NEXT) {
                LogUtils.i(TAG, "PlaybackService 需要塞入下一首");
                RadioData data = mRadioMap.get(mPlayChannelId);
                if (data != null) {
                    removePassedSession(data);
                    scheduleSessions();
                }
            } else if (!MediaPlaybackCenter.getInstance().getService().isPlaying()) {
                int playState = MediaPlaybackCenter.getInstance().getService().getPlayState();
                LogUtils.i(TAG, "音乐没有在播放了，PlayState changed to " + playState + " 需要清除掉 mPlayChannelId " + mPlayChannelId);
                clearPlayingChannelMsg();
            }
        }
    }

    /**
     * Clears only the timers tied to playing: polling, my-orders requests and the cached schedules
     * stay.
     */
    private void clearPlayingChannelMsg() {
        LogUtils.i(TAG, "clearPlayingChannelMsg, mPlayChannelId: " + mPlayChannelId);
        mPlayChannelId = -1;
        mRadioHandler.removeMessages(MSG_RADIO_SONG_SEEK_TIME);
        mRadioHandler.removeMessages(MSG_RADIO_SWITCH_NEXT_SONG);
        mRadioHandler.removeMessages(MSG_RADIO_PENDING_SWITCH_NEXT_SONG);
        mRadioHandler.removeMessages(MSG_RADIO_PENDING_SWITCH_TRAILER);
    }

    /**
     * Stops only when no entry has retainCount > 0; an empty map also stops it. Example: the one
     * entry left at count 0 because it was playing when quit now ends the service.
     */
    private void tryToStopRadioServiceWhenNotPlaying() {
        boolean shouldStop = true;
        Iterator<Long> idIterator = mRadioMap.keySet().iterator();
        while (idIterator.hasNext()) {
            long channelId = idIterator.next();
            RadioData radioData = mRadioMap.get(channelId);
            if (radioData.retainCount > 0) {
                shouldStop = false;
                break;
            }
        }
        if (shouldStop) {
            stopRadio();
        }
    }


    /**
     * A channel's schedule plus its own timer, which posts switch events when the next session
     * begins, independent of the service's handler. retainCount is managed by enterRadio and
     * quitRadio.
     */
    public static class RadioData {
        public long channelId = -1;
        public List<RadioSessionDto> sessions;
        public int retainCount = 0;

        public RadioData(long channelId) {
            this.channelId = channelId;
        }

        /**
         * Stores the given list as is, posts an update event and a current-switch event so
         * listeners re-read the channel, then arms the next-session timer.
         */
        public void setSessions(List<RadioSessionDto> sessions) {
            this.sessions = sessions;

            RadioDataDidUpdateSessionsEvent updateSessionsEvent = new RadioDataDidUpdateSessionsEvent();
            updateSessionsEvent.channelId = channelId;
            EventBus.getDefault().post(updateSessionsEvent);

            RadioDataDidSwitchCurrentSessionEvent switchEvent = new RadioDataDidSwitchCurrentSessionEvent();
            switchEvent.channelId = channelId;
            EventBus.getDefault().post(switchEvent);

            startSwitchNextTimer();
        }

        /**
         * Returns a new list of requested sessions only, or an empty list when there are no
         * sessions.
         */
        public List<RadioSessionDto> getSessionsRequested() {
            return this.sessions != null && this.sessions.size() > 0 ? filterNotRequestedSessions(this.sessions) : new ArrayList<RadioSessionDto>();
        }

        /**
         * Walks sessions in order, skipping those with startTimestamp ≤ 0. Before the first
         * session it returns that first one; before a later one it returns null. With a next
         * session, it returns current while ts+5000 < next start, returns next up to next's end
         * (so a switch begins 5 s early), and otherwise keeps walking. For the last session it
         * checks ts against its end. Example: A starts 1000, B starts 201000: ts=150000 gives A,
         * ts=197000 gives B.
         */
        public RadioSessionDto getShouldPlaySessionAtTime(long ts) {
            if (this.sessions != null && this.sessions.size() > 0) {
                for (int i = 0; i < this.sessions.size(); i++) {
                    RadioSessionDto curSession = this.sessions.get(i);
                    RadioSessionDto nextSession = null;
                    if (curSession.startTimestamp > 0) {
                        if (i < this.sessions.size() - 1) {
                            nextSession = this.sessions.get(i + 1);
                        }
                        if (ts <= curSession.startTimestamp) {
                            if (i != 0) {
                                LogUtils.i(TAG, "没必要在往下走了，因为到 " + curSession.song.name + " " + curSession.startTimestamp + " >" + ts);
                                return null;
                            }
                            return curSession;
                        } else if (nextSession != null) {
                            if (ts + LEGAL_OFFSET < nextSession.startTimestamp) {
                                return curSession;
                            }
                            if (ts <= nextSession.endTimestamp) {
                                LogUtils.i(TAG, "应该在播下一首了 " + nextSession.song.name + " " + ts + " => " + nextSession.startTimestamp + "/" + nextSession.endTimestamp);
                                return nextSession;
                            }
                        } else {
                            if (ts <= curSession.endTimestamp) {
                                LogUtils.i(TAG, "没有下一首，只好检查当前，刚好这首也是可以的");
                                return curSession;
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Recomputed on every call, so two calls across a session boundary can return different
         * sessions.
         */
        public RadioSessionDto getCurSessionDto() {
            return getShouldPlaySessionAtTime(System.currentTimeMillis());
        }

        /**
         * Code for this object's own handler, kept apart from the service's message codes.
         */
        public static final int MSG_RADIODATA_SWITCH_NEXT = 20001;
        /**
         * One-shot timer set for the start of sessions.get(1). It requires a non-null list;
         * setSessions is only called with non-empty lists.
         */
        private void startSwitchNextTimer() {
            mHandler.removeMessages(MSG_RADIODATA_SWITCH_NEXT);
            if (this.sessions.size() > 1) {
                RadioSessionDto nextSessionDto = this.sessions.get(1);
                long curTs = System.currentTimeMillis();
                LogUtils.i(TAG, "RadioData " + channelId + " 下一首歌 " + nextSessionDto.song.name + " 将在 " + (nextSessionDto.startTimestamp - System.currentTimeMillis()) / 1000.0 + "秒后开始播放");
                mHandler.removeMessages(MSG_RADIODATA_SWITCH_NEXT);
                mHandler.sendEmptyMessageDelayed(MSG_RADIODATA_SWITCH_NEXT, nextSessionDto.startTimestamp - curTs);
            }
        }

        private void stopSwitchTimer() {
            mHandler.removeMessages(MSG_RADIODATA_SWITCH_NEXT);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Cancels the pending switch message when the instance is finalized.
            stopSwitchTimer();
        }

        /**
         * Same trimming rule as the service's removePassedSession, applied to this instance's
         * list.
         */
        private void removePassedSession() {
            List<RadioSessionDto> removeList = new ArrayList<>();
            long curTS = System.currentTimeMillis();
            for (int i = 0; i < this.sessions.size(); i++) {
                RadioSessionDto dto = this.sessions.get(i);
                if (i < this.sessions.size() - 1) {
                    RadioSessionDto nextDto = this.sessions.get(i + 1);

                    if (curTS >= nextDto.startTimestamp || curTS > dto.endTimestamp) {
                        removeList.add(dto);
                        LogUtils.i(TAG, "removePassedSession " + channelId + " 删除歌曲 " + dto.song.name);
                    } else {
                        break;
                    }
                }
            }
            this.sessions.removeAll(removeList);
        }

        /**
         * Returns the input as is when it is null or empty; otherwise a new list holding only
         * is_requested sessions.
         */
        private List<RadioSessionDto> filterNotRequestedSessions(List<RadioSessionDto> sessions) {
            if (sessions == null || sessions.size() == 0) {
                return sessions;
            }
            List<RadioSessionDto> filterList = new ArrayList<>();
            for (RadioSessionDto dto : sessions) {
                if (dto.is_requested) {
                    filterList.add(dto);
                }
            }
            return filterList;
        }

        /**
         * Bound to the Looper of the thread that constructs this RadioData.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_RADIODATA_SWITCH_NEXT:
                        LogUtils.i(TAG, "Handle MSG_RADIODATA_SWITCH_NEXT");
                        // Trims finished sessions first so listeners handling the event find the
                        // new session at the head.
                        removePassedSession();

                        RadioDataDidSwitchCurrentSessionEvent event = new RadioDataDidSwitchCurrentSessionEvent();
                        event.channelId = channelId;
                        EventBus.getDefault().post(event);
                        break;
                }
            }
        };

        /**
         * Carries only the channel id; listeners fetch the new list from the service.
         */
        public static class RadioDataDidUpdateSessionsEvent {
            public long channelId;
        }

        /**
         * Posted when the current session may have changed; listeners recompute it from the
         * service.
         */
        public static class RadioDataDidSwitchCurrentSessionEvent {
            public long channelId;
        }
    }
}
