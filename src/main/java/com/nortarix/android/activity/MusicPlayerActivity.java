/*
 * Full-screen player screen that mirrors the shared playback service and sends user actions back
 * to it. On creation and resume it reads the current item, playlist, play state, position and
 * liked status from MediaPlaybackCenter and renders them. While started, it is registered on
 * EventBus, so position, state, track, mode and download-finish events refresh only the views they
 * affect. Every click goes through one onClick dispatcher to one of four places: the playback
 * center, the like, dislike and download helpers in MyMediaUtils, a two-button "more" dialog, or a
 * slide-up playlist panel backed by an inner adapter. When a refresh finds the service gone, the
 * activity finishes itself.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.bean.SenseLikedStatus;
import com.nortarix.android.beaninterpreter.SenseActionInterpreter;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.DownloadService;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.MusicPlayList;
import com.nortarix.android.service.music.MyMediaUtils;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.HighlightImageButton;

import de.greenrobot.event.EventBus;

/**
 * Keeps cached view references plus mCurrPlayItem and mMusicPlayList, which are compared by
 * reference with the objects the service returns, so song and playlist views are rebuilt only when
 * the service hands back a different instance.
 */
public class MusicPlayerActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MusicPlayerActivity.class.getSimpleName();

    /**
     * Built once in initDlgButtons and reused; showMoreDialog picks download or delete-offline,
     * and like or dislike, from each pair at the moment it opens.
     */
    private DialogUtils.DialogButton mDlgBtnDownload;
    private DialogUtils.DialogButton mDlgBtnDeleteOffline;
    private DialogUtils.DialogButton mDlgBtnLike;
    private DialogUtils.DialogButton mDlgBtnDislike;

    private ImageView mIvBack;
    private HighlightImageButton mIvMore;
    private TextView mTv_Title;
    private TextView mTv_Subtitle;
    /**
     * Loaded lazily by updateDownloadMark, with its bounds set once to its intrinsic minimum size,
     * then reused for every song that is available offline.
     */
    private Drawable mLocalExistMark;
    private NetworkImageView mIvAlbum;
    private TextView mTvPlayTime;
    private SeekBar mSeekbarPlayer;
    private TextView mTvSongTime;
    private HighlightImageButton mIvPrevious;
    private HighlightImageButton mIvPlayorpause;
    private HighlightImageButton mIvNext;
    private HighlightImageButton mIvLike;
    private HighlightImageButton mIvMode;
    private HighlightImageButton mIvList;
    private HighlightImageButton mIvInfo;
    private View mRlPlaylistMask;
    private View mRlPlaylistPack;
    private TextView mTvPlaylistTitle;
    private TextView mTvLoadMore;
    private TextView mTvListClose;
    /**
     * Shown together with the load-more text or the spinner, and hidden only when the playlist can
     * load no more.
     */
    private View mViewGip;
    private ProgressBar mProgressLoadingMore;
    private ListView mLvPlayList;
    private PlaylistAdapter mAdapter;

    private MusicPlayList mMusicPlayList;
    /**
     * The item the song views were last drawn for; many methods guard against null here because
     * the service may report no current item.
     */
    private PlayItemBean mCurrPlayItem;
    /**
     * Set from the start of loadMusicListMore until its onDone callback; updateLoadingMoreViews
     * checks it before canLoadMore, so the spinner shows even while the list still reports more to
     * load.
     */
    private boolean mIsLoadingMore = false;

    /**
     * Converted to pixels and used for both width and height of the album-art request, so the
     * requested image is square.
     */
    private static final int WIDTH_ALBUM = 240; // in dp Unit

    /**
     * The intent carries no extras; everything the screen shows comes from the playback service
     * singleton.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, MusicPlayerActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        bindViews();

        // If no service exists yet, nothing is populated here; the onResume that follows finishes
        // the activity in that case.
        PlaybackService service = MediaPlaybackCenter.getInstance().getService();
        if (service != null)
        {
            if (MediaPlaybackCenter.getInstance().getService().getPlayList() != null &&
                    MediaPlaybackCenter.getInstance().getService().getCurrentItem() == null)
            {
                // FIXME activity opened while playback is stopped; should it finish here?
            }
            bindViews();
            updateViews();
        }

        // A liked-media count of zero is taken to mean the liked list is not loaded yet; with a
        // null listener, this activity is not told when the request completes.
        if (MyMediaUtils.getMyLikeMediaCount() == 0)
        {
            // make sure cache data of my-like-medias is ready
            MyMediaUtils.requestMyLikeMusic(null, mHttp);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events reach this screen only between onStart
        // and onStop; the full refresh in onResume covers anything missed while unregistered.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // close this activity when service is closed
        if (MediaPlaybackCenter.getInstance().getService() == null) {
            finish();
        } else {
            // Redraws everything, because events posted while the activity was stopped never
            // reached it.
            updateViews();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void bindViews() {
        mIvBack = (ImageView) findViewById(R.id.iv_player_back);
        mIvMore = (HighlightImageButton) findViewById(R.id.iv_player_more);

        mTv_Title = (TextView) findViewById(R.id.tv_player_title);
        mTv_Subtitle = (TextView) findViewById(R.id.tv_player_subtitle);

        mIvAlbum = (NetworkImageView) findViewById(R.id.iv_player_album);

        mTvPlayTime = (TextView) findViewById(R.id.tv_player_play_time);
        mSeekbarPlayer = (SeekBar) findViewById(R.id.seekbar_player);
        mTvSongTime = (TextView) findViewById(R.id.tv_player_song_time);

        mIvPrevious = (HighlightImageButton) findViewById(R.id.iv_player_previous);
        mIvPlayorpause = (HighlightImageButton) findViewById(R.id.iv_player_playorpause);
        mIvNext = (HighlightImageButton) findViewById(R.id.iv_player_next);
        mIvLike = (HighlightImageButton) findViewById(R.id.iv_player_like);
        mIvMode = (HighlightImageButton) findViewById(R.id.iv_player_mode);
        mIvList = (HighlightImageButton) findViewById(R.id.iv_player_list);
        mIvInfo = (HighlightImageButton) findViewById(R.id.iv_player_info);

        mRlPlaylistMask = findViewById(R.id.rl_player_list_mask);
        mRlPlaylistPack = findViewById(R.id.ll_player_list_pack);
        mTvPlaylistTitle = (TextView) findViewById(R.id.tv_playlist_title);
        mTvLoadMore = (TextView) findViewById(R.id.tv_playlist_load_more);
        mTvListClose = (TextView) findViewById(R.id.tv_playlist_close);
        mViewGip = findViewById(R.id.gip_close_load_more);
        mLvPlayList = (ListView) findViewById(R.id.lv_playlist);
        mProgressLoadingMore = (ProgressBar) findViewById(R.id.progress_playlist_loading_more);

        // set listener
        mIvBack.setOnClickListener(this);
        mIvMore.setOnClickListener(this);
        mIvPrevious.setOnClickListener(this);
        mIvPlayorpause.setOnClickListener(this);
        mIvNext.setOnClickListener(this);
        mIvLike.setOnClickListener(this);
        mIvMode.setOnClickListener(this);
        mIvList.setOnClickListener(this);
        mIvInfo.setOnClickListener(this);
        mTvLoadMore.setOnClickListener(this);
        mTvListClose.setOnClickListener(this);
        mRlPlaylistMask.setOnClickListener(this);

        // Only the release of the thumb acts; intermediate progress changes and touch start are
        // ignored, so dragging does not seek continuously.
        mSeekbarPlayer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // seek only when the current item is the one being played
                LogUtils.d(TAG, "onStopTrackingTouch, seek to " + seekBar.getProgress());
                // Max is zero when no duration is known, and seeking is refused then; progress is
                // in milliseconds because max is set from a millisecond duration.
                if (mSeekbarPlayer.getMax() > 0
                        && MediaPlaybackCenter.getInstance().isPlayingItem(mCurrPlayItem)) {
                    MediaPlaybackCenter.getInstance().seekTo(mSeekbarPlayer.getProgress());
                } else {
                    LogUtils.e(TAG, "onProgressChanged 无效");
                }
            }
        });

        mAdapter = new PlaylistAdapter();
        mLvPlayList.setAdapter(mAdapter);
        mLvPlayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.d(TAG, "click list item " + position + " and change");
                // The row position is passed straight through as a playlist index, since the
                // adapter maps rows one-to-one to playlist positions.
                MediaPlaybackCenter.getInstance().playSongAtListPos(position);
            }
        });
        mLvPlayList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Built here so all four dialog buttons exist before the more button can be tapped.
        initDlgButtons();
    }

    /**
     * updateSongViews runs first because it refreshes mCurrPlayItem, which the playlist highlight,
     * seek bar and like icon read; it can also finish the activity when the service is gone.
     */
    public void updateViews() {
        updateSongViews();
        updatePlayListViews();
        updatePlayStateViews();
        updateSeekProgressBarView();
        updateLikeView();
    }

    /**
     * EventBus delivers onEventMainThread handlers on the UI thread, so these methods may touch
     * views directly.
     */
    public void onEventMainThread(PlaybackService.PlayPositionChangedEvent event) {
        updateSeekProgressBarView();
    }

    public void onEventMainThread(PlaybackService.PlayStateChangedEvent event) {
        updatePlayStateViews();
    }

    /**
     * On a track change the seek bar is zeroed instead of read from the service; later position
     * events then fill in the real position.
     */
    public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
        updateSongViews();
        updatePlayListViews();
        resetSeekProgressbarView();
    }

    /**
     * A mode change only needs the mode icon, which updatePlayStateViews also redraws.
     */
    public void onEventMainThread(PlaybackService.PlayingModeChangedEvent event) {
        updatePlayStateViews();
    }

    /**
     * The mark and the toast condition both look at the current item, and the toast names the
     * current item's title.
     */
    public void onEventMainThread(DownloadService.DownloadFinishEvent event) {
        updateDownloadMark();
        if (MyMediaUtils.checkOfflineItemStrict(mCurrPlayItem)) {
            ToastUtil.showToast(this,
                    getString(R.string.toast_song_download_success, mCurrPlayItem.title));
        }
    }

    private void updateSongViews() {
        if (MediaPlaybackCenter.getInstance().getService() == null) {
            finish();
            return;
        }

        // Comparing by reference makes repeated updateViews calls cheap when the song has not
        // changed; if the service now returns null, the field is cleared but the views keep the
        // previous song's text.
        if (mCurrPlayItem != MediaPlaybackCenter.getInstance().getService().getCurrentItem()) {
            mCurrPlayItem = MediaPlaybackCenter.getInstance().getService().getCurrentItem();
            if (mCurrPlayItem != null) {
                mTv_Title.setText(mCurrPlayItem.title);

                // The subtitle joins artist and album: artist "A" with album "B" gives "A | B",
                // only an album gives "B", and neither gives an empty line.
                StringBuilder sb = new StringBuilder();
                if (!TextUtils.isEmpty(mCurrPlayItem.artist_name)) {
                    sb.append(mCurrPlayItem.artist_name);
                }
                if (!TextUtils.isEmpty(mCurrPlayItem.album_name)) {
                    if (sb.length() > 0) {
                        sb.append(" | ");
                    }
                    sb.append(mCurrPlayItem.album_name);
                }
                mTv_Subtitle.setText(sb.toString());
                updateDownloadMark();

                mIvAlbum.setDefaultImageResId(R.drawable.ic_cover_media_player_big);
                mIvAlbum.setErrorImageResId(R.drawable.ic_cover_media_player_big);
                // The same placeholder is used as the default and the error image, so it shows
                // while loading and when the request fails.
                mIvAlbum.setImageUrl(ImageUtils.formateImageUrl(mCurrPlayItem.album_art_url,
                                DisplayUtils.dip2px(this, WIDTH_ALBUM),
                                DisplayUtils.dip2px(this, WIDTH_ALBUM)),
                        VolleyTool.getInstance(this).getmImageLoader());

                // duration
                long duration = mCurrPlayItem.durationMsec;
                // The item's own duration is preferred and the service's duration is the fallback;
                // for example, 215000 ms becomes "- " plus getSongDurationStr(215) and a seek-bar
                // max of 215000, while 0 from both leaves the max at 0 and disables seeking.
                if (duration <= 0) {
                    duration = MediaPlaybackCenter.getInstance().getService().getDuration();
                }
                mTvSongTime.setText("- " + StringUtils.getSongDurationStr(duration / 1000));
                mSeekbarPlayer.setMax((int) duration);
                LogUtils.d(TAG, "updateSeekProgressBarView set max = " + duration);

                // senseId
                if (mCurrPlayItem.senseId > 0) {
                    mIvInfo.setEnabled(true);
                } else {
                    mIvInfo.setEnabled(false);
                }

                // id or soundId
                if (mCurrPlayItem.id > 0 || mCurrPlayItem.soundId > 0) {
                    mIvMore.setEnabled(true);
                } else {
                    mIvMore.setEnabled(false);
                }

                // like
                updateLikeView();
            }
        }
    }

    /**
     * The download mark is drawn as a left compound drawable on the subtitle, and it is cleared
     * whenever the strict offline check fails.
     */
    private void updateDownloadMark() {
        if (MyMediaUtils.checkOfflineItemStrict(mCurrPlayItem)) {
            if (mLocalExistMark == null) {
                mLocalExistMark = getResources().getDrawable(R.drawable.ic_download_mark);
                mLocalExistMark.setBounds(0, 0, mLocalExistMark.getMinimumWidth(), mLocalExistMark.getMinimumHeight());
            }
            mTv_Subtitle.setCompoundDrawables(mLocalExistMark, null, null, null);
        } else {
            mTv_Subtitle.setCompoundDrawables(null, null, null, null);
        }
    }

    public void updatePlayListViews() {
        PlaybackService service = MediaPlaybackCenter.getInstance().getService();
        // With no service, the previously cached playlist is kept.
        if (service != null && mMusicPlayList != service.getPlayList())
            mMusicPlayList = service.getPlayList();
        if (mMusicPlayList != null) {
            mIvMode.setEnabled(!mMusicPlayList.isModeLocked());
            // The list button is enabled only for two or more items; a single-item playlist offers
            // nothing to pick.
            if (mMusicPlayList.size() > 1) {
                mIvList.setEnabled(true);
            } else {
                mIvList.setEnabled(false);
            }
            if (!TextUtils.isEmpty(mMusicPlayList.getTitle())) {
                // The count is appended in parentheses: a titled list "Favorites" with 12 items
                // shows "Favorites(12)", and an untitled one uses the label_playlist string
                // instead.
                mTvPlaylistTitle.setText(mMusicPlayList.getTitle() + "(" + mMusicPlayList.size() + ")");
            } else {
                mTvPlaylistTitle.setText(getString(R.string.label_playlist) + "(" + mMusicPlayList.size() + ")");
            }
            updateLoadingMoreViews();
        }
        // Called even when the playlist instance did not change, so notifyDataSetChanged redraws
        // rows after load-more grows the same list or after the current track moves.
        mAdapter.setPlaylist(mMusicPlayList);
    }

    /**
     * There are three exclusive states: loading (spinner), more available (load-more text) and
     * exhausted (footer hidden).
     */
    private void updateLoadingMoreViews() {
        if (mMusicPlayList != null) {
            if (mIsLoadingMore) {
                mProgressLoadingMore.setVisibility(View.VISIBLE);
                mTvLoadMore.setVisibility(View.GONE);
                mViewGip.setVisibility(View.VISIBLE);

            } else if (mMusicPlayList.canLoadMore()){
                mTvLoadMore.setVisibility(View.VISIBLE);
                mViewGip.setVisibility(View.VISIBLE);
                mProgressLoadingMore.setVisibility(View.GONE);

            } else {
                mTvLoadMore.setVisibility(View.GONE);
                mViewGip.setVisibility(View.GONE);
                mProgressLoadingMore.setVisibility(View.GONE);
            }
        }
    }

    public void updatePlayStateViews() {
        PlaybackService service = MediaPlaybackCenter.getInstance().getService();
        if (service != null) {
            // The button shows the action to take: a pause icon while playing, a play icon
            // otherwise.
            if (service.isPlaying()) {
                mIvPlayorpause.setImageResource(R.drawable.ic_player_pause);
            } else {
                mIvPlayorpause.setImageResource(R.drawable.ic_player_play);
            }

            // Any other mode leaves the icon unchanged.
            if (service.getPlayMode() == PlaybackService.PLAYBACKSERVICE_MODE_LOOP) {
                mIvMode.setImageResource(R.drawable.ic_player_mode_loop);
            } else if (service.getPlayMode() == PlaybackService.PLAYBACKSERVICE_MODE_SHUFFLE) {
                mIvMode.setImageResource(R.drawable.ic_player_mode_shuffle);
            } else if (service.getPlayMode() == PlaybackService.PLAYBACKSERVICE_MODE_SINGLE) {
                mIvMode.setImageResource(R.drawable.ic_player_mode_single);
            } else if (service.getPlayMode() == PlaybackService.PLAYBACKSERVICE_MODE_SEQUENCE) {
                mIvMode.setImageResource(R.drawable.ic_player_mode_sequence);
            }
        }
    }

    /**
     * Clears both the seek bar and the elapsed-time label.
     */
    private void resetSeekProgressbarView() {
        mSeekbarPlayer.setProgress(0);
        mTvPlayTime.setText("00:00");
    }

    private void updateSeekProgressBarView() {
        if (MediaPlaybackCenter.getInstance().getService() != null) {
            // Fills mCurrPlayItem from the service when it is still null, without redrawing the
            // song views.
            if (mCurrPlayItem == null) {
                mCurrPlayItem = MediaPlaybackCenter.getInstance().getService().getCurrentItem();
            }
            if (mCurrPlayItem == null) {
                mSeekbarPlayer.setProgress(0);
                return ;
            }

            int duration = (int) MediaPlaybackCenter.getInstance().getService().getDuration();

            // The service duration drives the max only when the item has no duration of its own,
            // and it is reapplied whenever it changes; for example, durationMsec 0 and a service
            // duration of 180000 give a max of 180000 and a time label built from 180 seconds.
            if (mCurrPlayItem.durationMsec <= 0
                    && mSeekbarPlayer.getMax() != duration) {
                mSeekbarPlayer.setMax(duration);
                mTvSongTime.setText("- " + StringUtils.getSongDurationStr(
                        MediaPlaybackCenter.getInstance().getService().getDuration() / 1000));
            }

            // The position is in milliseconds: divided by 1000 for the label, and used raw for the
            // progress so it matches the max.
            int pos = (int) MediaPlaybackCenter.getInstance().getService().getCurrentPos();
            mTvPlayTime.setText(StringUtils.getSongDurationStr(pos/1000));
            mSeekbarPlayer.setProgress(pos);
        } else {
            mSeekbarPlayer.setProgress(0);
        }
    }

    private void animListBottomIn() {
        LogUtils.d(TAG, "animListBottomIn");
        if (mMusicPlayList == null) {
            LogUtils.d(TAG, "mMusicPlayList == null");
            return;
        }

        mRlPlaylistMask.setVisibility(View.VISIBLE);
        // to show current playing if it is invisible
        int pos = mMusicPlayList.getIndexByItem(mCurrPlayItem);
        if (pos >= 0 &&
                (pos < mLvPlayList.getFirstVisiblePosition()
                        || pos > mLvPlayList.getLastVisiblePosition())) {
            // This keeps two rows above the current song when possible: index 10 outside a visible
            // range of 0–5 selects 8, while index 1 stays at 1.
            if (pos - 2 >= 0) {
                pos -= 2;
            }
            mLvPlayList.setSelection(pos);
        }

        // Cancels any slide still running before starting a new one.
        mRlPlaylistPack.clearAnimation();
        mRlPlaylistPack.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
    }

    private void animListBottomOut() {
        LogUtils.d(TAG, "animListBottomOut");
        // The mask stays visible until the slide-out ends, so the panel is not cut off in
        // mid-animation.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRlPlaylistMask.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mRlPlaylistPack.clearAnimation();
        mRlPlaylistPack.startAnimation(anim);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // is playlist area showing
            if (mRlPlaylistMask.getVisibility() == View.VISIBLE) {
                LogUtils.d(TAG, "KEYCODE_BACK to animListBottomOut");
                animListBottomOut();
                handled = true;
            }
        }
        if (!handled)
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    public void onClick(View v) {
        // Passes the clicked view to an event-tracing hook before the dispatch below.
        NBSEventTrace.onClickEvent(v);
        // player controller
        if (v.getId() == R.id.iv_player_back) {
            LogUtils.d(TAG, "click back to finish");
            finish();

        } else if (v.getId() == R.id.iv_player_more) {
            showMoreDialog();

        } else if (v.getId() == R.id.iv_player_previous) {
            LogUtils.d(TAG, "click previous");
            MediaPlaybackCenter.getInstance().previous();

        } else if (v.getId() == R.id.iv_player_playorpause) {
            LogUtils.d(TAG, "click play or pause");
            MediaPlaybackCenter.getInstance().resumeOrPauseCurrentPlay();

        } else if (v.getId() == R.id.iv_player_next) {
            LogUtils.d(TAG, "click next");
            MediaPlaybackCenter.getInstance().next();

        } else if (v.getId() == R.id.iv_player_like) {
            LogUtils.d(TAG, "click like");
            likeOrDislikeOneSong();

        } else if (v.getId() == R.id.iv_player_mode) {
            LogUtils.d(TAG, "click play mode");
            MediaPlaybackCenter.getInstance().changeToNextMode();

        } else if (v.getId() == R.id.iv_player_list) {
            animListBottomIn();

        } else if (v.getId() == R.id.iv_player_info) {
            clickCurSongInfo();

        // bottom area of playlist
        } else if (v.getId() == R.id.tv_playlist_close) {
            animListBottomOut();

        } else if (v.getId() == R.id.tv_playlist_load_more) {
            loadMusicListMore();

        } else if (v.getId() == R.id.rl_player_list_mask) {
            animListBottomOut();
        }
    }

    private void initDlgButtons() {
        // If the song is not liked yet, it is liked first and downloaded only in the success
        // callback; this listener overrides only onSuccess, so a failed like neither downloads nor
        // shows a toast.
        mDlgBtnDownload = new DialogUtils.SimpleDialogButton
                (this.getString(R.string.btn_download_song), R.color.text_blue) {
            @Override
            public void onClick(Dialog dialog) {
                if (MyMediaUtils.isMyLike(mCurrPlayItem)) {
                    MyMediaUtils.downloadItem(MusicPlayerActivity.this, mCurrPlayItem);
                } else {
                    MyMediaUtils.likeMedia(mHttp, mCurrPlayItem, new HttpAPI.Listener<BaseDto>() {
                        @Override
                        public void onSuccess(BaseDto result, String message) {
                            super.onSuccess(result, message);
                            onLikeMediaSuccess();
                            MyMediaUtils.downloadItem(MusicPlayerActivity.this, mCurrPlayItem);
                        }
                    });
                }
            }
        };

        // Removes the offline copy and immediately clears the subtitle mark.
        mDlgBtnDeleteOffline = new DialogUtils.SimpleDialogButton
                (this.getString(R.string.btn_delete_offline_media), R.color.text_blue) {
            @Override
            public void onClick(Dialog dialog) {
                MyMediaUtils.deleteOfflineMusic(mCurrPlayItem);
                updateDownloadMark();
                ToastUtil.showToast(MusicPlayerActivity.this, R.string.msg_dislike_song_success);
            }
        };

        // On success, the shared like handling runs; on failure, a like-failed toast is shown.
        mDlgBtnLike = new DialogUtils.SimpleDialogButton
                (this.getString(R.string.btn_add_to_my_like_media), R.color.text_red) {
            @Override
            public void onClick(Dialog dialog) {
                MyMediaUtils.likeMedia(mHttp, mCurrPlayItem, new HttpAPI.Listener<BaseDto>() {
                    @Override
                    public void onSuccess(BaseDto result, String message) {
                        super.onSuccess(result, message);
                        onLikeMediaSuccess();
                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                        ToastUtil.showToast(MusicPlayerActivity.this, R.string.msg_like_song_fail);
                    }
                });
            }
        };

        // On success, only the heart icon is refreshed.
        mDlgBtnDislike = new DialogUtils.SimpleDialogButton
                (this.getString(R.string.btn_remove_from_my_like_media), R.color.text_red) {
            @Override
            public void onClick(Dialog dialog) {
                MyMediaUtils.disLikeMedia(mHttp, mCurrPlayItem, new HttpAPI.Listener<BaseDto>() {
                    @Override
                    public void onSuccess(BaseDto result, String message) {
                        super.onSuccess(result, message);
                        updateLikeView();
                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                        ToastUtil.showToast(MusicPlayerActivity.this, R.string.msg_dislike_song_fail);
                    }
                });
            }
        };
    }

    /**
     * The dialog always has exactly two buttons, each chosen when it opens: delete-offline or
     * download by offline state, then dislike or like by liked state.
     */
    private void showMoreDialog() {
        LogUtils.d(TAG, "showMoreDialog");
        DialogUtils.showDialog(this, getString(R.string.tv_more),
                null,
                new DialogUtils.DialogButton[]{
                        (MyMediaUtils.checkOfflineItemStrict(mCurrPlayItem)) ?
                                mDlgBtnDeleteOffline : mDlgBtnDownload,
                        MyMediaUtils.isMyLike(mCurrPlayItem) ? mDlgBtnDislike : mDlgBtnLike
        });
    }

    private void updateLikeView() {
        // The selected state of the heart button reflects the cached liked list.
        mIvLike.setSelected(MyMediaUtils.isMyLike(mCurrPlayItem));
    }

    /**
     * Toggles based on the cached liked state, and does nothing when there is no current item.
     */
    private void likeOrDislikeOneSong() {
        if (mCurrPlayItem != null) {
            if (MyMediaUtils.isMyLike(mCurrPlayItem)) {
                MyMediaUtils.disLikeMedia(mHttp, mCurrPlayItem, new HttpAPI.Listener<BaseDto>() {
                    @Override
                    public void onSuccess(BaseDto result, String message) {
                        super.onSuccess(result, message);
                        updateLikeView();
                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                    }
                });
            } else {
                MyMediaUtils.likeMedia(mHttp, mCurrPlayItem, new HttpAPI.Listener<BaseDto>() {
                    @Override
                    public void onSuccess(BaseDto result, String message) {
                        super.onSuccess(result, message);
                        onLikeMediaSuccess();
                    }
                });
            }
        }
    }

    /**
     * After a like succeeds, an item with both a positive id and a positive senseId also gets a
     * like request for its sense.
     */
    private void onLikeMediaSuccess() {
        updateLikeView();
        if (mCurrPlayItem != null)
            LogUtils.d(TAG, "onLikeMediaSuccess id = "
                + mCurrPlayItem.id + ", sense id = " + mCurrPlayItem.senseId + ", " + mCurrPlayItem);
        if (mCurrPlayItem != null && mCurrPlayItem.id > 0 && mCurrPlayItem.senseId > 0) {
            SenseActionInterpreter.requestFreeLike(mHttp,
                    "" + mCurrPlayItem.senseId, new HttpAPI.Listener<BaseDto>() {
                        @Override
                        public void onSuccess(BaseDto result, String message) {
                            super.onSuccess(result, message);
                            // update sense info
                            HttpAPI.setCache(String.format(":fake:/sense/%s/like_status",
                                            mCurrPlayItem.senseId),
                                    new SenseLikedStatus(true));
                        }
                    }
            );
        }
    }

    private void loadMusicListMore() {
        LogUtils.d(TAG, "loadMusicListMore start");
        // Setting the flag and refreshing first hides the load-more text, so the same button
        // cannot start a second request while one is running.
        if (mMusicPlayList != null && mMusicPlayList.canLoadMore()) {
            mIsLoadingMore = true;
            updateLoadingMoreViews();
            MediaPlaybackCenter.getInstance().loadPlaylistMore(new MusicPlayList.LoadMoreFinishListener() {
                @Override
                public void onLoadMoreSuccess() {
                    // Refreshes the rows and the "(n)" count in the title after the list grows.
                    updatePlayListViews();
                }

                @Override
                public void onDone() {
                    // Only onDone clears the flag; the success and failure callbacks leave it set.
                    mIsLoadingMore = false;
                    updateLoadingMoreViews();
                }

                @Override
                public void onLoadMoreFail() {
                    LogUtils.d(TAG, "load list more fail");
                    ToastUtil.showToast(MusicPlayerActivity.this, R.string.msg_load_more_media_fail);
                }
            });
        }
    }

    private void clickCurSongInfo() {
        // Opens sense details only for a current item with a positive senseId, the same condition
        // that enables the info button.
        if (mCurrPlayItem != null && mCurrPlayItem.senseId > 0) {
            SenseDetailInfoAvtivity.start(this, "" + mCurrPlayItem.senseId);
        }
    }

    /**
     * mPlaylist feeds getCount and getItem, while getView reads the activity's mMusicPlayList;
     * updatePlayListViews passes that same list in, so both refer to one object.
     */
    private class PlaylistAdapter extends BaseAdapter {
        private MusicPlayList mPlaylist;

        public void setPlaylist(MusicPlayList playlist) {
            mPlaylist = playlist;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mPlaylist == null ? 0 : mPlaylist.size();
        }

        @Override
        public Object getItem(int position) {
            return mPlaylist == null ? null : mPlaylist.getPlayItem(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            TextView tvTitle;
            TextView tvArtist;
            View ivCurPlayMark;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when ListView has no recycled view to offer.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_music_playlist, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.tvTitle = (TextView) convertView.findViewById(R.id.tv_playlist_item_title);
                vh.tvArtist = (TextView) convertView.findViewById(R.id.tv_playlist_item_artist);
                vh.ivCurPlayMark = convertView.findViewById(R.id.iv_playlist_cur_mark);
                convertView.setTag(vh);
            }
            ViewHolder vh = (ViewHolder) convertView.getTag();

            if (mMusicPlayList != null) {
                PlayItemBean itemBean = mMusicPlayList.getPlayItem(position);
                vh.tvTitle.setText(itemBean.title);
                // The artist is shown with a " - " prefix, for example "Song" and " - Artist", and
                // as an empty string when absent.
                vh.tvArtist.setText((TextUtils.isEmpty(itemBean.artist_name)
                        ? "" : (" - " + itemBean.artist_name)));

                // Both branches set all three states, so a recycled row that once held the current
                // song does not keep its highlight.
                if (itemBean.equals(mCurrPlayItem)) {
                    vh.ivCurPlayMark.setVisibility(View.VISIBLE);
                    vh.tvTitle.setSelected(true);
                    vh.tvArtist.setSelected(true);
                } else {
                    vh.ivCurPlayMark.setVisibility(View.GONE);
                    vh.tvTitle.setSelected(false);
                    vh.tvArtist.setSelected(false);
                }
            }
            return convertView;
        }
    }

}
