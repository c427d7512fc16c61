/*
 * Shows a channel's live radio screen: the song now playing with its requester and recipient
 * avatars, a progress readout, the user's own requested songs and the upcoming queue, plus a
 * play/pause button and a like heart. State arrives by three paths. onStart and the radio events
 * read the radio service held by MediaPlaybackCenter directly. EventBus playback events drive the
 * progress text and the audio-reactive halo scaling, and a broadcast carrying the user's orders is
 * handed to mHandler. Commands go out as intents to HeyRadioService and as calls on
 * MediaPlaybackCenter; onLoadView enters the radio for the channel and onDestroy quits it. Each
 * theme change repaints the screen in a normal or liked palette, and a heart tap animates the
 * switch with a mask reveal between two snapshots of the scroll view.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.RadioSongsAdapter;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.RadioSessionDto;
import com.nortarix.android.bean.RadioUserDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.service.radio.HeyRadioService;
import com.nortarix.android.service.radio.RadioOperation;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.ForbidScrollListView;
import com.nortarix.android.widget.ScrollViewExt;
import com.nortarix.android.widget.imageview.MaskImageView;
import com.nortarix.android.widget.imageview.RoundedCornerNetworkImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Also the click listener for the play button, the heart, the in-page order link and the action
 * bar order button, all dispatched in onClick by view id.
 */
public class ChannelInfoRadioFragment extends ChannelInfoContentAbstractFragment implements View.OnClickListener {
    /**
     * Request code passed to the song picker; onActivityResult needs both this code and RESULT_OK
     * before it asks the service to refresh.
     */
    public static final int REQUEST_SELECT_SONG = 100001;

    private static final String TAG = ChannelInfoRadioFragment.class.getSimpleName();

    /**
     * Milliseconds per halo scale step, kept short so the next position event can cancel it and
     * set a new target.
     */
    private static final int DURATION_HALO_ANIM = 100;
    /**
     * Avatar edge in dp, converted to pixels and passed to the image URL formatter as both width
     * and height.
     */
    private static final int WIDTH_USER_AVATAR = 33;
    /**
     * Divisor that turns a frequency value into a halo scale; each halo divides by its own
     * multiple of it, see MSG_SCALE_HALO_ANIM.
     */
    private static float MAX_AUDIO_FREQUENCY = 1000;

    // msgs
    private static final int MSG_SCALE_HALO_ANIM = 1001;
    /**
     * Redraws the current song, the upcoming list and the theme from mCurSession.
     */
    private static final int MSG_UI_UPDATE_SESSIONS = 1003;
    /**
     * Sent by mRadioReceiver after it has replaced mNextMySessionList.
     */
    private static final int MSG_UI_UPDATE_MY_ORDERS = 1004;

    /**
     * Channel detail from the fragment arguments; only its radio_color config is read, in
     * onCreate.
     */
    private ChannelDetailDto mChannelDetailDto;
    /**
     * Channel this screen plays, or -1 when the argument is absent; every service intent,
     * broadcast check and event check compares against it.
     */
    private long mChannelId;

    // variable
    private RadioSessionDto mCurSession;
    /**
     * Requested sessions for the channel as the radio service reports them; the playing session
     * may be among them.
     */
    private List<RadioSessionDto> mSessionList;
    /**
     * The user's own orders, replaced as a whole by each matching broadcast.
     */
    private List<RadioSessionDto> mNextMySessionList;
    /**
     * Copy of mSessionList without the playing session; it backs the upcoming adapter and decides
     * the order strip colour in the normal theme.
     */
    private List<RadioSessionDto> mComingList;

    // animation
    private Bitmap mStartBitmap;
    /**
     * Snapshots of the scroll view taken just before and just after a theme change; the mask view
     * animates between them and both are recycled when it finishes.
     */
    private Bitmap mEndBitmap;

    // theme
    private RadioTheme mRadioNormalTheme;
    /**
     * The liked palette always comes from resources, while the normal one may come from the
     * channel config.
     */
    private RadioTheme mRadioLikedTheme;

    // UI
    private ViewGroup mContainer;
    /**
     * Both adapters are created on the first non-empty data and after that are fed through
     * setData.
     */
    private RadioSongsAdapter mComingSongsAdapter;
    private RadioSongsAdapter mMyOrderSongsAdapter;

    private TextView mOnlineCountTv;
    private TextView mCurSongsNameTv;
    private TextView mCurSongsDurTv;
    private TextView mWantOrderSongTv;
    private TextView mCurSongsTipsTv;
    private TextView mMySongHeaderTv;
    private TextView mComingSongHeaderTv;
    private View mRadioInitRl;
    private ImageView mSongLikeIv;
    private MaskImageView mMaskMiv;
    private ImageView mRadioPlayIv;
    private View mAbContentView;
    private View mAbRootView;
    private View mRadioCenterLine;
    private RoundedCornerNetworkImageView mCurSongToUserNiv;
    private RoundedCornerNetworkImageView mCurSongFromUserNiv;
    private ForbidScrollListView mMyOrderSongsLv;
    private ForbidScrollListView mComingSongsLv;
    private View mWantOrderSongLl;
    private View mFromUserHaloV;
    /**
     * Animators are obtained once in onLoadView; the halo message does nothing while any of the
     * four is still null.
     */
    private ViewPropertyAnimator mFromUserHaloAnimator;
    private View mToUserHaloV;
    private ViewPropertyAnimator mToUserHaloAnimator;
    private ScrollViewExt mRadioSv;
    private View mBigHaloV;
    private ViewPropertyAnimator mBigHaloAnimator;
    private ViewPropertyAnimator mLittleHaloAnimator;
    private View mLittleHaloV;

