/*
 * Lists morning-card history entries, loaded through MorningCardHistoryProtocolNew with action id
 * 65 on creation and on pull-to-refresh. Loaded results feed the adapter and decide whether the
 * right action-bar text is shown. Tapping a row plays that one entry. The right text either plays
 * every entry as a playlist under the morning-card list reference path or stops that playback.
 * Playback state is read from MediaPlaybackCenter and shown in the mini widget, the highlighted
 * row and the right text. That display is refreshed in onStart and on EventBus playback events
 * while the activity is started.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.MorningCardHistoryAdapter;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.MorningCardHistoryItemDto;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.MorningCardHistoryProtocolNew;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.MusicPlayList;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.NetworkUtils;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class MorningCardHistoryActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MorningCardHistoryActivity.class.getSimpleName();

    /**
     * Must exist before initUI, which starts the first load through it.
     */
    private MorningCardHistoryProtocolNew mProtocol;

    private SwipeRefreshListView mHistoryLv;
    /**
     * Null until the first successful load and reset to null on error; row taps and the playlist
     * build read it.
     */
    private List<MorningCardHistoryItemDto> mResults;
    private MorningCardHistoryAdapter mAdapter;
    private TextView mRightTv;
    private MusicWidgetView mMusicWidget;
    private View mFooterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_morning_card_history);
        initProtocol();
        initUI();
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_morning_card);
    }

    private void initProtocol() {
        // The listener is a field initializer, so it is already set when this runs in onCreate.
        mProtocol = new MorningCardHistoryProtocolNew(mHistoryRequestListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateCurrentPlayingItemView();
        updateMusicView();
        updateRightItemView();
        // Registered only between onStart and onStop; the three updates above resync any playback
        // changes missed while stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    private RequestManager.RequestListener mHistoryRequestListener = new RequestManager.RequestListener() {
        @Override
        public void onRequest() {

        }

        @Override
        public void onSuccess(String response, String url, int actionId) {
            if (mProtocol != null) {
                mProtocol.parsePackage(response);
                mResults = mProtocol.getResults();
                mAdapter.setData(mResults);
                // The play-all text is hidden when there are no entries, so it only appears when
                // there is something to play.
                if (mResults == null || mResults.size() == 0) {
                    mRightTv.setVisibility(View.GONE);
                } else {
                    mRightTv.setVisibility(View.VISIBLE);
                }
                mHistoryLv.setRefreshing(false);
            }
        }

        @Override
        public void onError(String errorMsg, int code, String url, int actionId) {
            // With mResults cleared this always takes the GONE branch; the adapter is not updated,
            // so rows from an earlier load stay on screen while taps on them are ignored.
            mResults = null;
            if (mResults == null || mResults.size() == 0) {
                mRightTv.setVisibility(View.GONE);
            } else {
                mRightTv.setVisibility(View.VISIBLE);
            }
            mHistoryLv.setRefreshing(false);
        }

    };

    private void initUI() {
        mRightTv = getBaseRightTextView();
        mRightTv.setOnClickListener(this);
        mRightTv.setText(R.string.tv_order_play);
        mRightTv.setTextColor(getResources().getColor(R.color.text_blue));
        mMusicWidget = (MusicWidgetView) findViewById(R.id.music_mini_layout); // 初始化music widget
        mMusicWidget.setRefrencePath(SameUrlHandler.getSameMorningCardSongListUriString());
        mAdapter = new MorningCardHistoryAdapter(this, mResults);
        mHistoryLv = (SwipeRefreshListView) findViewById(R.id.swipe_lv);
        //添加footer
        mFooterView = LayoutInflater.from(this).inflate(R.layout.layout_morning_card_copyright, null);
        // Added as not selectable and after the rows, so row positions still match indices in
        // mResults.
        mHistoryLv.getRefreshableView().addFooterView(mFooterView, null, false);

        mHistoryLv.getRefreshableView().setAdapter(mAdapter);
        mHistoryLv.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same action id as the initial load, so a refresh repeats that request and
                // replaces the list.
                mProtocol.connectionHttp(65);
            }
        });
        mHistoryLv.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean isNetWorkAvaliable = NetworkUtils.isNetworkAvaliable(MorningCardHistoryActivity.this);
                if (!isNetWorkAvaliable) {
                    Toast.makeText(MorningCardHistoryActivity.this, R.string.toast_not_network_avaiable, Toast.LENGTH_LONG).show();
                } else {
                    if (mResults != null) {
                        // Builds a single item on channel 1702 and replaces whatever is playing
                        // with it.
                        PlayItemBean playItem = PlayItemBean.playItemFromMorningCardHistoryItem(mResults.get(position), 1702L);
                        MediaPlaybackCenter.getInstance().stopAndPlayItem(playItem);
                    }
                }
            }
        });
        // The whole history comes from one request, so paging is turned off.
        mHistoryLv.setHasLoadMore(false);
        mProtocol.connectionHttp(65);
        updateMusicView();
        updateCurrentPlayingItemView();
        updateRightItemView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.action_bar_right_tv:
                // Toggle: if this list is not what is playing, every entry is queued in list
                // order; otherwise playback stops.
                if (!MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(SameUrlHandler.getSameMorningCardSongListUriString())) {
                    ArrayList<PlayItemBean> playlist = new ArrayList<PlayItemBean>();
                    for (MorningCardHistoryItemDto item : mResults) {
                        PlayItemBean playItem = PlayItemBean.playItemFromMorningCardHistoryItem(item, 1702L);
                        // Entries that cannot be turned into a play item are skipped, not added as
                        // null.
                        if (playItem != null) {
                            playlist.add(playItem);
                        }
                    }
                    MusicPlayList musicPlayList = new MusicPlayList(playlist, null, SameUrlHandler.getSameMorningCardSongListUriString(), 1702L, false);
                    MediaPlaybackCenter.getInstance().playMusicList(musicPlayList);
                } else {
                    MediaPlaybackCenter.getInstance().stopPlaying();
                }
                break;
        }
    }

    //update list view
    public void onEventMainThread(PlaybackService.PlayingChannelChangedEvent event) {
        updateCurrentPlayingItemView();
        updateMusicView();
        updateRightItemView();
    }

    /**
     * Same three updates as the channel-changed handler, so a track change also moves the row
     * highlight.
     */
    public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
        LogUtils.i(TAG, "Receive Playing track changed event");
        updateMusicView();
        updateRightItemView();
        updateCurrentPlayingItemView();
    }

    private void updateMusicView() {
        // The mini player shows only while playback comes from this history list's reference path.
        if (MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(SameUrlHandler.getSameMorningCardSongListUriString())) {
            mMusicWidget.setVisibility(View.VISIBLE);
        } else {
            mMusicWidget.setVisibility(View.GONE);
        }
    }

    private void updateCurrentPlayingItemView() {
        if (MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(SameUrlHandler.getSameMorningCardSongListUriString())) {
            if (MediaPlaybackCenter.getInstance().nowPlayingItem() != null) {
                LogUtils.i(TAG, "早起打卡当前播放的歌曲为：" + MediaPlaybackCenter.getInstance().nowPlayingItem().id + " " + MediaPlaybackCenter.getInstance()
                        .nowPlayingItem().senseId);
                // The id is turned into a string for the adapter; null clears the highlight in
                // both other branches.
                mAdapter.setCurPlayItem(MediaPlaybackCenter.getInstance().nowPlayingItem().id + "");
            } else {
                mAdapter.setCurPlayItem(null);
            }
        } else {
            mAdapter.setCurPlayItem(null);
        }
    }

    private void updateRightItemView() {
        // Guards calls that could come before initUI has set the view.
        if (mRightTv != null) {
            if (MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(SameUrlHandler.getSameMorningCardSongListUriString())) {
                mRightTv.setText(R.string.tv_stop_play);
            } else {
                mRightTv.setText(R.string.tv_order_play);
            }
        }
    }
}
