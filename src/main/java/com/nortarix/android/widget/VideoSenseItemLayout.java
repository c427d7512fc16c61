/*
 * Plays one video inside a list item through idle, preparing, prepared, playing and paused states,
 * each deciding which of the cover, spinner, play/stop icon and VideoView are shown. Clicks
 * advance the state; MediaPlayer callbacks and two delayed handler messages, spinner-hide and
 * loading timeout, complete or undo it. A static field records the item currently preparing or
 * playing, so starting one item stops another, and a receiver registered when the class loads
 * stops that item once a list scroll broadcast shows it off screen. Rebinding equal item data is
 * skipped so a recycled view keeps its playback.
 */
package com.nortarix.android.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.LogUtils;

import java.lang.ref.WeakReference;

/**
 * VideoSenseItemLayout in Homepage Sense
 */
public class VideoSenseItemLayout extends FrameLayout implements  View.OnClickListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener{

    public static final String TAG = VideoSenseItemLayout.class.getSimpleName();

    private Context mContext;
    private VideoView mVideoView;

    private NetworkImageView mNetworkImageView;
    private NetworkImageView mStickerNiv;
    private FrameLayout mProgressContainer;
    private ProgressWheel mProgress;
    private ImageView mImagePlay;

    /**
     * mState holds one of these five values; each enterState method sets it together with the
     * matching views.
     */
    private static final int STATE_IDLE = 0;        // 初始状态
    private static final int STATE_PREPARING = 1;   // 预加载
    private static final int STATE_PREPARED = 2;    // 加载完成 没开始播放
    private static final int STATE_PLAYING = 3;     // 播放状态
    private static final int STATE_PAUSED = 4;      // 暂停状态

    /**
     * Sent 400 ms after preparation to switch from spinner and cover to the playing views.
     */
    private static final int MSG_PROGRESS_HIDE = 1;     // 加载完成 显示视频消息

    /**
     * Sent 30 s after a play click; if still preparing then, the item returns to idle.
     */
    private static final int MSG_LOADING_TIMEOUT = 2;   // 加载超时
    /**
     * Action and extras of the scroll broadcast read by mScrollReceiver; item positions are offset
     * by the header count there.
     */
    public static String ACTION_VIDEO_LISTVIEW_SCROLL = "com.nortarix.android.action.listview_scrolls";
    public static String EXTRA_FIRST_VISIBLE_ITEM = "first_visible_item";
    public static String EXTRA_LAST_VISIBLE_ITEM = "last_visible_item";
    public static String EXTRA_HEADER_COUNT = "header_count";
    public static String EXTRA_FOOTER_COUNT = "footer_count";
    public static String EXTRA_TOTAL_COUNT = "total_count";
    private int mState;
    /**
     * Nothing in this class changes it, so players loop and onCompletion's non-looping branch is
     * not taken by default.
     */
    private boolean mIsLooping = true;
    private VideoItemInfo mVideoItemInfo;

    private Handler mHandler = new VideoHander(this);

    public VideoSenseItemLayout(Context context) {
        super(context);
        init(context);
    }

    public VideoSenseItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoSenseItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The spinner is built in code, 20 dp square and centred, spinning from the start and only
     * shown or hidden later. The item and all its children share one click handler, so a tap
     * anywhere drives the same state machine.
     */
    private void init(Context context) {
        mContext = context;
        mState = STATE_IDLE;
        LayoutInflater.from(mContext).inflate(R.layout.video_sense_item, this);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        mImagePlay = (ImageView) findViewById(R.id.video_image_play);
        mNetworkImageView = (NetworkImageView) findViewById(R.id.video_cover);
        mStickerNiv = (NetworkImageView) findViewById(R.id.video_sticker);
        mProgressContainer = (FrameLayout) findViewById(R.id.video_progress_container);
        mProgress = new ProgressWheel(context);
        int width = DisplayUtils.dip2px(context, 20);
        mProgress.setLayoutParams(new FrameLayout.LayoutParams(width, width, Gravity.CENTER));
        mProgress.setBarColor(mContext.getResources().getColor(R.color.white));
        mProgress.spin();
        mProgress.setVisibility(View.GONE);
        mProgressContainer.addView(mProgress);

        mNetworkImageView.setOnClickListener(this);
        mStickerNiv.setOnClickListener(this);
        mImagePlay.setOnClickListener(this);
        mVideoView.setOnClickListener(this);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        setOnClickListener(this);
    }