    /**
     * Receives the user's order list. It is registered in onStart and unregistered in onStop, so
     * broadcasts sent while stopped are not seen, and onResume requests the list again.
     */
    private BroadcastReceiver mRadioReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the my-orders action is handled; any other action is ignored.
            if ("com.nortarix.android.radio.my_orders".equals(action)) {
                long channelId = intent.getLongExtra("channel_id", -1);
                // Orders for another channel are dropped, so they never reach this screen's list.
                if (channelId == mChannelId) {
                    // The list travels as a serializable extra; a missing extra gives null, which
                    // the handler treats like an empty list.
                    mNextMySessionList = (List<RadioSessionDto>) intent.getSerializableExtra("key_radio_my_orders_list");
                    // The views are changed in the handler, not in the receiver itself.
                    mHandler.sendEmptyMessage(MSG_UI_UPDATE_MY_ORDERS);
                }
            }
        }
    };

    /**
     * Restyles the custom action bar for the radio: green background, hidden divider, white back
     * arrow and icons, and a visible order button on the right wired to onClick. It also stores
     * mAbRootView and mOnlineCountTv, which updateTheme recolours on every call, so this must run
     * before the first updateTheme.
     */
    @Override
    public void handleActionBar(Context context, ActionBar actionBar) {
        super.handleActionBar(context, actionBar);
        // actionbar
        mAbContentView = actionBar.getCustomView();
        mAbRootView = mAbContentView.findViewById(R.id.channel_info_ab_rl);
        mAbRootView.setBackgroundColor(context.getResources().getColor(R.color.radio_green_theme_bg));
        mAbContentView.findViewById(R.id.channel_info_ab_divide_line).setVisibility(View.INVISIBLE);

        TextView leftTv = (TextView) mAbContentView.findViewById(R.id.title_textview);
        leftTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actionbar_back_bg, 0, 0, 0);
        leftTv.setTextColor(context.getResources().getColor(R.color.white));

        // add right button to action bar
        TextView rightTv = (TextView) mAbContentView.findViewById(R.id.action_bar_right_tv);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rightTv.getLayoutParams();
        params.gravity = Gravity.CENTER_VERTICAL;
        // 12 dp converted to pixels for the current screen density.
        params.rightMargin = DisplayUtils.dip2px(context, 12);
        rightTv.setLayoutParams(params);
        rightTv.setVisibility(View.VISIBLE);
        rightTv.setOnClickListener(this);

        rightTv.setText("点歌");
        rightTv.setTextSize(14);
        rightTv.setBackgroundResource(R.drawable.button_white_bg);
        rightTv.setTextColor(context.getResources().getColor(R.color.radio_order_text_color));

        mOnlineCountTv = (TextView) mAbContentView.findViewById(R.id.online_counts_tv);
        mOnlineCountTv.setTextColor(context.getResources().getColor(R.color.radio_green_theme_text));
        mAbContentView.findViewById(R.id.online_counts_tv).setBackgroundResource(R.drawable.shape_actionbar_btn_white);
        ((ImageView) mAbContentView.findViewById(R.id.more_action_bottom)).setImageResource(R.drawable.online_people_bottom_white);
        ((ImageView) mAbContentView.findViewById(R.id.more_action_default_iv)).setImageResource(R.drawable.more_white);
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * created the fragment and all view changes below run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCALE_HALO_ANIM:
                    if (mFromUserHaloAnimator == null ||
                            mToUserHaloAnimator == null ||
                            mBigHaloAnimator == null ||
                            mLittleHaloAnimator == null) {
                        return;
                    }
                    // msg.obj is the boxed absolute frequency posted by the position event, so it
                    // is never negative and each scale below starts at 1 or more.
                    float curFrequency = (Float) msg.obj;
                    // for user halo
                    float scaleByFromUser = 1 + curFrequency / (2 * MAX_AUDIO_FREQUENCY);
                    // A cap of 1.4 with k = 2 admits frequencies up to 800.
                    if (scaleByFromUser <= 1.4 && scaleByFromUser >= 1) {
                        // Cancelling stops the running step so the halo heads straight for the new
                        // scale.
                        mFromUserHaloAnimator.cancel();
                        mFromUserHaloAnimator.scaleX(scaleByFromUser).scaleY(scaleByFromUser).setDuration(DURATION_HALO_ANIM).start();
                    }

                    // for user halo
                    float scaleByToUser = 1 + curFrequency / (1 * MAX_AUDIO_FREQUENCY);
                    // A cap of 1.8 with k = 1 also admits frequencies up to 800.
                    if (scaleByToUser <= 1.8 && scaleByToUser >= 1) {
                        mToUserHaloAnimator.cancel();
                        mToUserHaloAnimator.scaleX(scaleByToUser).scaleY(scaleByToUser).setDuration(DURATION_HALO_ANIM).start();
                    }

                    // for album halo
                    float scaleByHalo = 1 + curFrequency / (1.2f * MAX_AUDIO_FREQUENCY);
                    // A cap of 1.8 with k = 1.2 admits frequencies up to 960, the widest range of
                    // the four.
                    if (scaleByHalo <= 1.8 && scaleByHalo >= 1) {
                        mBigHaloAnimator.cancel();
                        mBigHaloAnimator.scaleX(scaleByHalo).scaleY(scaleByHalo).setDuration(DURATION_HALO_ANIM).start();
                    }

                    // for album little halo
                    float scaleByLittleHalo = 1 + curFrequency / (0.8f * MAX_AUDIO_FREQUENCY);
                    // A cap of 1.5 with k = 0.8 admits frequencies only up to 400, so this halo
                    // stops following first as the frequency rises.
                    if (scaleByLittleHalo <= 1.5 && scaleByLittleHalo >= 1) {
                        mLittleHaloAnimator.cancel();
                        mLittleHaloAnimator.scaleX(scaleByLittleHalo).scaleY(scaleByLittleHalo).setDuration(DURATION_HALO_ANIM).start();
                    }

                    break;
                // Redraws the playing song, the upcoming list and the theme for the session's like
                // flag.
                case MSG_UI_UPDATE_SESSIONS:
                    updateCurrentSongViews();
                    updateUpcomingListView();
                    updateTheme(mCurSession.liked, false);
                    break;
                case MSG_UI_UPDATE_MY_ORDERS:
                    // A null or empty list hides the section and its header; a non-empty one shows
                    // both.
                    if (mNextMySessionList != null && mNextMySessionList.size() > 0) {
                        mMyOrderSongsLv.setVisibility(View.VISIBLE);
                        mMySongHeaderTv.setVisibility(View.VISIBLE);
                        // Adapter work is posted to the list view's queue so it runs after the
                        // visibility change has been applied.
                        mMyOrderSongsLv.post(new Runnable() {
                            @Override
                            public void run() {
                                // The first non-empty list creates the adapter; later lists reuse
                                // it through setData.
                                if (mMyOrderSongsAdapter == null) {
                                    mMyOrderSongsAdapter = new RadioSongsAdapter(getActivity(),
                                            mNextMySessionList, mChannelId);
                                    mMyOrderSongsAdapter.setShowSongName(true);
                                    mMyOrderSongsAdapter.setCurrentPlayingSession(mCurSession);
                                    mMyOrderSongsLv.setAdapter(mMyOrderSongsAdapter);
                                } else {
                                    mMyOrderSongsAdapter.setShowSongName(true);
                                    mMyOrderSongsAdapter.setCurrentPlayingSession(mCurSession);
                                    mMyOrderSongsAdapter.setData(mNextMySessionList);
                                }
                            }
                        });
                    } else {
                        // Empties the existing adapter before the list is hidden.
                        if (mMyOrderSongsAdapter != null) {
                            mMyOrderSongsAdapter.setData(null);
                        }
                        mMyOrderSongsLv.setVisibility(View.GONE);
                        mMySongHeaderTv.setVisibility(View.GONE);
                    }
                    // The scroll offset is read now and written back after the posted work.
                    // Changing the list's visibility and rows can shift the content of the scroll
                    // view.
                    final int mLastScollY = mRadioSv.getScrollY();
                    // Posted after the adapter runnable on the same view, so it runs second and
                    // restores the offset once the rows have changed.
                    mMyOrderSongsLv.post(new Runnable() {
                        @Override
                        public void run() {
                            mRadioSv.setScrollY(mLastScollY);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads the channel id and detail from the arguments and builds both palettes before any view
     * exists, because updateTheme in onLoadView already needs them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChannelId = getArguments().getLong("channel_id", -1);
        mChannelDetailDto = (ChannelDetailDto) getArguments().getSerializable("channel_detail");
        // The configured palette is tried only when the detail, its config and radio_color are all
        // present.
        if (mChannelDetailDto != null && mChannelDetailDto.config != null && mChannelDetailDto.config.radio_color != null) {
            // Color.parseColor throws on a malformed colour string. Any failure drops the partly
            // filled theme, and the whole default green palette replaces it.
            try {
                mRadioNormalTheme = new RadioTheme();
                mRadioNormalTheme.bg = Color.parseColor(mChannelDetailDto.config.radio_color.bg);
                mRadioNormalTheme.text = Color.parseColor(mChannelDetailDto.config.radio_color.text);
                mRadioNormalTheme.music = Color.parseColor(mChannelDetailDto.config.radio_color.music);
                mRadioNormalTheme.group_bg = Color.parseColor(mChannelDetailDto.config.radio_color.group_bg);
            } catch (Exception e) {
                e.printStackTrace();
                initDefaultTheme();
            }
        } else {
            initDefaultTheme();
        }

        // The liked palette is fixed and built in every case.
        initLikedTheme();
    }

    /**
     * Inflates the radio layout, caches its views, prepares the four halo animators, enters the
     * radio for this channel and paints the normal theme.
     */
    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        mContainer = container;
        // Inflated without a parent; the container is only kept in mContainer.
        View contentView = inflater.inflate(R.layout.fragment_hey_radio, null);

        // init UI
        mRadioInitRl = contentView.findViewById(R.id.radio_init_rl);
        // The loading panel starts hidden.
        mRadioInitRl.setVisibility(View.GONE);
        mRadioSv = (ScrollViewExt) contentView.findViewById(R.id.hey_radio_sv);
        mCurSongsTipsTv = (TextView) contentView.findViewById(R.id.cur_song_tips_tv);
        mCurSongsNameTv = (TextView) contentView.findViewById(R.id.cur_song_name_tv);
        mCurSongsDurTv = (TextView) contentView.findViewById(R.id.cur_song_duration_tv);
        mSongLikeIv = (ImageView) contentView.findViewById(R.id.song_like_iv);
        mSongLikeIv.setOnClickListener(this);

        mMaskMiv = (MaskImageView) contentView.findViewById(R.id.mask_miv);
        mComingSongHeaderTv = (TextView) contentView.findViewById(R.id.coming_song_header_tv);
        mComingSongsLv = (ForbidScrollListView) contentView.findViewById(R.id.coming_songs_lv);
        mMyOrderSongsLv = (ForbidScrollListView) contentView.findViewById(R.id.my_order_songs_lv);
        mMySongHeaderTv = (TextView) contentView.findViewById(R.id.my_song_header_tv);
        mRadioPlayIv = (ImageView) contentView.findViewById(R.id.radio_play_iv);
        mRadioPlayIv.setOnClickListener(this);

        // user avatar
        mCurSongFromUserNiv = (RoundedCornerNetworkImageView) contentView.findViewById(R.id.cur_song_from_user_niv);
        mCurSongToUserNiv = (RoundedCornerNetworkImageView) contentView.findViewById(R.id.cur_song_to_user_niv);

        // user animation halo
        mFromUserHaloV = contentView.findViewById(R.id.cur_song_from_user_bg_v);
        // Each halo view starts at 70% opacity, and the theme drawables add their own alpha to
        // that.
        mFromUserHaloV.setAlpha(0.7f);
        // animate() returns the view's own ViewPropertyAnimator, so keeping it lets the handler
        // reuse and cancel the same animator on each frame.
        mFromUserHaloAnimator = mFromUserHaloV.animate();
        mToUserHaloV = contentView.findViewById(R.id.cur_song_to_user_bg_v);
        mToUserHaloV.setAlpha(0.7f);
        mToUserHaloAnimator = mToUserHaloV.animate();

        // album animation halo
        mBigHaloV = contentView.findViewById(R.id.cur_song_halo_v);
        mBigHaloV.setAlpha(0.7f);
        mBigHaloAnimator = mBigHaloV.animate();
        mLittleHaloV = contentView.findViewById(R.id.cur_song_little_halo_v);
        mLittleHaloV.setAlpha(0.7f);
        mLittleHaloAnimator = mLittleHaloV.animate();

        // order want songs
        mWantOrderSongLl = contentView.findViewById(R.id.want_order_ll);
        mWantOrderSongTv = (TextView) contentView.findViewById(R.id.want_order_tv);
        mWantOrderSongTv.setOnClickListener(this);

        mRadioCenterLine = contentView.findViewById(R.id.radio_center_line);
        // Enters the radio for mChannelId; requestQuit in onDestroy is the matching call.
        initRadioService();
        // Starts in the normal palette until a session and its like flag are known.
        updateTheme(false, false);
        return contentView;
    }

    /**
     * Subscribes to the my-orders broadcast and to EventBus, then reads the playing session and
     * the request list straight from the radio service and redraws. The screen is then up to date
     * even if events went by while it was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nortarix.android.radio.my_orders");
        getActivity().registerReceiver(mRadioReceiver, filter);
        EventBus.getDefault().register(this);
        LogUtils.i(TAG, "register EventBus onStart");


        // Without a radio service both fields keep their previous values and the views fall back
        // to their placeholders.
        if (MediaPlaybackCenter.getInstance().getRadioService() != null) {
            mCurSession = MediaPlaybackCenter.getInstance().getRadioService().getCurrentPlayingSession(mChannelId);
            mSessionList = MediaPlaybackCenter.getInstance().getRadioService().getRequestedSessionsWithChannelId(mChannelId);
        }
        updatePlayButton();
        updateCurrentSongViews();
        updateUpcomingListView();
        updateDurationViews();

    }

    /**
     * Asks the service for the user's orders, which mRadioReceiver handles, and asks the radio
     * service for the upcoming list when one exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestRefreshMyOrders();
        if (MediaPlaybackCenter.getInstance().getRadioService() != null) {
            MediaPlaybackCenter.getInstance().getRadioService().requestRadioUpComing(mChannelId);
        }
    }



    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Undoes onStart's registrations and drops queued handler messages so none of them reach the
     * views after the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mRadioReceiver);
        mHandler.removeMessages(MSG_SCALE_HALO_ANIM);
        mHandler.removeMessages(MSG_UI_UPDATE_SESSIONS);
        mHandler.removeMessages(MSG_UI_UPDATE_MY_ORDERS);
        EventBus.getDefault().unregister(this);
        LogUtils.i(TAG, "unregister EventBus onStop");
    }


    /**
     * Leaves this channel's radio, pairing with initRadio.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        requestQuit();
    }


    /**
     * EventBus calls these onEventMainThread methods on the main thread while the fragment is
     * registered between onStart and onStop. A play state change only affects the button and the
     * halos.
     */
    public void onEventMainThread(PlaybackService.PlayStateChangedEvent event) {
        LogUtils.i(TAG, "Receive PlayStateChangedEvent");
        updatePlayButton();
    }

    /**
     * Each position tick refreshes the progress text. While this fragment's source is the one
     * playing, it also passes the tick's frequency to the halo animation.
     */
    public void onEventMainThread(PlaybackService.PlayPositionChangedEvent event) {
        // update durations
        updateDurationViews();
        if (mHandler != null) {
            if (MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(getMediaPlayerRefrencePath())) {
                // Taking the absolute value keeps every halo scale at 1 or more.
                float curFrequency = Math.abs((event.frequence));
                // Drops any pending frame so only the newest frequency gets animated.
                mHandler.removeMessages(MSG_SCALE_HALO_ANIM);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SCALE_HALO_ANIM, curFrequency));
            } else {
                // Another source owns the player, so pending halo frames are discarded.
                mHandler.removeMessages(MSG_SCALE_HALO_ANIM);
            }
        }

    }

    /**
     * Redraws the progress text and the song line from mCurSession as it stands at that point.
     */
    public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
        // update current playing track
        updateDurationViews();
        updateCurrentSongViews();
    }

    /**
     * A channel switch in the player can change which source this fragment's reference path
     * matches, so the progress text and the button are redrawn.
     */
    public void onEventMainThread(PlaybackService.PlayingChannelChangedEvent event) {
        updateDurationViews();
        LogUtils.i(TAG, "Receive PlayingChannelChangedEvent");
        updatePlayButton();
    }


    /**
     * Radio events carry a channel id and only this channel's are handled. A session switch
     * re-requests the user's orders, re-reads the playing session and the queue from the service,
     * and redraws both.
     */
    public void onEventMainThread(HeyRadioService.RadioData.RadioDataDidSwitchCurrentSessionEvent event) {
        if (event.channelId == mChannelId) {
            requestRefreshMyOrders();
            mCurSession = MediaPlaybackCenter.getInstance().getRadioService().getCurrentPlayingSession(mChannelId);
            mSessionList = MediaPlaybackCenter.getInstance().getRadioService().getRequestedSessionsWithChannelId(mChannelId);
            updateCurrentSongViews();
            updateUpcomingListView();
        }

    }

    /**
     * A queue update affects only the upcoming list; the playing song is left as it is.
     */
    public void onEventMainThread(HeyRadioService.RadioData.RadioDataDidUpdateSessionsEvent event) {
        if (event.channelId == mChannelId) {
            mSessionList = MediaPlaybackCenter.getInstance().getRadioService().getRequestedSessionsWithChannelId(mChannelId);
            updateUpcomingListView();
        }
    }

    // init the radio playing

    private void initRadioService() {
        // 初始化播放状态
        initRadio();
        // Shows straight away whatever is already playing after entering the radio.
        updatePlayButton();

    }

    /**
     * Registers this channel's radio with the playback center.
     */
    private void initRadio() {
        MediaPlaybackCenter.getInstance().enterRadio(mChannelId);
    }

    /**
     * Starts this channel's radio through the playback center; onClick uses it whenever it cannot
     * pause or resume.
     */
    private void playRadio() {
        MediaPlaybackCenter.getInstance().playRadioInChannel(mChannelId);
    }
    /**
     * Pauses through the playback center; onClick calls it only while this fragment's source is
     * current and playing.
     */
    private void pauseRadio() {
        MediaPlaybackCenter.getInstance().pause();
    }


    // update the play pause button

    private void updatePlayButton() {
        // Does nothing until the views exist. The button shows pause only when this fragment's
        // reference path is current and the service reports playing. Otherwise it shows play,
        // hides the centre line and the album halos, and cancels all four halo animators.
        if (mRadioPlayIv != null) {
        boolean isPlaying = false;
        if (MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(getMediaPlayerRefrencePath())) {
            isPlaying = MediaPlaybackCenter.getInstance().getService().isPlaying();
        }

        if (isPlaying) {
            mRadioPlayIv.setImageResource(R.drawable.pause_btn);
            if (mRadioCenterLine != null) {
                mRadioCenterLine.setVisibility(View.VISIBLE);
            }

            mBigHaloV.setVisibility(View.VISIBLE);
            mLittleHaloV.setVisibility(View.VISIBLE);
        } else {
            mRadioPlayIv.setImageResource(R.drawable.play_btn);
            if (mRadioCenterLine != null) {
                mRadioCenterLine.setVisibility(View.GONE);
            }

            // cancel halo animation
            mBigHaloV.setVisibility(View.GONE);
            mLittleHaloV.setVisibility(View.GONE);
            // Cancelling leaves each halo at whatever scale it had reached.
            mBigHaloAnimator.cancel();
            mFromUserHaloAnimator.cancel();
            mToUserHaloAnimator.cancel();
            mLittleHaloAnimator.cancel();
        }
        }
    }

    // update duration
    private void updateDurationViews() {
        // There is nothing to draw before the views exist.
        if (mCurSongsDurTv == null) {
            LogUtils.i(TAG, "mCurSongDurTv is null");
        } else {
            RadioSessionDto currentSession = null;
            if (MediaPlaybackCenter.getInstance().getRadioService() != null) {
                currentSession = MediaPlaybackCenter.getInstance().getRadioService().getCurrentPlayingSession(mChannelId);
            }

            // A placeholder is shown when no session is playing in this channel or when another
            // source owns the player.
            if (currentSession == null || !MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(getMediaPlayerRefrencePath())) {
                LogUtils.i(TAG, "currentSession is null");
                mCurSongsDurTv.setText("--:--");
            } else {
                // Duration is in seconds and position in milliseconds; each is split into minutes
                // and seconds and padded to two digits. Example: duration 245 and position 65432
                // give 04:05 and 65 s, shown as 01:05 / 04:05.
                int songTotalDuration = currentSession.song.duration;
                int totalMin = songTotalDuration / 60;
                int totalSec = songTotalDuration % 60;

                // The cast applies before the division, so the millisecond position becomes an int
                // and then integer division drops the fraction of a second.
                int songProgress = (int) MediaPlaybackCenter.getInstance().getService().getCurrentPos()/ 1000;
                int min = songProgress / 60;
                int sec = songProgress % 60;

                // Minutes are not capped, so values of 100 or more print with three digits.
                mCurSongsDurTv.setText(
                        (min < 10 ? "0" + min : "" + min) + ":" +
                                (sec < 10 ? "0" + sec : "" + sec) + " / " +
                                (totalMin < 10 ? "0" + totalMin : "" + totalMin) + ":" +
                                (totalSec < 10 ? "0" + totalSec : "" + totalSec)
                );
            }
        }

    }

    /**
     * Fills the song line, the request tip and both avatars from mCurSession, using fallback text
     * when the session, its song or a user is missing. It then reapplies the theme for the
     * session's like flag without animation.
     */
    private void updateCurrentSongViews() {
        String songName = mCurSession != null && mCurSession.song != null ?
                mCurSession.song.name : "未知歌曲";
        String songArtist = mCurSession != null && mCurSession.song != null ?
                mCurSession.song.artist_name : "未知艺术家";
        if (mCurSongsNameTv != null)
            mCurSongsNameTv.setText(songName + " - " + songArtist);
        // With no session the tip keeps its previous text.
        if (mCurSongsTipsTv != null && mCurSession != null)
            mCurSongsTipsTv.setText((mCurSession.from_user == null ? "未知用户" : mCurSession.from_user.name) + " 为 " +
                    (mCurSession.to_user == null ? "未知用户" : mCurSession.to_user.name) + " 点歌");
        // user image
        if (mCurSongFromUserNiv != null && mCurSession != null && mCurSongToUserNiv != null) {
            // Avatars load through the shared image loader at the pixel size of WIDTH_USER_AVATAR;
            // a missing user leaves the previous image in place.
            if (mCurSession.from_user != null)
            mCurSongFromUserNiv.setImageUrl(
                    ImageUtils.formateImageUrl(mCurSession.from_user.avatar_url, DisplayUtils.dip2px(getActivity(), WIDTH_USER_AVATAR),
                            DisplayUtils.dip2px(getActivity(), WIDTH_USER_AVATAR)),
                    VolleyTool.getInstance(getActivity()).getmImageLoader());
            // The listener reads mCurSession when tapped, not when it is set, so it acts on
            // whichever session is current at that moment.
            mCurSongFromUserNiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    // A null user is ignored inside handleUserAvatarClickEvent.
                    handleUserAvatarClickEvent(mCurSession.from_user);
                }
            });

            if (mCurSession.to_user != null)
            mCurSongToUserNiv.setImageUrl(
                    ImageUtils.formateImageUrl(mCurSession.to_user.avatar_url, DisplayUtils.dip2px(getActivity(), WIDTH_USER_AVATAR),
                            DisplayUtils.dip2px(getActivity(), WIDTH_USER_AVATAR)),
                    VolleyTool.getInstance(getActivity()).getmImageLoader());
            mCurSongToUserNiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    handleUserAvatarClickEvent(mCurSession.to_user);
                }
            });
        }
        // theme changes
        if (mCurSession != null) {
            // The repaint is not animated; only the heart tap animates.
            updateTheme(mCurSession.liked, false);
        } else {
            updateTheme(false, false);
        }
    }

    /**
     * Builds the upcoming queue as mSessionList minus the playing session and shows it. The header
     * and list are hidden when nothing remains, or when no list or list view exists yet.
     */
    private void updateUpcomingListView() {
        if (mSessionList == null || mComingSongsLv == null) {
            if (mComingSongHeaderTv != null) {
                mComingSongHeaderTv.setVisibility(View.GONE);
            }
            if (mComingSongsLv != null) {
                mComingSongsLv.setVisibility(View.GONE);
            }
            return;
        }

        // clone mSessionList
        mComingList = new ArrayList<RadioSessionDto>(mSessionList);
        // Scans the whole copy and keeps the last index whose id equals the current session's;
        // null entries compare against an empty string. Example: [A, B, C] with B playing becomes
        // [A, C]. Only one entry is removed even if the id appears twice.
        int index = -1;
        for (int i = 0; i < mComingList.size(); i++) {
            if (mCurSession != null && mCurSession.id.equals(mComingList.get(i) == null ? "" : mComingList.get(i).id)) {
                index = i;
            }
        }
        if (index >= 0) {
            mComingList.remove(index);
        }

        if (mComingSongsLv != null) {
            // Adapter and visibility changes run on the list's queue. Later calls assign a new
            // list to mComingList and do not modify the one the adapter already holds.
            mComingSongsLv.post(new Runnable() {
                @Override
                public void run() {
                    // An empty remainder empties the adapter and hides both the header and the
                    // list.
                    if (mComingList.size() <= 0) {
                        if (mComingSongsAdapter != null) {
                            mComingSongsAdapter.setData(null);
                        }
                        mComingSongHeaderTv.setVisibility(View.GONE);
                        mComingSongsLv.setVisibility(View.GONE);
                    } else {
                        mComingSongHeaderTv.setVisibility(View.VISIBLE);
                        mComingSongsLv.setVisibility(View.VISIBLE);
                        if (mComingSongsAdapter == null) {
                            mComingSongsAdapter = new RadioSongsAdapter(getActivity(),
                                    mComingList, mChannelId);
                            mComingSongsLv.setAdapter(mComingSongsAdapter);
                        } else {
                            mComingSongsAdapter.setData(mComingList);
                        }
                    }
                }
            });
            // Same scroll offset restore as in the my-orders update, posted after the adapter
            // work.
            final int mLastScollY = mRadioSv.getScrollY();
            mComingSongsLv.post(new Runnable() {
                @Override
                public void run() {
                    mRadioSv.setScrollY(mLastScollY);
                }
            });
        }
    }

    /**
     * Asks the radio service, by intent, to refetch this channel's sessions.
     */
    private void requestRefreshSessions() {
        // Radio service command with the channel id; entering again would add a retain.
        Intent refreshSessions = new Intent("com.nortarix.android.radio.RADIO_SERVICE", null, getActivity(), HeyRadioService.class);
        refreshSessions.putExtra(RadioOperation.RADIO_OPERATION, RadioOperation.RADIO_OPERATION_REQUEST_REFRESH_SESSION);
        refreshSessions.putExtra("channel_id", mChannelId);
        getActivity().startService(refreshSessions);
    }

    /**
     * Asks the radio service for the user's own orders in this channel; mRadioReceiver handles the
     * broadcast that carries that list.
     */
    private void requestRefreshMyOrders() {
        Intent refreshOrders = new Intent("com.nortarix.android.radio.RADIO_SERVICE", null, getActivity(), HeyRadioService.class);
        refreshOrders.putExtra(RadioOperation.RADIO_OPERATION, RadioOperation.RADIO_OPERATION_REQUEST_MY_ORDERS);
        refreshOrders.putExtra("channel_id", mChannelId);
        getActivity().startService(refreshOrders);
    }

    /**
     * Tells the playback center this screen is leaving the channel's radio.
     */
    private void requestQuit() {
        MediaPlaybackCenter.getInstance().quitRadio(mChannelId);
    }

    @Override
    public void onClick(View v) {
        // Reports the click to the tracing agent before it is handled.
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.radio_play_iv:
                // When this fragment's source is current: pause if playing, resume if paused,
                // otherwise start. In every other case, including a missing service, the channel's
                // radio is started fresh.
                if (MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(getMediaPlayerRefrencePath())) {
                    if (MediaPlaybackCenter.getInstance().getService() != null) {
                        if (MediaPlaybackCenter.getInstance().getService().isPlaying()) {
                            pauseRadio();
                        } else if (MediaPlaybackCenter.getInstance().getService().getPlayState() == PlaybackService.PLAYBACKSERVICE_PLAYSTATE_PAUSED){
                            MediaPlaybackCenter.getInstance().getService().resume();
                        } else {
                            playRadio();
                        }
                    } else {
                        playRadio();
                    }
                } else {
                    playRadio();
                }
                break;
            case R.id.song_like_iv:
                // 喜欢歌曲 or 取消喜欢歌曲
                if (mCurSession != null) {
                    // The flag flips locally before the request so the heart responds at once. The
                    // request goes to the like or like/cancel path for this channel and session,
                    // and its listeners only pass results on to the base listener.
                    if (mCurSession.liked) {
                        mCurSession.liked = !mCurSession.liked;
                        mHttp.postDTOTransparent(
                                String.format(":mobile:/radio/%s/sessions/%s/like/cancel", mChannelId, mCurSession.id),
                                null,
                                BaseDto.class,
                                new HttpAPI.Listener<BaseDto>() {
                                    @Override
                                    public void onSuccess(BaseDto result, String message) {
                                        super.onSuccess(result, message);
                                    }

                                    @Override
                                    public void onFail(int status, String message) {
                                        super.onFail(status, message);
                                    }
                                }
                        );
                    } else {
                        mCurSession.liked = !mCurSession.liked;
                        mHttp.postDTOTransparent(
                                String.format(":mobile:/radio/%s/sessions/%s/like", mChannelId, mCurSession.id),
                                null,
                                BaseDto.class,
                                new HttpAPI.Listener<BaseDto>() {
                                    @Override
                                    public void onSuccess(BaseDto result, String message) {
                                        super.onSuccess(result, message);
                                    }

                                    @Override
                                    public void onFail(int status, String message) {
                                        super.onFail(status, message);
                                    }
                                }
                        );
                    }
                    // Animated repaint, then the service is told the new flag so its copy of the
                    // session matches.
                    updateTheme(mCurSession.liked, true);
                    noticeSessionLiked(mCurSession.id, mCurSession.liked);
                    // 喜欢的时候播放音效
                    if (mCurSession.liked) {
                        // The sound plays only when a like is being turned on.
                        MediaPlayWorker.getInstance().playAudioSource(R.raw.radio_like_audio);
                    }
                } else {
                    // Nothing can be liked while no session is known, so only a toast is shown.
                    ToastUtil.showToast(getActivity(), "当前没有在播歌曲哦", Toast.LENGTH_SHORT);
                }
                break;
            // The in-page order link and the action bar button both open the song picker for a
            // result.
            case R.id.want_order_tv:
            case R.id.action_bar_right_tv:
                RadioSelectSongActivity.startForResult(this, REQUEST_SELECT_SONG, mChannelId);
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmed pick from the song picker refreshes both the queue and the user's orders.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_SONG) {
            requestRefreshSessions();
            requestRefreshMyOrders();
        }
    }
    /********************* 辅助方法 ************************/


    private void initDefaultTheme() {
        // Green palette from resources. It replaces mRadioNormalTheme as a whole, so colours
        // parsed before a failure are discarded.
        mRadioNormalTheme = new RadioTheme();
        mRadioNormalTheme.bg = getResources().getColor(R.color.radio_green_theme_bg);
        mRadioNormalTheme.text = getResources().getColor(R.color.radio_green_theme_text);
        mRadioNormalTheme.music = getResources().getColor(R.color.radio_green_theme_halo);
        mRadioNormalTheme.group_bg = getResources().getColor(R.color.radio_green_theme_user_bg);

    }

    private void initLikedTheme() {
        // Red palette from resources, the same for every channel.
        mRadioLikedTheme = new RadioTheme();
        mRadioLikedTheme.bg = getResources().getColor(R.color.radio_red_theme_bg);
        mRadioLikedTheme.text = getResources().getColor(R.color.radio_red_theme_text);
        mRadioLikedTheme.music = getResources().getColor(R.color.radio_red_theme_halo);
        mRadioLikedTheme.group_bg = getResources().getColor(R.color.radio_red_theme_user_bg);
    }

    /**
     * Repaints every themed view in the liked or normal palette. With withAnimate it snapshots the
     * scroll view before and after the repaint and hands both to maskAnimate. It uses views set in
     * onLoadView and in handleActionBar, so both must have run first.
     */
    private void updateTheme(boolean liked, boolean withAnimate) {
        if (withAnimate) {
            // The previous snapshot is recycled before it is replaced; one already recycled is
            // skipped.
            if (mStartBitmap != null && !mStartBitmap.isRecycled()) {
                mStartBitmap.recycle();
            }
            // The drawing cache is on only long enough to copy it; createBitmap makes a copy, so
            // the cache can be turned off at once.
            mRadioSv.setDrawingCacheEnabled(true);
            mStartBitmap = Bitmap.createBitmap(mRadioSv.getDrawingCache());
            mRadioSv.setDrawingCacheEnabled(false);
        }

        // cover the previous theme
        if (liked) {
            // actionBar bg
            mAbRootView.setBackgroundColor(mRadioLikedTheme.bg);
            // radio scroll view
            mRadioSv.setBackgroundColor(mRadioLikedTheme.bg);
            // song duration: text color
            mCurSongsDurTv.setTextColor(mRadioLikedTheme.text);
            // my songs title: text color
            mMySongHeaderTv.setTextColor(mRadioLikedTheme.text);
            // coming songs title: text color
            mComingSongHeaderTv.setTextColor(mRadioLikedTheme.text);
            // song item bg: group_bg color
            Drawable likedSongDrawable1 = getResources().getDrawable(R.drawable.radio_song_item_red_bg);
            // Each view gets its own Drawable, because views sharing one instance would also share
            // its colour filter and alpha. MULTIPLY tints the stock artwork by group_bg.
            likedSongDrawable1.setColorFilter(new PorterDuffColorFilter(mRadioLikedTheme.group_bg, PorterDuff.Mode.MULTIPLY));
            Drawable likedSongDrawable2 = getResources().getDrawable(R.drawable.radio_song_item_red_bg);
            likedSongDrawable2.setColorFilter(new PorterDuffColorFilter(mRadioLikedTheme.group_bg, PorterDuff.Mode.MULTIPLY));
            mMyOrderSongsLv.setBackgroundDrawable(likedSongDrawable1);
            mComingSongsLv.setBackgroundDrawable(likedSongDrawable2);
            // from user halo: music color
            // to user halo: music color
            // big halo: music color
            // little halo: music color
            Drawable likedHaloDrawable1 = getResources().getDrawable(R.drawable.radio_user_halo_red_bg);
            likedHaloDrawable1.setColorFilter(new PorterDuffColorFilter(mRadioLikedTheme.music, PorterDuff.Mode.MULTIPLY));
            // 76 of 255 is about 30% opacity.
            likedHaloDrawable1.setAlpha(76);
            Drawable likedHaloDrawable2 = getResources().getDrawable(R.drawable.radio_user_halo_red_bg);
            likedHaloDrawable2.setColorFilter(new PorterDuffColorFilter(mRadioLikedTheme.music, PorterDuff.Mode.MULTIPLY));
            likedHaloDrawable2.setAlpha(76);
            Drawable likedHaloDrawable3 = getResources().getDrawable(R.drawable.radio_user_halo_red_bg);
            likedHaloDrawable3.setColorFilter(new PorterDuffColorFilter(mRadioLikedTheme.music, PorterDuff.Mode.MULTIPLY));
            likedHaloDrawable3.setAlpha(76);
            Drawable likedHaloDrawable4 = getResources().getDrawable(R.drawable.radio_user_halo_red_bg);
            likedHaloDrawable4.setColorFilter(new PorterDuffColorFilter(mRadioLikedTheme.music, PorterDuff.Mode.MULTIPLY));
            likedHaloDrawable4.setAlpha(76);
            mFromUserHaloV.setBackgroundDrawable(likedHaloDrawable1);
            mToUserHaloV.setBackgroundDrawable(likedHaloDrawable2);
            mBigHaloV.setBackgroundDrawable(likedHaloDrawable3);
            mLittleHaloV.setBackgroundDrawable(likedHaloDrawable4);
            // line: music color alpha 0.3
            mRadioCenterLine.setBackgroundColor(Color.argb(76, Color.red(mRadioLikedTheme.music),
                    Color.green(mRadioLikedTheme.music), Color.blue(mRadioLikedTheme.music)));

            // order song background: bg color if any songs are listed, otherwise text color
            if ((mMyOrderSongsAdapter != null && mMyOrderSongsAdapter.getCount() != 0 ) ||
                    (mComingSongsAdapter != null && mComingSongsAdapter.getCount() != 0)) {
                // The liked branch decides by adapter row counts, so rows a posted runnable has
                // not yet pushed are not counted.
                mWantOrderSongLl.setBackgroundColor(mRadioLikedTheme.bg);
            } else {
                mWantOrderSongLl.setBackgroundColor(mRadioLikedTheme.text);
            }
            mWantOrderSongTv.setTextColor(mRadioLikedTheme.text);

            // online count: text color
            mOnlineCountTv.setTextColor(mRadioLikedTheme.text);

            // heart bg
            mSongLikeIv.setImageResource(R.drawable.heart_white);
        } else {
            // Normal palette applied to the same set of views as the liked branch, using the
            // channel colours or the default green ones.
            mAbRootView.setBackgroundColor(mRadioNormalTheme.bg);
            mRadioSv.setBackgroundColor(mRadioNormalTheme.bg);
            mCurSongsDurTv.setTextColor(mRadioNormalTheme.text);
            mMySongHeaderTv.setTextColor(mRadioNormalTheme.text);
            mComingSongHeaderTv.setTextColor(mRadioNormalTheme.text);
            // song item bg: group_bg color
            Drawable mNormalSongDrawable1 = getResources().getDrawable(R.drawable.radio_song_item_green_bg);
            mNormalSongDrawable1.setColorFilter(new PorterDuffColorFilter(mRadioNormalTheme.group_bg, PorterDuff.Mode.MULTIPLY));
            Drawable mNormalSongDrawable2 = getResources().getDrawable(R.drawable.radio_song_item_green_bg);
            mNormalSongDrawable2.setColorFilter(new PorterDuffColorFilter(mRadioNormalTheme.group_bg, PorterDuff.Mode.MULTIPLY));
            mMyOrderSongsLv.setBackgroundDrawable(mNormalSongDrawable1);
            mComingSongsLv.setBackgroundDrawable(mNormalSongDrawable2);

            Drawable mNormalHaloDrawable1 = getResources().getDrawable(R.drawable.radio_user_halo_green_bg);
            mNormalHaloDrawable1.setColorFilter(new PorterDuffColorFilter(mRadioNormalTheme.music, PorterDuff.Mode.MULTIPLY));
            mNormalHaloDrawable1.setAlpha(76);
            Drawable mNormalHaloDrawable2 = getResources().getDrawable(R.drawable.radio_user_halo_green_bg);
            mNormalHaloDrawable2.setColorFilter(new PorterDuffColorFilter(mRadioNormalTheme.music, PorterDuff.Mode.MULTIPLY));
            mNormalHaloDrawable2.setAlpha(76);
            Drawable mNormalHaloDrawable3 = getResources().getDrawable(R.drawable.radio_user_halo_green_bg);
            mNormalHaloDrawable3.setColorFilter(new PorterDuffColorFilter(mRadioNormalTheme.music, PorterDuff.Mode.MULTIPLY));
            mNormalHaloDrawable3.setAlpha(76);
            Drawable mNormalHaloDrawable4 = getResources().getDrawable(R.drawable.radio_user_halo_green_bg);
            mNormalHaloDrawable4.setColorFilter(new PorterDuffColorFilter(mRadioNormalTheme.music, PorterDuff.Mode.MULTIPLY));
            mNormalHaloDrawable4.setAlpha(76);
            mFromUserHaloV.setBackgroundDrawable(mNormalHaloDrawable1);
            mToUserHaloV.setBackgroundDrawable(mNormalHaloDrawable2);
            mBigHaloV.setBackgroundDrawable(mNormalHaloDrawable3);
            mLittleHaloV.setBackgroundDrawable(mNormalHaloDrawable4);

            // line: music color alpha 0.3
            mRadioCenterLine.setBackgroundColor(Color.argb(76, Color.red(mRadioNormalTheme.music),
                    Color.green(mRadioNormalTheme.music), Color.blue(mRadioNormalTheme.music)));

            // order song background: bg color if any songs are listed, otherwise text color
            if ((mNextMySessionList != null && mNextMySessionList.size() != 0) ||
                    (mComingList != null && mComingList.size() != 0)) {
                // The normal branch decides by the lists themselves, so it sees new data before
                // the posted adapter update runs.
                mWantOrderSongLl.setBackgroundColor(mRadioNormalTheme.bg);
            } else {
                mWantOrderSongLl.setBackgroundColor(mRadioNormalTheme.text);
            }
            mWantOrderSongTv.setTextColor(mRadioNormalTheme.text);

            // online count: text color
            mOnlineCountTv.setTextColor(mRadioNormalTheme.text);
            // heart bg
            mSongLikeIv.setImageResource(R.drawable.heart_red);
        }

        // if necessary, animate the color change
        if (withAnimate) {
            // The second snapshot is taken after the repaint. The mask colour is the resource red
            // or green background, not the channel's configured colour.
            if (mEndBitmap != null && !mEndBitmap.isRecycled()) {
                mEndBitmap.recycle();
            }
            mRadioSv.setDrawingCacheEnabled(true);
            mEndBitmap = Bitmap.createBitmap(mRadioSv.getDrawingCache());
            mRadioSv.setDrawingCacheEnabled(false);

            maskAnimate(getResources().getColor(liked ? R.color.radio_red_theme_bg : R.color.radio_green_theme_bg));
        }
    }

    /**
     * Radio service command carrying session id, like flag and channel id.
     */
    private void noticeSessionLiked(String sessionId, boolean liked) {
        // tell the radio service about the like state of the session
        Intent updateLikeRadio = new Intent("com.nortarix.android.radio.RADIO_SERVICE", null, getActivity(), HeyRadioService.class);
        // The service learns the new like flag for this session and channel through this intent.
        updateLikeRadio.putExtra(RadioOperation.RADIO_OPERATION, RadioOperation.RADIO_OPERATION_LIKE_SESSION);
        updateLikeRadio.putExtra("session_id", sessionId);
        updateLikeRadio.putExtra("is_liked", liked);
        updateLikeRadio.putExtra("channel_id", mChannelId);
        getActivity().startService(updateLikeRadio);
    }

    /**
     * Ignores a null user. A user whose type is "mobile" only gets a toast. Any other user gets a
     * dialog with two actions: order a song for that user in this channel, or open their profile
     * by id.
     */
    private void handleUserAvatarClickEvent(final RadioUserDto userDto) {
        if (userDto != null) {
            if ("mobile".equals(userDto.type)) {
                ToastUtil.showToast(getActivity(), "这是个手机用户", Toast.LENGTH_SHORT);
            } else {
                DialogUtils.showDialog(getActivity(), "想为这位用户做什么呢", null,
                        new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
                            @Override
                            public String getTitle() {
                                return "为TA点歌";
                            }

                            @Override
                            public void onClick(Dialog dialog) {
                                RadioSelectSongActivity.startWithUser(getActivity(), userDto, mChannelId);
                            }
                        }, new DialogUtils.DialogButton() {
                            @Override
                            public String getTitle() {
                                return "查看个人主页";
                            }

                            @Override
                            public void onClick(Dialog dialog) {
                                UserInfoActivity.startActivity(getActivity(), String.valueOf(userDto.id));
                            }
                        }}
                );
            }
        }
    }

    // maskAnimate
    private void maskAnimate(int color) {
        // The pre-change snapshot becomes the image and the post-change snapshot the mask, so the
        // reveal grows the new theme over the old one.
        mMaskMiv.setImageBitmap(mStartBitmap);
        mMaskMiv.setMaskBitmap(mEndBitmap);
        // compute the location of like button
        int[] location = new int[2];
        // The target is the heart's centre in window pixels, moved up by 56 dp for the action bar
        // above the mask view. Example: heart at (600, 700), 96 px square, with 56 dp converting
        // to 168 px, gives (648, 580). Without the heart the target stays at (0, 0).
        if (mSongLikeIv != null) {
            mSongLikeIv.getLocationInWindow(location);

            int actionBarHeight = DisplayUtils.dip2px(getActivity(), 56);
            location[0] += mSongLikeIv.getWidth() / 2;
            location[1] += mSongLikeIv.getHeight() / 2 - actionBarHeight;
        }

        mMaskMiv.setCenterTarget(location[0], location[1]);
        // The mask view is shown, cleared and given the theme colour before the reveal starts.
        mMaskMiv.setVisibility(View.VISIBLE);
        mMaskMiv.resetMask();
        mMaskMiv.setMaskPaintColor(color);

        // set listener
        mMaskMiv.setOnMaskAnimationListener(new MaskImageView.OnMaskAnimationListener() {
            @Override
            public void onMaskAnimationStart() {
            }

            @Override
            public void onMaskAnimationDone() {
                // When the reveal finishes, the view is cleared and hidden and both snapshots are
                // recycled, so a new animation needs fresh snapshots.
                mMaskMiv.resetMask();
                mMaskMiv.setVisibility(View.GONE);
                mStartBitmap.recycle();
                mEndBitmap.recycle();
            }
        });

        // start animate
        mMaskMiv.maskAnimate();
    }

    /**
     * Four packed ARGB colours. bg is for backgrounds, text for text and the empty-state order
     * strip, music for the halos and centre line, and group_bg for the song list backgrounds.
     */
    private class RadioTheme {
        public int bg;
        public int text;
        public int music;
        public int group_bg;
    }
}
