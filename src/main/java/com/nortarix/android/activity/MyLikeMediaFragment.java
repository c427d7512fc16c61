/*
 * Shows either the user's liked music or liked audio items, picked by a creation argument, in a
 * pull-to-refresh list with a header. From the list the user can play in order or shuffled, and an
 * edit mode lets them select several items to download or un-like. Items come from MyMediaUtils'
 * local lists, and a refresh asks the server through mHttp. The backend-change events that follow
 * arrive through EventBus while the fragment is started and call loadData, which updates the
 * header, the empty mask and the adapter. The inner adapter reads mMyLikeMediaList directly and
 * keeps its own selection map, and the host activity is told of every edit-mode switch.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.nortarix.android.R;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.MyMusic;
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
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshBase;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class MyLikeMediaFragment extends BaseFragment implements
        View.OnClickListener{
    private static final String TAG = MyLikeMediaFragment.class.getSimpleName();
    // argument key: whether this list shows music (true) or audio (false)
    private static final String IS_MUSIC = "param1";

    /**
     * Picks the data source, the selection-key prefix and the help texts. If the fragment has no
     * arguments at all it stays false and mRefrencePath is never set in onCreate.
     */
    private boolean mIsMusic;
    /**
     * Count of the user's published music, filled in asynchronously by the request in onLoadView
     * and zero until that reply arrives. It counts toward the empty check and the published-music
     * header row.
     */
    private int mMyPublishMusicCount = 0;
    private boolean mIsEditMode = false;

    /**
     * Set in onAttach by a cast, so the host must be a BaseActivity; initMediaListHeadView
     * inflates with it and therefore needs the fragment attached first.
     */
    private BaseActivity mContext;
    private SwipeRefreshListView mSwipeMyLike;
    private ListView mLvMylike;
    private View mViewListHead;
    private View mRlEmptyMask;
    private MusicWidgetView mMusicWidgetView;
    private View mDivideHeads;
    private TextView mTvAudioCount;
    private TextView mTvPublishCount;

    private MyLikeMediaAdapter mAdapter;
    private View mLlMediaHeadPack;
    private View mRlHeadAudioPack;
    private View mRlHeadPublishPack;

    private View mLlHeadNormalPack;
    private View mLlHeadEditPack;
    private View mLlBottomEditPack;
    private TextView mTvRandomPlay;

    private CheckBox mCbSelectAll;

    /**
     * Replaced wholesale by loadData rather than refilled; the adapter, the play queue and the
     * select-all check all read whichever list is current.
     */
    private ArrayList<MyMusic> mMyLikeMediaList = new ArrayList<MyMusic>();

    private OnFragmentInteractionListener mListener;

    /**
     * Creates the fragment with the music/audio flag stored under IS_MUSIC, so it survives
     * re-creation through getArguments().
     */
    public static MyLikeMediaFragment newInstance(boolean isMusic) {
        MyLikeMediaFragment fragment = new MyLikeMediaFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_MUSIC, isMusic);
        fragment.setArguments(args);
        return fragment;
    }
    public MyLikeMediaFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Falls back to true when arguments exist but lack the key. The reference path chosen
            // next identifies this list to MediaPlaybackCenter for the widget and the play/resume
            // decisions.
            mIsMusic = getArguments().getBoolean(IS_MUSIC, true);
            mRefrencePath = mIsMusic ? SameUrlHandler.getSameMyLikeMusicUriString() : SameUrlHandler.getSameMyLikeAudioUriString();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop; the loadData in onResume catches up
        // on changes missed while stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the local list first, so the empty check below sees the current data.
        loadData();

        // A network refresh starts when the local list is empty or the first-run flag for this key
        // is still set; the flag is then marked done.
        if(mMyLikeMediaList.isEmpty() || PreferencesUtils.isFirst(getActivity(), "first_download_my_like_media")){
            mSwipeMyLike.doRefreshing(0);
            PreferencesUtils.markFirstDone(getActivity(), "first_download_my_like_media");
        }
        updateMusicWidget();
        updateEmptyView();
        updateEditModeViews();
        // Redraws rows so playing marks and offline marks match the state read above.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_my_like_media, container, false);

        mSwipeMyLike = (SwipeRefreshListView)contentView.findViewById(R.id.lv_my_like);
        // The swipe container wraps the actual ListView, which receives the header and the
        // adapter.
        mLvMylike = mSwipeMyLike.getRefreshableView();
        mMusicWidgetView = (MusicWidgetView)contentView.findViewById(R.id.music_widget);
        mMusicWidgetView.setRefrencePath(mRefrencePath);
        updateMusicWidget();

        View headView = initMediaListHeadView();
        // The header is added before setAdapter, as older ListView versions require. It also
        // shifts every row position by one, which is why the click handler subtracts one.
        mLvMylike.addHeaderView(headView);
        mLlBottomEditPack = contentView.findViewById(R.id.rl_edit_bottom_pack);

        mAdapter = new MyLikeMediaAdapter();
        mLvMylike.setAdapter(mAdapter);

        // The list has no paging, so load-more is turned off and only pull-to-refresh remains.
        mSwipeMyLike.setHasLoadMore(false);
        mSwipeMyLike.setOnRefreshListener(new SwipeRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogUtils.d(TAG, "onLoadData request http");
                // The music request runs only for music lists, while the audio request runs for
                // both kinds. Replies come back as backend-change events, which stop the spinner
                // and call loadData.
                if(mIsMusic){
                    MyMediaUtils.requestMyLikeMusic(null, mHttp);
                }
                MyMediaUtils.requestMyLikeAudio(null, mHttp);
            }
        });

        mLvMylike.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Goes through the ListView's own adapter, which wraps the header. A tap on the
                // header gives a null item and is ignored by the check below.
                MyMusic myMusic = (MyMusic)mLvMylike.getAdapter().getItem(position);
                if(myMusic != null){
                    // In edit mode a tap toggles the item's selection, and the select-all box is
                    // synced to whether every item is now selected.
                    if(mIsEditMode){
                        mAdapter.setSelected(myMusic, !mAdapter.isSelected(myMusic));
                        mAdapter.notifyDataSetChanged();
                        mCbSelectAll.setChecked(mAdapter.isAllSelected());
                    }else{
                        LogUtils.d(TAG, "click to play item " + (position - 1));
                        // If this list is not the one playing, a new ordered queue starts at the
                        // tapped index. Tapping the third row (position 3) starts at index 2.
                        if(!isPlayCurrent()){// Not the same play list
                            playMusicList(false, position - 1);
                            LogUtils.d(TAG, "click to play sequence");
                        }else{
                            // When this list is already playing, the queue entry at the same index
                            // is compared with the tapped item. A match jumps within the running
                            // queue; a mismatch, as after a shuffled start, rebuilds the queue
                            // shuffled from that index.
                            PlayItemBean listItem = MediaPlaybackCenter.getInstance().getItemAt(position - 1);
                            if(myMusic.data.equals(listItem)){
                                MediaPlaybackCenter.getInstance().playSongAtListPos(position - 1);
                            }else{// playing from widget.
                                playMusicList(true, position - 1);
                            }
                        }
                    }
                }

            }
        });

        mRlEmptyMask = contentView.findViewById(R.id.rl_empty_mask);
        TextView tvDes = (TextView)contentView.findViewById(R.id.tv_empty_description);
        TextView btnAdd = (TextView)contentView.findViewById(R.id.tv_add_music);
        // The empty-state text and add button name music or audio to match this list's kind.
        if(mIsMusic){
            tvDes.setText(R.string.label_my_like_music_help);
            btnAdd.setText(R.string.btn_add_music);
        }else{
            tvDes.setText(R.string.label_my_like_audio_help);
            btnAdd.setText(R.string.btn_add_audio);
        }

        // These three buttons are handled by the fragment's onClick switch.
        int [] ids = {R.id.tv_edit_download_songs,R.id.tv_edit_delete_songs,R.id.tv_add_music};
        for(int id : ids){
            contentView.findViewById(id).setOnClickListener(this);
        }
        // Asks for the published-music count once per view creation. The reply refreshes the
        // header row and the empty check, since both depend on mMyPublishMusicCount; the category
        // id is ignored.
        MyMediaUtils.requestMyPublishMusicCount(mHttp, new MyMediaUtils.GetPublishCountListener() {
            @Override
            public void onGetPublishCount(int count, int cateId) {
                mMyPublishMusicCount = count;
                updateMediaHeadViews();
                updateEmptyView();
            }
        });
        return contentView;
    }

    /**
     * The cast requires MyMediaUtils to return an ArrayList. When the reloaded list is empty, edit
     * mode is left, because nothing is left to select.
     */
    private void loadData(){
        if(mIsMusic){
            mMyLikeMediaList = (ArrayList<MyMusic>) MyMediaUtils.getMyLikeMusicList();
        }else{
            mMyLikeMediaList = (ArrayList<MyMusic>) MyMediaUtils.getMyLikeAudioList();
        }
        if(!mMyLikeMediaList.isEmpty()){
            ArrayList<PlayItemBean> beans = new ArrayList<PlayItemBean>();
            for(MyMusic music : mMyLikeMediaList){
                beans.add(music.data);
            }
        }else{
            if(mIsEditMode){
                exitEditMode();
            }
        }
        updateMediaHeadViews();
        LogUtils.d(TAG, "onLoadData result = " + !mMyLikeMediaList.isEmpty());
        updateEmptyView();
        mAdapter.notifyDataSetChanged();
    }
    /**
     * For music lists the header links to liked audio and to published music, each row shown only
     * when its count is above zero, with the divider shown only when both are. For example, audio
     * count 0 and published count 3 show the pack with only the published row and no divider.
     * Audio lists hide the pack entirely.
     */
    private void updateMediaHeadViews(){
        if(mIsMusic){
            int audioCount = MyMediaUtils.getMyLikeAudioCount();
            if(audioCount <= 0 && mMyPublishMusicCount <= 0){
                mLlMediaHeadPack.setVisibility(View.GONE);
            }else {
                mLlMediaHeadPack.setVisibility(View.VISIBLE);
                if (audioCount > 0) {
                    mRlHeadAudioPack.setVisibility(View.VISIBLE);
                    mTvAudioCount.setText(getString(R.string.label_audio_like_count, audioCount));
                } else {
                    mRlHeadAudioPack.setVisibility(View.GONE);
                }
                if (mMyPublishMusicCount > 0) {
                    mRlHeadPublishPack.setVisibility(View.VISIBLE);
                    mTvPublishCount.setText(getString(R.string.label_my_publish_music_count, mMyPublishMusicCount));
                } else {
                    mRlHeadPublishPack.setVisibility(View.GONE);
                }
                mDivideHeads.setVisibility((audioCount > 0 && mMyPublishMusicCount > 0) ? View.VISIBLE : View.GONE);
            }
        }else{
            mLlMediaHeadPack.setVisibility(View.GONE);
        }
        // The normal header bar (random play, edit) appears only for a non-empty list outside edit
        // mode; in edit mode its visibility is left to updateEditModeViews.
        if(mMyLikeMediaList != null && !mMyLikeMediaList.isEmpty()){
            if(!mIsEditMode){
                mLlHeadNormalPack.setVisibility(View.VISIBLE);
            }
        }else{
            mLlHeadNormalPack.setVisibility(View.GONE);
        }
    }
    /**
     * Sums MyMediaUtils.getMyLikeMediaCount() and the published count. If the sum is zero, the
     * list is hidden behind the gray empty mask. Otherwise the list shows, and if this list itself
     * is empty a white mask covers the area below the header.
     */
    private void updateEmptyView(){
        if((MyMediaUtils.getMyLikeMediaCount() + mMyPublishMusicCount) > 0){
            mSwipeMyLike.setVisibility(View.VISIBLE);
            // Resets the height to WRAP_CONTENT first, so a height shrunk by an earlier empty pass
            // does not stick once items return.
            ViewGroup.LayoutParams params = mSwipeMyLike.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mSwipeMyLike.setLayoutParams(params);
            if(mMyLikeMediaList.isEmpty()){
                mRlEmptyMask.setVisibility(View.VISIBLE);
                mRlEmptyMask.setBackgroundColor(getResources().getColor(R.color.white));
                // Posted so it runs after the next layout pass, when the header has a measured
                // height. The list is then cut to exactly the header so the mask fills the rest.
                mRlEmptyMask.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = mSwipeMyLike.getLayoutParams();
                        params.height = mViewListHead.getHeight();
                        mSwipeMyLike.setLayoutParams(params);
                    }
                });
            }else{
                mRlEmptyMask.setVisibility(View.GONE);
            }
        }else {
            mRlEmptyMask.setVisibility(View.VISIBLE);
            mRlEmptyMask.setBackgroundColor(getResources().getColor(R.color.hippo_bg_gray));
            mSwipeMyLike.setVisibility(View.GONE);
        }
    }
    private void updateMusicWidget(){
        // The mini player shows only while the playback center is playing a queue with this list's
        // reference path.
        if(MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(mRefrencePath)){
            mMusicWidgetView.setVisibility(View.VISIBLE);
        }else {
            mMusicWidgetView.setVisibility(View.GONE);
        }
    }
    /**
     * Inflates the header without a parent and binds every header view used by the update methods.
     * It must run before loadData or updateEditModeViews touch those fields.
     */
    private View initMediaListHeadView(){
        mViewListHead = LayoutInflater.from(mContext).inflate(R.layout.head_my_like_media, null);
        int audioCount = MyMediaUtils.getMyLikeAudioCount();
        mLlMediaHeadPack = mViewListHead.findViewById(R.id.ll_media_head_pack);
        mRlHeadAudioPack = mViewListHead.findViewById(R.id.rl_audio_head_content);
        mTvAudioCount = (TextView)mViewListHead.findViewById(R.id.tv_audio_count);
        mRlHeadAudioPack.setOnClickListener(this);
        mDivideHeads = mViewListHead.findViewById(R.id.divide_audio_publish);
        mRlHeadPublishPack = mViewListHead.findViewById(R.id.rl_publish_head_content);
        mTvPublishCount = (TextView)mViewListHead.findViewById(R.id.tv_publish_count);
        mRlHeadPublishPack.setOnClickListener(this);
        // This starting visibility of the audio row is recomputed by updateMediaHeadViews on every
        // load; for audio lists the whole pack is hidden there anyway.
        if(audioCount > 0&& !mIsMusic){
            mRlHeadAudioPack.setVisibility(View.VISIBLE);
            mTvAudioCount.setText(mContext.getString(R.string.label_audio_like_count, audioCount));
        }else{
            mRlHeadAudioPack.setVisibility(View.GONE);
        }

        mLlHeadNormalPack = mViewListHead.findViewById(R.id.ll_head_normal_pack);
        mLlHeadEditPack = mViewListHead.findViewById(R.id.ll_head_action_pack);

        // The header starts in normal mode; updateEditModeViews switches the two packs later.
        mLlHeadNormalPack.setVisibility(View.VISIBLE);
        mLlHeadEditPack.setVisibility(View.GONE);

        mTvRandomPlay = (TextView)mViewListHead.findViewById(R.id.tv_random_play);
        mTvRandomPlay.setOnClickListener(this);

        mViewListHead.findViewById(R.id.tv_list_edit).setOnClickListener(this);

        mCbSelectAll = (CheckBox)mViewListHead.findViewById(R.id.check_select_all);
        // A click listener rather than a checked-change listener, so the setChecked calls made
        // after row taps do not select or clear everything. By the time onClick runs, the box
        // already holds its new state.
        mCbSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCbSelectAll.isChecked()){
                    LogUtils.d(TAG, "selectAll");
                    mAdapter.selectAll();
                }else{
                    LogUtils.d(TAG, "unSelectedAll");
                    mAdapter.unSelectedAll();
                }
            }
        });
        return mViewListHead;
    }
    /**
     * Lets the host consume Back: it returns true only when it left edit mode, and false otherwise
     * so the host can handle Back itself.
     */
    public boolean onBackPressed(){
        boolean ret = false;
        if(mIsEditMode){
            exitEditMode();
            ret = true;
        }
        return ret;
    }
    /**
     * Track or play-state changes can make this list start or stop being the playing one, and move
     * the playing mark to another row.
     */
    public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
        LogUtils.d(TAG, "PlaybackService.PlayingTrackChangedEvent");
        updateMusicWidget();
        mAdapter.notifyDataSetChanged();
    }
    public void onEventMainThread(PlaybackService.PlayStateChangedEvent event) {
        LogUtils.d(TAG, "PlaybackService.PlayStateChangedEvent");
        updateMusicWidget();
        mAdapter.notifyDataSetChanged();
    }
    public void onEventMainThread(MyMediaUtils.MyLikeAudioChangeBackendEvent event) {
        LogUtils.d(TAG, "MyMediaUtils.MyLikeAudioChangeBackendEvent");
        // The refresh that triggered this event is over, so the spinner stops before the list is
        // reloaded. Both backend events reload, whichever kind this list shows.
        mSwipeMyLike.setRefreshing(false);
        loadData();
    }
    public void onEventMainThread(MyMediaUtils.MyLikeMusicChangeBackendEvent event) {
        LogUtils.d(TAG, "MyMediaUtils.MyLikeMusicChangeBackendEvent");
        mSwipeMyLike.setRefreshing(false);
        loadData();
    }
    public void onEventMainThread(DownloadService.DownloadFinishEvent event){
        // Reloading redraws the rows, so finished downloads gain the offline mark.
        loadData();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast runs before the listener check, so a host that is not a BaseActivity fails with
        // ClassCastException before the RuntimeException below.
        mContext = (BaseActivity)activity;
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // toEditMode and exitEditMode call the listener without a null check, so edit-mode changes
        // need the fragment attached.
        mListener = null;
    }
    @Override
    public void onClick(View v) {
        // Handles the header rows, the header actions, the bottom edit bar and the empty-state add
        // button.
        switch (v.getId()){
            case R.id.rl_audio_head_content:
                LogUtils.d(TAG, "goto my like audio");
                MyLikeMusicActivity.start(mContext, false);
                break;
            case R.id.rl_publish_head_content:
                LogUtils.d(TAG, "goto my publish music");
                CommonSenseFlowActivity.startMyPublisMusic(mContext);
                break;
            case R.id.tv_random_play:
                // Shuffled play starting at queue index 0.
                playMusicList(true, 0);
                break;
            case R.id.tv_list_edit:
                toEditMode();
                break;
            case R.id.tv_edit_download_songs:
                downLoadSelectedItems();
                break;
            case R.id.tv_edit_delete_songs:
                LogUtils.d(TAG, "click delete media");
                disLikeSelectedItems();
                break;
            case R.id.tv_add_music:
                // Opens the category page for this list's kind through SameUrlHandler, with the
                // category passed as the cate query parameter.
                int cate = mIsMusic ? MyMediaUtils.CATE_MUSIC : MyMediaUtils.CATE_AUDIO;
                String url = "https://resource.app.example/categories/categories-list-cate.html?no-control&cate=" + cate;
                SameUrlHandler.handleUrl(mContext, Uri.parse(url), false);
                break;
        }
    }
    /**
     * The selection is read before exitEditMode, because exitEditMode clears the adapter's
     * selection map.
     */
    private void downLoadSelectedItems(){
        MyMediaUtils.downloadItems(mContext, mAdapter.getSelectItems());
        exitEditMode();
    }
    private void disLikeSelectedItems(){
        // The argument is a fresh list built from the selection before exitEditMode clears the
        // map. On success the list is reloaded from MyMediaUtils; on failure only a toast shows.
        MyMediaUtils.disLikeMedia(mHttp, mAdapter.getSelectItems(), new HttpAPI.Listener<BaseDto>() {
            @Override
            public void onSuccess(BaseDto result, String message) {
                super.onSuccess(result, message);
                loadData();
                ToastUtil.showToast(mContext, R.string.msg_dislike_song_success);
            }
            @Override
            public void onFail(int status, String message) {
                super.onFail(status, message);
                ToastUtil.showToast(mContext, R.string.msg_dislike_song_fail);
            }
        });
        exitEditMode();
    }
    /**
     * Builds the queue from every current item in list order, so startPos indexes mMyLikeMediaList
     * directly. The queue carries the label string and this list's reference path, so
     * isPlayCurrent and the widget recognize it later.
     */
    private void playMusicList(boolean random, int startPos){
        ArrayList<PlayItemBean> items = new ArrayList<PlayItemBean>();
        for(MyMusic tmp : mMyLikeMediaList){
            items.add(tmp.data);
        }
        String s = mIsMusic ? getString(R.string.ac_label_my_like_music) : getString(R.string.ac_label_my_like_audio);
        MusicPlayList list = new MusicPlayList(items, s, mRefrencePath, -1, random);
        list.setStartPos(startPos);
        // The queue's title is the host activity's base title, so it depends on which BaseActivity
        // holds this fragment.
        list.setTitle(mContext.getBaseTitle());
        MediaPlaybackCenter.getInstance().playMusicList(list);
        LogUtils.d(TAG, "start play, isMusic = " + mIsMusic + ", random = " + random);
    }
    /**
     * True when the playback center's current queue was started with this list's reference path.
     */
    private boolean isPlayCurrent(){
        return MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(mRefrencePath);
    }
    public boolean isEditMode(){
        return mIsEditMode;
    }
    /**
     * Both edit-mode switches set the flag, tell the host and refresh the views;
     * updateEditModeViews then clears the selection.
     */
    private void toEditMode(){
        mIsEditMode = true;
        mListener.onEditModeChange(mIsEditMode);
        updateEditModeViews();
    }
    public void exitEditMode(){
        mIsEditMode = false;
        mListener.onEditModeChange(mIsEditMode);
        updateEditModeViews();
    }
    /**
     * In edit mode the header edit pack and bottom bar replace the normal header. Leaving edit
     * mode unchecks select-all and shows the normal header only for a non-empty list.
     */
    private void updateEditModeViews(){
        if(mIsEditMode){
            mLlHeadNormalPack.setVisibility(View.GONE);
            mLlHeadEditPack.setVisibility(View.VISIBLE);
            mLlBottomEditPack.setVisibility(View.VISIBLE);
        }else{
            mLlHeadNormalPack.setVisibility(mMyLikeMediaList.isEmpty() ? View.GONE : View.VISIBLE);
            mLlHeadEditPack.setVisibility(View.GONE);
            mLlBottomEditPack.setVisibility(View.GONE);
            mCbSelectAll.setChecked(false);
        }
        // Clears the selection on every switch, so a new edit session starts with nothing
        // selected.
        mAdapter.onEditModeChanged();
    }
    /**
     * Reads the fragment's list directly and keeps its own selection. Selected items are keyed by
     * "m" plus songId for music or "s" plus soundId for audio, so items with the same id share a
     * single entry.
     */
    private class MyLikeMediaAdapter extends BaseAdapter{

        private HashMap<String, MyMusic> mSelecteds = new HashMap<String, MyMusic>();
        private Drawable mLocalExistMark = null;

        /**
         * Compares sizes only. Five items with five selected gives true, and an empty list with
         * nothing selected also gives true.
         */
        public boolean isAllSelected(){
            boolean ret = false;
            if(mSelecteds.size() == mMyLikeMediaList.size()){
                ret = true;
            }
            return ret;
        }
        public void onEditModeChanged(){
            mSelecteds.clear();
            notifyDataSetChanged();
        }
        public void selectAll(){
            for(MyMusic bean : mMyLikeMediaList){
                setSelected(bean, true);
            }
            notifyDataSetChanged();
        }
        public void unSelectedAll(){
            mSelecteds.clear();
            notifyDataSetChanged();
        }
        /**
         * Builds the same key as isSelected. Selecting an already-selected item leaves it as is,
         * and removing a missing key does nothing.
         */
        public void setSelected(MyMusic music, boolean selected){
            String id = "";
            if(mIsMusic){
                id = "m" + music.songId;
            }else{
                id = "s" + music.soundId;
            }
            if(selected){
                if(!isSelected(music)){
                    mSelecteds.put(id, music);
                }
            }else{
                mSelecteds.remove(id);
            }
        }
        private boolean isSelected(MyMusic music){
            String s = mIsMusic ? "m" + music.songId : "s" + music.soundId;
            return mSelecteds.containsKey(s);
        }
        /**
         * Returns a new list, so clearing the selection afterwards leaves it intact. Its order
         * follows HashMap iteration, not the on-screen order.
         */
        public ArrayList<MyMusic> getSelectItems(){
            ArrayList<MyMusic> ret = new ArrayList<MyMusic>();
            if(!mSelecteds.isEmpty()){
                for(String key : mSelecteds.keySet()){
                    ret.add(mSelecteds.get(key));
                }
            }
            return ret;
        }
        @Override
        public int getCount() {
            // Counts data rows only; the ListView's wrapper adds the header row.
            return mMyLikeMediaList == null ? 0 :mMyLikeMediaList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMyLikeMediaList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row once and caches its views in a holder tag. Placeholder and error
            // images are set here, so recycled rows keep them.
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_like_media, parent, false);
                ViewHolder vh = new ViewHolder();
                vh.ivAlbum = (NetworkImageView) convertView.findViewById(R.id.iv_media_album);
                vh.tvTitle = (TextView) convertView.findViewById(R.id.tv_media_title);
                vh.tvSubTitle = (TextView)convertView.findViewById(R.id.tv_media_subtitle);
                vh.cbSelected = (CheckBox)convertView.findViewById(R.id.cb_media_check);
                vh.ivMore = convertView.findViewById(R.id.iv_media_more);
                vh.ivMore.setOnClickListener(mMoreClickListener);
                vh.bgPlayMask = convertView.findViewById(R.id.bg_plack_mask);
                vh.ivAlbum.setDefaultImageResId(R.drawable.ic_cover_media_item);
                vh.ivAlbum.setErrorImageResId(R.drawable.ic_cover_media_item);
                convertView.setTag(vh);
            }

            ViewHolder vh = (ViewHolder)convertView.getTag();
            MyMusic myMusic = mMyLikeMediaList.get(position);
            PlayItemBean item = myMusic.data;
            // The cover URL is sized to a 55dp square in pixels and loaded through the shared
            // Volley image loader.
            vh.ivAlbum.setImageUrl(ImageUtils.formateImageUrl(item.album_art_url, DisplayUtils.dip2px(mContext, 55), DisplayUtils.dip2px(mContext, 55)), VolleyTool.getInstance(mContext).getmImageLoader());
            vh.tvTitle.setText(item.title);
            // Joins artist and album with " | " only when both are present. Artist "A" with album
            // "B" gives "A | B"; with only "B" the subtitle is just "B".
            StringBuilder sb = new StringBuilder();
            if(!TextUtils.isEmpty(item.artist_name)){
                sb.append(item.artist_name);
            }
            if(!TextUtils.isEmpty(item.album_name)){
                if(sb.length() > 0){
                    sb.append(" | ");
                }
                sb.append(item.album_name);
            }
            vh.tvSubTitle.setText(sb.toString());
            // The download mark is loaded once and shared by all rows. Its bounds are set because
            // setCompoundDrawables draws using the drawable's bounds. Rows without an offline copy
            // clear the mark, since recycled views may still carry it.
            if(MyMediaUtils.checkIsAlreadyOffline(item)){
                if(mLocalExistMark == null){
                    mLocalExistMark = getResources().getDrawable(R.drawable.ic_download_mark);
                    mLocalExistMark.setBounds(0, 0, mLocalExistMark.getMinimumWidth(), mLocalExistMark.getMinimumHeight());
                }
                vh.tvSubTitle.setCompoundDrawables(mLocalExistMark, null, null, null);
            }else{
                vh.tvSubTitle.setCompoundDrawables(null, null, null, null);
            }

            // Tags the row's item on the more button for mMoreClickListener, and on the checkbox.
            vh.ivMore.setTag(myMusic);
            vh.cbSelected.setTag(myMusic);
            // Edit mode shows a checkbox holding the row's selection and hides the more button.
            // Normal mode shows the play mask only on the item the playback center is playing.
            if(mIsEditMode){
                vh.bgPlayMask.setVisibility(View.GONE);
                vh.ivMore.setVisibility(View.GONE);
                vh.cbSelected.setVisibility(View.VISIBLE);
                vh.cbSelected.setChecked(isSelected(myMusic));
            }else{
                vh.bgPlayMask.setVisibility(MediaPlaybackCenter.getInstance().isPlayingItem(item) ? View.VISIBLE : View.GONE);
                vh.ivMore.setVisibility(View.VISIBLE);
                vh.cbSelected.setVisibility(View.GONE);
            }
            return convertView;
        }
        private class ViewHolder{
            NetworkImageView ivAlbum;
            TextView tvTitle;
            TextView tvSubTitle;
            CheckBox cbSelected;
            View ivMore;
            View bgPlayMask;
        }
        /**
         * Opens a two-button dialog for the tagged item: download it, or remove it from the liked
         * list. The removal uses the single-item disLikeMedia and, on success, edits the in-memory
         * list instead of reloading.
         */
        private View.OnClickListener mMoreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() != null){
                    final MyMusic item = (MyMusic)v.getTag();
                    DialogUtils.showDialog(mContext,
                            getString(R.string.tv_more),
                            null,
                            new DialogUtils.DialogButton[] {
                                    new DialogUtils.DialogButton() {
                                        @Override
                                        public String getTitle() {
                                            return getString(R.string.btn_download_song);
                                        }
                                        @Override
                                        public void onClick(Dialog dialog) {
                                            LogUtils.d(TAG, "download song start");
                                            MyMediaUtils.downloadItem(mContext, item);
                                        }
                                        @Override
                                        public int getTextColor() {
                                            return R.color.text_blue;
                                        }
                                    }
                                    ,new DialogUtils.DialogButton() {
                                    @Override
                                    public String getTitle() {
                                        return getString(R.string.btn_remove_from_my_like_media);
                                    }

                                    @Override
                                    public void onClick(Dialog dialog) {
                                        LogUtils.d(TAG, "remove from my song");
                                        MyMediaUtils.disLikeMedia(mHttp, item, new HttpAPI.Listener<BaseDto>() {
                                            @Override
                                            public void onSuccess(BaseDto result, String message) {
                                                super.onSuccess(result, message);
                                                ToastUtil.showToast(mContext, R.string.msg_dislike_song_success);
                                                // On success the item is removed from the in-memory
                                                // list without a reload. The head and empty views are
                                                // then re-evaluated in case this was the last item.
                                                mMyLikeMediaList.remove(item);
                                                mAdapter.notifyDataSetChanged();
                                                updateMediaHeadViews();
                                                updateEmptyView();
                                            }
                                            @Override
                                            public void onFail(int status, String message) {
                                                super.onFail(status, message);
                                                ToastUtil.showToast(mContext, R.string.msg_dislike_song_fail);
                                            }
                                        });
                                    }

                                    @Override
                                    public int getTextColor() {
                                        return R.color.dlg_btn_error;
                                    }
                                }
                            }
                    );
                }
            }
        };
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called with true on entering edit mode and false on leaving it, by both toEditMode and
         * exitEditMode.
         */
        void onEditModeChange(boolean isEditMode);
    }
}