    /**
     * Equal data (position, video, image and sticker) returns early; data with no video URI or
     * position -1 never compares equal, so it always rebinds. Otherwise the shared current slot is
     * released if it holds the old data, and the item returns to idle.
     */
    public void updateView(VideoItemInfo info) {
        LogUtils.d(TAG, "updateView" + info.pos);
        if (mVideoItemInfo != null && mVideoItemInfo.equals(info)) {
            LogUtils.d(TAG, "no update info");
            return;
        }
        // 更换了数据 原来正在播放的元素要变回idle状态
        nullsCurrentVideo();
        mVideoItemInfo = info;
        mNetworkImageView.setDefaultImageResId(R.drawable.placeholder_img);
        mNetworkImageView.setImageUrl(info.imageUrl, VolleyTool.getInstance(mContext).getmImageLoader());
        // The sticker shows only for a non-empty URL other than the literal "no_sticker".
        if (!TextUtils.isEmpty(mVideoItemInfo.stickerUrl) && !mVideoItemInfo.stickerUrl.equals("no_sticker")) {
            mStickerNiv.setImageUrl(info.stickerUrl, VolleyTool.getInstance(mContext).getmImageLoader());
            mStickerNiv.setVisibility(View.VISIBLE);
        } else {
            mStickerNiv.setVisibility(View.GONE);
        }
        enterStateIdle();
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        LogUtils.d(TAG, "onCLick" + mVideoItemInfo.pos +" , state = " + mState);
        // Idle starts preparing, ignoring items with no video URI; playing pauses; prepared or
        // paused resumes; preparing cancels back to idle. Starting from idle, prepared or paused
        // first stops a different current item.
        switch (mState){
            case STATE_IDLE: {
                if (TextUtils.isEmpty(mVideoItemInfo.videoUri)) return;
                // 取消在进行的视频
                if (mCurrentPlayingVideo != null && !mCurrentPlayingVideo.getVideoItemInfo().equals(mVideoItemInfo)) {
                    stopCurrentVideo();
                }
                enterStatePreparing();
                // Armed here and cancelled by onPrepared, onError or any return to idle; if it
                // fires first, onLoadTimeout resets the item.
                Message msg = mHandler.obtainMessage(MSG_LOADING_TIMEOUT);
                final int LOAD_VIDEO_TIMEOUT_IN_MS = 30000;
                mHandler.sendMessageDelayed(msg, LOAD_VIDEO_TIMEOUT_IN_MS);
                mCurrentPlayingVideo = this;
                break;
            }

            case STATE_PLAYING: {
                enterStatePaused();
                // A paused item gives up the current slot, so scroll broadcasts no longer act on
                // it.
                nullsCurrentVideo();
                break;
            }

            case STATE_PREPARED:
            case STATE_PAUSED: {
                if (mCurrentPlayingVideo != null && !mCurrentPlayingVideo.getVideoItemInfo().equals(mVideoItemInfo)) {
                    stopCurrentVideo();
                }
                mCurrentPlayingVideo = this;
                mVideoView.start();
                enterStatePlaying();
                break;
            }

            case STATE_PREPARING: {
                enterStateIdle();
                nullsCurrentVideo();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        LogUtils.d(TAG, "onCompletion"+ mVideoItemInfo.pos);
        // 不循环播放结束方式
        if (!mIsLooping) {
            enterStatePrepared();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        LogUtils.d(TAG, "onError" + mVideoItemInfo.pos +", "+ what + ","+ extra);
        if (mState == STATE_PREPARING) {
            mHandler.removeMessages(MSG_LOADING_TIMEOUT);
            enterStateIdle();
            mCurrentPlayingVideo = null;

            Toast.makeText(mContext, "加载失败", Toast.LENGTH_SHORT).show();
        } else if (mState == STATE_PLAYING) {
            enterStateIdle();
            mCurrentPlayingVideo = null;
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        //加载成功
        LogUtils.d(TAG, "onPrepared" + mVideoItemInfo.pos + ", state =" + mState );
        mediaPlayer.setLooping(mIsLooping);

        // A tap during preparing has already set idle, so the player ends ready but not started,
        // with the cover shown.
        if (mState != STATE_PREPARING && mState != STATE_PLAYING) {
            enterStatePrepared();
            LogUtils.d(TAG, "onPrepared errorstate");
        } else {
            // Playback starts now, but the spinner and cover stay until enterStatePlaying runs 400
            // ms later.
            Message msg = mHandler.obtainMessage(MSG_PROGRESS_HIDE);
            mHandler.sendMessageDelayed(msg, 400);
            mVideoView.start();
            mState = STATE_PLAYING;
            mVideoView.requestFocus();

            mHandler.removeMessages(MSG_LOADING_TIMEOUT);
        }
    }

    public void onLoadTimeout() {
        LogUtils.d(TAG, "onLoadTimeout state :" + mState);
        if (mState == STATE_PREPARING) {
            enterStateIdle();
            mCurrentPlayingVideo = null;
        }
    }

    /**
     * Callers check that mCurrentPlayingVideo is non-null. A paused or prepared current item keeps
     * its views; the slot is cleared in every case.
     */
    private static void stopCurrentVideo() {
        if (mCurrentPlayingVideo.getState() == STATE_PLAYING || mCurrentPlayingVideo.getState() == STATE_PREPARING) {
            mCurrentPlayingVideo.enterStateIdle();
        }
        mCurrentPlayingVideo = null;
    }

    /**
     * Pauses a playing item or cancels a preparing one; other states are left alone.
     */
    public void stopVideoIfPlay() {
        if (mState == STATE_PLAYING) {
            enterStatePaused();
            nullsCurrentVideo();
        } else if (mState == STATE_PREPARING) {
            enterStateIdle();
            nullsCurrentVideo();
        }
    }

    /**
     * Cancels both pending messages so a late timeout or spinner-hide cannot change the idle
     * views.
     */
    private void enterStateIdle() {
        LogUtils.d(TAG, "enterStateIdle state :" + mState);
        mNetworkImageView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        mVideoView.setVisibility(View.GONE);
        mImagePlay.setVisibility(View.VISIBLE);
        mImagePlay.setImageResource(R.drawable.channe_audio_play);

        mHandler.removeMessages(MSG_LOADING_TIMEOUT);
        mHandler.removeMessages(MSG_PROGRESS_HIDE);
        mState = STATE_IDLE;
    }

    /**
     * Setting the URI on the visible VideoView begins preparation, which ends in onPrepared or
     * onError.
     */
    private void enterStatePreparing() {
        LogUtils.d(TAG, "enterStatePreparing state :" + mState);
        mVideoView.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);

        mVideoView.setVisibility(View.VISIBLE);
        mVideoView.setVideoURI(Uri.parse(mVideoItemInfo.videoUri));

        mImagePlay.setVisibility(View.VISIBLE);
        mImagePlay.setImageResource(R.drawable.channe_audio_stop);

        mState = STATE_PREPARING;
    }

    private void enterStatePlaying() {
        LogUtils.d(TAG, "enterStatePlaying state :" + mState);
        mProgress.setVisibility(View.GONE);
        mImagePlay.setVisibility(View.VISIBLE);
        mImagePlay.setImageResource(R.drawable.channe_audio_stop);

        mNetworkImageView.setVisibility(View.INVISIBLE);
        mState = STATE_PLAYING;
    }

    /**
     * The video frame and cover stay as they are and only the icon flips to play; dropping
     * MSG_PROGRESS_HIDE keeps a pending switch to playing views from undoing the pause.
     */
    public void enterStatePaused() {
        LogUtils.d(TAG, "enterStatePaused state :" + mState);
        mHandler.removeMessages(MSG_PROGRESS_HIDE);
        mVideoView.pause();

        mImagePlay.setImageResource(R.drawable.channe_audio_play);
        mState = STATE_PAUSED;
    }

    /**
     * Hides the icon and shows the cover again; a further click starts playback.
     */
    public void enterStatePrepared() {
        LogUtils.d(TAG, "enterStatePrepared state :" + mState);
        mState = STATE_PREPARED;
        mImagePlay.setVisibility(View.INVISIBLE);
        mNetworkImageView.setVisibility(View.VISIBLE);
    }


    /**
     * Holds the layout weakly so pending delayed messages do not keep it alive, and drops messages
     * once it is gone.
     */
    static class VideoHander extends Handler {
        private WeakReference<VideoSenseItemLayout> video;

        public VideoHander(VideoSenseItemLayout itemLayout) {
            video = new WeakReference<VideoSenseItemLayout>(itemLayout);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS_HIDE: {
                    if (video != null && video.get() != null) {
                        video.get().enterStatePlaying();
                    }

                    break;
                }
                case MSG_LOADING_TIMEOUT: {
                    if (video != null && video.get() != null) {
                        video.get().onLoadTimeout();
                    }
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    public VideoItemInfo getVideoItemInfo() {
        return mVideoItemInfo;
    }

    public int getState() {
        return mState;
    }

    /**
     * Null arguments become empty strings, so equals compares strings without null checks.
     */
    public static class VideoItemInfo {
        int pos = -1;
        String videoUri = "";
        String imageUrl = "";
        String stickerUrl = "";

        public VideoItemInfo(int pos, String uri, String url, String sticker) {
            this.pos = pos;
            if (url != null) {
                this.imageUrl = url;
            }
            if (uri != null) {
                this.videoUri = uri;
            }
            if (sticker != null) {
                this.stickerUrl = sticker;
            }
        }

        /**
         * Overloads rather than overrides Object.equals, so it is used only where the argument's
         * static type is VideoItemInfo. Beyond matching all four fields, the argument must have a
         * position other than -1 and a non-empty video URI.
         */
        boolean equals(VideoItemInfo info) {
            return info != null && info.pos != -1
                    && !TextUtils.isEmpty(info.videoUri)
                    && info.pos == pos
                    && info.videoUri.equals(videoUri)
                    && info.imageUrl.equals(imageUrl)
                    && info.stickerUrl.equals(stickerUrl);
        }
    }

    /**
     * Shared by all instances; set on play clicks and cleared by the stop, pause, cancel, error
     * and timeout paths.
     */
    public static VideoSenseItemLayout mCurrentPlayingVideo = null;
    /**
     * Frees the slot only if it holds data equal to this item's, which may belong to another view
     * instance showing the same data.
     */
    private void nullsCurrentVideo() {
        if (mCurrentPlayingVideo != null && mCurrentPlayingVideo.getVideoItemInfo().equals(mVideoItemInfo)) {
            mCurrentPlayingVideo = null;
        }
    }

    // 接收scrollview 滚动，滚出屏幕时暂停视频播放
    public static BroadcastReceiver mScrollReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent data) {

            LogUtils.d(TAG, "view onReceive");
            if (data != null) {
                final int first_visible_item = data.getIntExtra(EXTRA_FIRST_VISIBLE_ITEM, -1);
                final int last_visible_item = data.getIntExtra(EXTRA_LAST_VISIBLE_ITEM, -1);
                final int totalCount = data.getIntExtra(EXTRA_TOTAL_COUNT, -1);
                final int headerCount = data.getIntExtra(EXTRA_HEADER_COUNT, -1);
                final int footerCount = data.getIntExtra(EXTRA_FOOTER_COUNT, -1);

                // Acts only with a first position of 0 or more and a last above 0. The current
                // item's position plus headerCount is stopped when outside the visible range, or
                // when the range runs past totalCount and it lies in the last footerCount
                // positions. Example: pos 3 with 1 header gives 4, so a visible range of 5 to 9
                // stops it. Missing extras read as -1.
                if (first_visible_item>= 0 && last_visible_item > 0 && mCurrentPlayingVideo != null ) {

                    LogUtils.d(TAG, "view onReceive pos :" + mCurrentPlayingVideo.getVideoItemInfo().pos);
                    final int currentPos = mCurrentPlayingVideo.getVideoItemInfo().pos + headerCount;
                    if (currentPos < first_visible_item || currentPos > last_visible_item
                            || (totalCount > 0 && last_visible_item > totalCount && currentPos > last_visible_item - footerCount)) {
                        LogUtils.d(TAG, " onReceive stopOrPauseVideo");
                        stopCurrentVideo();
                    }
                }
            }
        }
    };

    static {
        // Registered once per process on the application context, so it hears scroll broadcasts
        // whether or not any item view is attached.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_VIDEO_LISTVIEW_SCROLL);

        SameApplication.getAppContext().registerReceiver(mScrollReceiver, filter);
    }

}
