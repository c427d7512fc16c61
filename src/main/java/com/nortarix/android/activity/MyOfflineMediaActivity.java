/*
 * Shows the user's offline songs in an expandable list with two fixed groups: pending or running
 * downloads first, finished downloads second. Each resume rebuilds both lists from MyMediaUtils.
 * Between onStart and onStop, EventBus download events update entries and move them from the
 * loading list to the loaded list. The adapter reads the activity's two lists directly, so every
 * change to them is followed by notifyDataSetChanged. Edit mode adds checkboxes and a delete
 * action, and playback hands the loaded list to MediaPlaybackCenter. At creation a background task
 * deletes records whose files are missing.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSAsyncTaskInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.db.DownloadInfo;
import com.nortarix.android.db.MyMusic;
import com.nortarix.android.db.OfflineMusic;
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
import com.nortarix.android.widget.music.MusicWidgetView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for the header buttons and the bottom delete button; onClick tells
 * them apart by view id.
 */
public class MyOfflineMediaActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MyOfflineMediaActivity.class.getSimpleName();
    
    /**
     * When true, downloaded rows show checkboxes instead of the play mask and the more button, and
     * a tap toggles selection instead of playing; set only through toEditMode and exitEditMode so
     * the headers stay in step.
     */
    private boolean mIsEditMode = false;
    
    private TextView mTvRandomPlay;
    private TextView mTvDone;
    private TextView mTvCancelDownloading;
    private ExpandableListView mList;
    private OfflineAdapter mAdapter;
    /**
     * Assigned only the first time getGroupView inflates the loaded group header, so it stays null
     * until the list has drawn that header.
     */
    private CheckBox mCbSelectAll;
    
    private View mRlEmptyMask;

    private View mLlBottomEditPack;
    /**
     * Both header packs live inside the loaded group header and are bound when getGroupView first
     * inflates it.
     */
    private View mLlHeadNormalPack;
    private View mLlHeadEditPack;
    /**
     * Each group header is inflated once and reused on every getGroupView call regardless of
     * convertView, so these fields and the views bound from them stay tied to what is on screen.
     */
    private View mHeadLoading;
    private View mHeadLoaded;
    
    private MusicWidgetView mMusicWidgetView;
    
    /**
     * Tag that marks a playlist as built by this screen; given to the widget and to every
     * MusicPlayList made here, and checked by isPlayCurrent and updateMusicWidget.
     */
    private String mRefrencePath;

    /**
     * Rows of the downloading group; the adapter reads this list directly and caches nothing.
     */
    private  ArrayList<OfflineMusic> mLoading = new ArrayList<OfflineMusic>();
    /**
     * Rows of the downloaded group. It is also the source order for playMusicList, so a child
     * position in this group is the start index of the playlist built from it.
     */
    private  ArrayList<OfflineMusic> mLoaded = new ArrayList<OfflineMusic>();
    
    /**
     * Fixed group positions. getGroupCount counts each one that is not negative, so with these
     * values it always returns 2, even when a group is empty.
     */
    private int mGroupLoading = 0;
    private int mGroupLoaded = 1;

    public static void start(Context context) {
        Intent starter = new Intent(context, MyOfflineMediaActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_offline_media);
        
        // Read before initViews because initViews passes it to the music widget.
        mRefrencePath = SameUrlHandler.getSameOfflineSoneUriString();
        
        initViews();
        
        // The missing-file check runs once per creation. onResume's loadData shows the list, and
        // the check reloads it again only if it deleted something.
        checkAllFileExist();
        

    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so events that arrive while the screen is
        // stopped are missed; the loadData call in onResume rebuilds both lists from storage to
        // cover that gap.
        EventBus.getDefault().register(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so that changes made elsewhere while the screen was stopped are
        // shown.
        loadData();
        updateMusicWidget();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Replaces both lists with a fresh read (true for finished, false for pending downloads). It
     * drops any progress info held by the old entries, redraws, expands every group, and shows the
     * empty mask only when both lists are empty.
     */
    final void loadData(){
        mLoaded.clear();
        mLoading.clear();

        mLoaded.addAll(MyMediaUtils.getOfflineMusicData(true));
        mLoading.addAll(MyMediaUtils.getOfflineMusicData(false));
        
        LogUtils.d(TAG,"loadData loading = "+mLoading.size()+", loaded = "+mLoaded.size());
        
        mAdapter.notifyDataSetChanged();
        // Groups are expanded explicitly here; onGroupClick consumes group taps, so the user
        // cannot collapse them again.
        for(int i = 0;i<mAdapter.getGroupCount();i++){
            mList.expandGroup(i);
        }

        if(mLoaded.size() == 0 && mLoading.size() == 0){
            mRlEmptyMask.setVisibility(View.VISIBLE);
        }else{
            mRlEmptyMask.setVisibility(View.GONE);
        }
        
    }

    private void initViews() {
        mList = (ExpandableListView) findViewById(R.id.lv_offline);
        
        mMusicWidgetView = (MusicWidgetView) findViewById(R.id.music_widget);
        mMusicWidgetView.setRefrencePath(mRefrencePath);
        updateMusicWidget();

        mLlBottomEditPack = findViewById(R.id.rl_edit_bottom_pack);
        
        // The adapter must exist before onResume calls loadData, which notifies it.
        mAdapter = new OfflineAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                OfflineMusic myMusic = (OfflineMusic) mAdapter.getChild(groupPosition,childPosition);
                LogUtils.d(TAG, "onChildClick "+groupPosition+", "+childPosition);
                // Downloading rows are not playable. A tap only restarts a failed download and
                // does nothing for waiting or running ones.
                if(groupPosition == mGroupLoading){
                    LogUtils.d(TAG, "click on item loading "+childPosition);
                    // download failed, retry
                    if(myMusic.offlineStatus == MyMediaUtils.STATUS_DOWNLOAD_FAIL){
                        MyMediaUtils.downloadItem(MyOfflineMediaActivity.this, myMusic.data);
                    }
                }else if(groupPosition == mGroupLoaded){
                    if(mIsEditMode){
                        // Toggles this row and then syncs the select-all box; e.g. with 3 loaded
                        // songs and 2 selected, selecting the third makes isAllSelected true and
                        // checks the box.
                        mAdapter.setSelected(myMusic, !mAdapter.isSelected(myMusic));
                        mAdapter.notifyDataSetChanged();
                        mCbSelectAll.setChecked(mAdapter.isAllSelected());
                        return false;
                    }else{
                        LogUtils.d(TAG, "click to play item "+childPosition);
                        if(!isPlayCurrent()) {//播放当前页的时候,子项为所有的子项，所以是正确的;
                            // Our list is not the one playing, so a new playlist of the loaded
                            // songs starts at the tapped position.
                            playMusicList(true,childPosition);
                            LogUtils.d(TAG, "click to play sequence");
                        }else{
                            // Our list is already playing: the playback center's item at the same
                            // index is compared with the tapped song. A match jumps within the
                            // current list; any other result builds a new playlist.
                            PlayItemBean listItem = MediaPlaybackCenter.getInstance().getItemAt(childPosition);
                            if(myMusic.data.equals(listItem)){
                                MediaPlaybackCenter.getInstance().playSongAtListPos(childPosition);
                            }else{
                                playMusicList(true,childPosition);
                            }
                        }
                    }
                }
                return false;
            }
        });
        mList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming every group click keeps both groups open; headers react only through
                // their own buttons.
                return true;
            }
        });

        mRlEmptyMask = findViewById(R.id.rl_empty_mask);
        // Hidden until loadData decides whether both lists are empty.
        mRlEmptyMask.setVisibility(View.GONE);

        // Only the bottom delete button exists in the activity layout at this point; the header
        // buttons are wired when getGroupView inflates them.
        for(int id : new int[]{R.id.tv_edit_delete_songs}){
            findViewById(id).setOnClickListener(this);
        }
        
    }

    /**
     * A track change redraws the rows so the play mask moves to the new song, and refreshes the
     * widget's visibility.
     */
    public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
        LogUtils.d(TAG, "PlaybackService.PlayingTrackChangedEvent");
        mAdapter.notifyDataSetChanged();
        updateMusicWidget();
    }
    
    public void onEventMainThread(PlaybackService.PlayStateChangedEvent event) {
        LogUtils.d(TAG, "PlaybackService.PlayStateChangedEvent");
        updateMusicWidget();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * errCode 0 moves the entry to the loaded list; if it was not in the loading list, a new entry
     * is built from path and URL. errCode 5 just drops it from the loading list. Any other code
     * marks it STATUS_DOWNLOAD_FAIL, which a tap then retries.
     */
    public void onEventMainThread(DownloadService.DownloadFinishEvent event){
        DownloadInfo info = event.info;
        if(info == null)return;
        // errCode 0: success, 5: removed from the loading list, others: failure
        if(event.errCode == 0){
            OfflineMusic myMusic = findMusicByDownloadInfo(info);
            if(myMusic != null){
                myMusic.offlineStatus = MyMediaUtils.STATUS_DOWNLOADED;
                mLoading.remove(myMusic);
            }else{
                myMusic = OfflineMusic.get(event.info.getPath(),event.info.getUrl());
            }
            LogUtils.d(TAG, "DownloadFinishEvent SUCCESS");
            // addToLoadedList skips a song already present by song and sound id, so a repeated
            // finish event adds no duplicate row.
            addToLoadedList(myMusic);
            mAdapter.notifyDataSetChanged();
        }else if(event.errCode == 5){
            OfflineMusic myMusic = findMusicByDownloadInfo(info);
            if(myMusic != null){
                mLoading.remove(myMusic);
                mAdapter.notifyDataSetChanged();
            }
        }else{
            LogUtils.d(TAG, "DownloadFinishEvent FAIL");
            OfflineMusic myMusic = findMusicByDownloadInfo(info);
            if(myMusic != null){
                myMusic.offlineStatus = MyMediaUtils.STATUS_DOWNLOAD_FAIL;
                mAdapter.notifyDataSetChanged();
            }
        }
        // Also moves any other loading entries that have already reached STATUS_DOWNLOADED.
        checkLoadingList();
    }
    
    /**
     * A known entry becomes STATUS_DOWNLOADING. A download not yet in the list is added at the
     * top, carrying the event's info for progress.
     */
    public void onEventMainThread(DownloadService.DownloadStartEvent event){
        if(event.info == null)return;
        DownloadInfo info = event.info;
        OfflineMusic myMusic = findMusicByDownloadInfo(info);
        if(myMusic != null){
            myMusic.offlineStatus = MyMediaUtils.STATUS_DOWNLOADING;
            mAdapter.notifyDataSetChanged();
        }else{
            myMusic = OfflineMusic.get(event.info.getPath(),event.info.getUrl());
            if(myMusic != null){
                // Keeps the event's info on the new entry so getChildView can draw its size and
                // percent before the first progress event arrives.
                myMusic.loading_info_temp = info;
                mLoading.add(0,myMusic);
                mRlEmptyMask.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        }
        checkLoadingList();
    }
    /**
     * findMusicByDownloadInfo refreshes the matched entry's loading_info_temp as a side effect, so
     * this redraw shows the new loaded and total sizes. Unknown downloads are only logged.
     */
    public void onEventMainThread(DownloadService.DownloadProgressEvent event){
        DownloadInfo info = event.info;
        if(info == null)return;
        OfflineMusic myMusic = findMusicByDownloadInfo(info);
        if(myMusic != null){
            mAdapter.notifyDataSetChanged();
        }else{
            LogUtils.d(TAG, "下载曲目不见啦啦啦啦啦啦!!!");
        }
    }

    /**
     * Moves every entry with STATUS_DOWNLOADED from the loading list to the loaded list, and
     * redraws only if something moved.
     */
    private void checkLoadingList(){
        boolean needNotify = false;
        if(!mLoading.isEmpty()){
            for(int i = 0;i<mLoading.size();i++){
                OfflineMusic tmp = mLoading.get(i);
                if(tmp.offlineStatus == MyMediaUtils.STATUS_DOWNLOADED){
                    mLoading.remove(i);
                    addToLoadedList(tmp);
                    // Steps back after a removal so the element that shifted into slot i is
                    // checked too; e.g. with A and B both done, removing A at index 0 moves B to
                    // 0, and i-- followed by i++ checks index 0 again.
                    i--;
                    needNotify = true;
                    LogUtils.d(TAG, "checkLoadingList move to loaded "+tmp);
                }
            }
        }
        if(needNotify){
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drops the song if a loaded row has the same song id and sound id; otherwise inserts it at
     * the top. It does not redraw, so callers must notify the adapter.
     */
    private void addToLoadedList(OfflineMusic myMusic) {
        if(!mLoaded.isEmpty()){
            for(OfflineMusic tmp : mLoaded){
                if(tmp.soundId == myMusic.soundId && tmp.songId == myMusic.songId){
                    LogUtils.d(TAG, "addToLoadedList ignore: "+myMusic.songId+", "+myMusic.soundId);
                    return;
                }
            }
        }
        mLoaded.add(0,myMusic);
        LogUtils.d(TAG, "addToLoadedList : "+myMusic);
    }
    
    /**
     * The floating player widget is visible only while the playback center plays a list tagged
     * with this screen's reference path.
     */
    private void updateMusicWidget(){
        if(MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(mRefrencePath)){
            mMusicWidgetView.setVisibility(View.VISIBLE);
        }else{
            mMusicWidgetView.setVisibility(View.GONE);
        }
    }
    /**
     * Matches a loading entry on both local path and source URL, stopping at the first match. As a
     * side effect it stores the event's info on that entry so the row can draw progress. Returns
     * null when info is null or nothing matches.
     */
    private OfflineMusic findMusicByDownloadInfo(DownloadInfo info){
        OfflineMusic ret = null;
        if(info != null){
            if(mLoading.size() > 0){
                for(OfflineMusic t : mLoading){
                    if(info.getPath().equals(t.localPath) && info.getUrl().equals(t.sourceUrl)){
                        ret = t;
                        t.loading_info_temp = info;
                        break;
                    }
                }
            }
        }
        return ret;
    }
    
    @Override
    protected void initActionBar() {
        super.initActionBar();
        // The right-hand action bar text is the Done button of edit mode; updateEditModeViews
        // shows or hides it.
        mTvDone = getBaseRightTextView();
        mTvDone.setText(R.string.btn_done);
        mTvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                exitEditMode();
            }
        });
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_offline_music);
    }

    @Override
    public void onClick(View view) {
        NBSEventTrace.onClickEvent(view);
        int id = view.getId();
        if(id == R.id.tv_random_play){
            // Random play uses the whole loaded list with the random flag set and start position
            // 0.
            playMusicList(true,0);
        }else if(id == R.id.tv_list_edit){
            toEditMode();
        }else if(id == R.id.tv_edit_delete_songs){
            removeSelectedCaches();
        }else if(id == R.id.tv_cancel_all_downloading){
            LogUtils.d(TAG,"cancel all downloading");
            cancelAllDownloading();
        }
        
    }

    /**
     * The selection is read before exitEditMode because leaving edit mode clears the adapter's
     * selection map. The lists are then rebuilt from storage rather than edited in place.
     */
    private void removeSelectedCaches() {
        ArrayList<OfflineMusic> lists = mAdapter.getSelectItems();
        LogUtils.d(TAG, "removeSelectedCaches "+lists.size());
        MyMediaUtils.deleteOfflineMusic(lists);
        
        exitEditMode();
        
        ToastUtil.showToast(this,R.string.msg_delete_offline_success);
        
        loadData();
    }

    /**
     * Cancels every entry currently in mLoading, then reloads both lists from storage.
     */
    private void cancelAllDownloading() {
        MyMediaUtils.cancelDownloading(mLoading);
        loadData();
    }

    /**
     * Builds a playlist from every loaded entry in display order, tagged with mRefrencePath so
     * that isPlayCurrent and the widget recognise it. It starts at startPos and uses the screen
     * title as the list title.
     */
    private void playMusicList(boolean random,int startPos) {
        final ArrayList<PlayItemBean> items = new ArrayList<>();
        for(OfflineMusic tmp : mLoaded){
            items.add(tmp.data);
        }

        MusicPlayList list = new MusicPlayList(items,getString(R.string.tv_my_offline_music),mRefrencePath,
                -1L,random);
        list.setStartPos(startPos);
        list.setTitle(getBaseTitle());
        MediaPlaybackCenter.getInstance().playMusicList(list);
        LogUtils.d(TAG,"start play offline, random = "+random);
    }

    private boolean isPlayCurrent() {
        return MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(mRefrencePath);
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }
    private void toEditMode() {
        mIsEditMode = true;
        updateEditModeViews();
    }

    /**
     * Public because the Done button and the back key also end edit mode through it.
     */
    public void exitEditMode() {
        mIsEditMode = false;
        updateEditModeViews();
    }

    /**
     * Swaps the loaded header between its normal and edit packs, showing either one only when
     * there are downloaded songs, and leaving edit mode also unchecks select-all. It relies on the
     * loaded header having been inflated already. onEditModeChanged then clears the selection and
     * redraws the rows.
     */
    private void updateEditModeViews() {
        if(mIsEditMode){
            // show edit mode
            mLlHeadNormalPack.setVisibility(View.GONE);
            mLlHeadEditPack.setVisibility(mLoaded.size() > 0 ? View.VISIBLE:View.GONE);
            mLlBottomEditPack.setVisibility(View.VISIBLE);
            mTvDone.setVisibility(View.VISIBLE);
        }else{
            // hide edit mode
            mLlHeadNormalPack.setVisibility(mLoaded.size() > 0 ? View.VISIBLE:View.GONE);
            mLlHeadEditPack.setVisibility(View.GONE);
            mLlBottomEditPack.setVisibility(View.GONE);
            mTvDone.setVisibility(View.GONE);
            mCbSelectAll.setChecked(false);
        }
        mAdapter.onEditModeChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // A back press in edit mode leaves edit mode and consumes the key instead of closing the
        // screen; every other key goes to the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            if(isEditMode()){
                exitEditMode();
                ret = true;
            }else{
                ret = super.onKeyDown(keyCode,event);
            }
        }else{
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    /**
     * On a background thread, deletes every downloaded record whose local file no longer exists
     * and counts the deletions. Back on the main thread, a nonzero count reloads the lists and
     * shows a toast with the number; e.g. two missing files give a count of 2.
     */
    private void checkAllFileExist() {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                Integer ret = 0;
                List<OfflineMusic> temps = MyMediaUtils.getOfflineMusicData(true);
                if(temps.size() > 0){
                    for(OfflineMusic m : temps){
                        File t = new File(m.localPath);
                        if(!t.exists()){
                            MyMediaUtils.deleteOfflineMusic(m);
                            ret++;
                        }
                    }
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Integer deletedCount) {
                if(deletedCount > 0){
                    loadData();
                    ToastUtil.showToast(MyOfflineMediaActivity.this,getString(R.string.format_songs_delete,deletedCount));
                }
            }
        };
        // Starts the task through the instrumentation helper, which takes the task and its empty
        // parameter array.
        NBSAsyncTaskInstrumentation.execute(task, new Void[0]);
    }

    /**
     * Attached to each row's more button. The row's OfflineMusic comes from the button tag set in
     * getChildView; a null tag means nothing was bound, and the tap is ignored. The dialog offers
     * two actions.
     */
    private View.OnClickListener mMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTrace.onClickEvent(v);
            if(v.getTag() == null)return;
            final OfflineMusic item = (OfflineMusic) v.getTag();
            DialogUtils.showDialog(MyOfflineMediaActivity.this, getString(R.string.tv_more), null,
                    new DialogUtils.DialogButton[]{
                    new DialogUtils.DialogButton() {
                        @Override
                        public String getTitle() {
                            return getString(R.string.btn_delete_offline_media);
                        }

                        @Override
                        public void onClick(Dialog dialog) {
                            LogUtils.d(TAG,"download song start");
                            // Deletes the stored offline copy, then removes the row from mLoaded
                            // in place instead of reloading, and recomputes the empty mask.
                            MyMediaUtils.deleteOfflineMusic(item);
                            mLoaded.remove(item);
                            mAdapter.notifyDataSetChanged();
                            if(mLoaded.size() == 0 && mLoading.size() == 0){
                                mRlEmptyMask.setVisibility(View.VISIBLE);
                            }else{
                                mRlEmptyMask.setVisibility(View.GONE);
                            }
                            ToastUtil.showToast(MyOfflineMediaActivity.this, R.string.msg_dislike_song_success);
                        }

                        @Override
                        public int getTextColor() {
                            return R.color.text_blue;
                        }
                    },
                    new DialogUtils.DialogButton() {
                        @Override
                        public String getTitle() {
                            return getString(R.string.btn_remove_from_my_like_media);
                        }

                        @Override
                        public void onClick(Dialog dialog) {
                            LogUtils.d(TAG,"remove from my song");
                            // Acts only if the song is also in the liked-music store. The row
                            // leaves mLoaded only after the server call reports success; a failure
                            // just shows a toast.
                            MyMusic myMusic = MyMediaUtils.getMyMusic(item.songId,item.soundId);
                            if(myMusic != null){
                                MyMediaUtils.disLikeMedia(mHttp, myMusic, new HttpAPI.Listener<BaseDto>() {
                                    @Override
                                    public void onSuccess(BaseDto result, String message) {
                                        super.onSuccess(result, message);
                                        ToastUtil.showToast(MyOfflineMediaActivity.this, R.string.msg_dislike_song_success);
                                        mLoaded.remove(item);
                                        mAdapter.notifyDataSetChanged();
                                        if(mLoaded.size() == 0 && mLoading.size() == 0){
                                            mRlEmptyMask.setVisibility(View.VISIBLE);
                                        }else{
                                            mRlEmptyMask.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onFail(int status, String message) {
                                        super.onFail(status, message);
                                        ToastUtil.showToast(MyOfflineMediaActivity.this, R.string.msg_dislike_song_fail);
                                    }
                                });
                            }
                        }

                        @Override
                        public int getTextColor() {
                            return R.color.dlg_btn_error;
                        }
                    }
            });
        }
    };

    /**
     * Holds none of the list data itself. Row content comes from the activity's two lists, and the
     * only state here is the edit-mode selection.
     */
    private class OfflineAdapter extends BaseExpandableListAdapter {
        
        /**
         * Keyed by "m" + songId + "s" + soundId, so entries for the same song and sound count as
         * one selection; e.g. songId 12 and soundId 7 give the key m12s7.
         */
        private HashMap<String,OfflineMusic> mSelecteds = new HashMap<>();
        
        /**
         * Compares counts only: true when the number of selected keys equals the number of loaded
         * songs, which also holds when both are zero.
         */
        public boolean isAllSelected(){
            boolean ret = false;
            if(mSelecteds.size() == mLoaded.size()){
                ret = true;
            }
            return ret;
        }
        
        /**
         * Every switch into or out of edit mode starts with an empty selection.
         */
        public void onEditModeChanged(){
            mSelecteds.clear();
            notifyDataSetChanged();
        }
        
        /**
         * setSelected skips keys that are already present, so calling this twice adds nothing new.
         */
        public void selectAll(){
            for(OfflineMusic bean : mLoaded){
                setSelected(bean,true);
            }
            notifyDataSetChanged();
        }
        public void unSelectedAll(){
            mSelecteds.clear();
            notifyDataSetChanged();
        }
        /**
         * Builds the same key as isSelected. Selecting adds the entry only if its key is missing;
         * deselecting removes the key whether or not it was there.
         */
        public void setSelected(OfflineMusic bean,boolean selected){
            String uuid = "m"+bean.songId+"s"+bean.soundId;
            if(selected){
                if(!isSelected(bean)){
                    mSelecteds.put(uuid,bean);
                }
            }else{
                mSelecteds.remove(uuid);
            }
        }
        private boolean isSelected(OfflineMusic bean){
            String uuid = "m"+bean.songId+"s"+bean.soundId;
            return mSelecteds.containsKey(uuid);
        }
        /**
         * Returns a new list in the map's key order, not display order; empty when nothing is
         * selected.
         */
        public ArrayList<OfflineMusic> getSelectItems(){
            ArrayList<OfflineMusic> ret = new ArrayList<>();
            if(!mSelecteds.isEmpty()){
                for(String key : mSelecteds.keySet()){
                    ret.add(mSelecteds.get(key));
                }
            }
            return ret;
        }
        
        
        /**
         * Expands each group that has rows before the base notification, so a group that gains its
         * first row shows open.
         */
        @Override
        public void notifyDataSetChanged() {
            if(mLoading.size() > 0){
                mList.expandGroup(mGroupLoading);
            }
            if(mLoaded.size() > 0){
                mList.expandGroup(mGroupLoaded);
            }
            super.notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            int ret = 0;
            if(mGroupLoaded >= 0){
                ret++;
            }
            if(mGroupLoading >= 0){
                ret++;
            }
            return ret;
        }

        /**
         * Picks the backing list by group position; any other position has no children.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            int ret = 0;
            if(groupPosition == mGroupLoading){
                ret = mLoading.size();
            }else if(groupPosition == mGroupLoaded){
                ret = mLoaded.size();
            }
            return ret;
        }

        /**
         * Headers are drawn from activity fields, so no group object is needed. All group and
         * child ids are 0 and are not declared stable.
         */
        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object ret = null;
            if(groupPosition == mGroupLoading){
                ret = mLoading.get(childPosition);
            }else if(groupPosition == mGroupLoaded){
                
                ret = mLoaded.get(childPosition);
            }
            return ret;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Returns the single cached header for each group instead of using convertView. The
         * downloading header hides its content when nothing is pending. On first inflation the
         * loaded header binds the random-play, edit and select-all controls to the activity. On
         * every call it shows the normal or edit pack by mode, and only when songs exist.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(groupPosition == mGroupLoading){
                if(mHeadLoading == null){
                    mHeadLoading = LayoutInflater.from(parent.getContext()).inflate(R.layout.head_offline_loading,parent,false);
                    mTvCancelDownloading = (TextView) mHeadLoading.findViewById(R.id.tv_cancel_all_downloading);
                    mTvCancelDownloading.setOnClickListener(MyOfflineMediaActivity.this);
                }
                convertView = mHeadLoading;
                if(getChildrenCount(groupPosition) == 0){
                    mHeadLoading.findViewById(R.id.ll_head_normal_pack).setVisibility(View.GONE);
                }else{
                    mHeadLoading.findViewById(R.id.ll_head_normal_pack).setVisibility(View.VISIBLE);
                }
            }else if(groupPosition == mGroupLoaded){
                if(mHeadLoaded == null){
                    mHeadLoaded = LayoutInflater.from(parent.getContext()).inflate(R.layout.head_offline_loaded,parent,false);
                    mLlHeadNormalPack = mHeadLoaded.findViewById(R.id.ll_head_normal_pack);
                    mLlHeadEditPack = mHeadLoaded.findViewById(R.id.ll_head_action_pack);
                    mTvRandomPlay = (TextView) mHeadLoaded.findViewById(R.id.tv_random_play);
                    mTvRandomPlay.setOnClickListener(MyOfflineMediaActivity.this);
                    mHeadLoaded.findViewById(R.id.tv_list_edit).setOnClickListener(MyOfflineMediaActivity.this);
                    mCbSelectAll = (CheckBox) mHeadLoaded.findViewById(R.id.check_select_all);
                    mCbSelectAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            // The box's new state decides the action: checked selects every loaded
                            // song, unchecked clears the selection, and both redraw the rows.
                            if(mCbSelectAll.isChecked()){
                                LogUtils.d(TAG,"selectAll");
                                mAdapter.selectAll();
                            }else{
                                LogUtils.d(TAG,"unSelectedAll");
                                mAdapter.unSelectedAll();
                            }
                        }
                    });
                }
                if(MyOfflineMediaActivity.this.mIsEditMode){
                    mLlHeadNormalPack.setVisibility(View.GONE);
                    mLlHeadEditPack.setVisibility(mLoaded.size() >0?View.VISIBLE:View.GONE);
                }else{
                    mLlHeadNormalPack.setVisibility(mLoaded.size() > 0 ? View.VISIBLE:View.GONE);
                    mLlHeadEditPack.setVisibility(View.GONE);
                }
                convertView = mHeadLoaded;
            }
            return convertView;
        }

        /**
         * Rows are recycled through a ViewHolder kept in the view tag. Downloading rows show
         * status text, a progress bar and sizes. Downloaded rows show artist and album, plus
         * either a checkbox in edit mode or the play mask and more button.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_like_media,parent,false);
                ViewHolder vh = new ViewHolder();
                vh.ivAlbum = (NetworkImageView) convertView.findViewById(R.id.iv_media_album);
                vh.tvTitle = (TextView) convertView.findViewById(R.id.tv_media_title);
                vh.tvSubTitle = (TextView) convertView.findViewById(R.id.tv_media_subtitle);
                vh.cbSelected = (CheckBox) convertView.findViewById(R.id.cb_media_check);
                vh.ivMore = convertView.findViewById(R.id.iv_media_more);
                vh.bgPlayMask = convertView.findViewById(R.id.bg_plack_mask);
                
                vh.tvDownloadSize = (TextView) convertView.findViewById(R.id.tv_download_size);
                vh.tvDownloadStatus = (TextView) convertView.findViewById(R.id.tv_download_status);
                vh.pgDownloading = (ProgressBar) convertView.findViewById(R.id.progress_downloading);

                vh.ivAlbum.setDefaultImageResId(R.drawable.ic_cover_media_item);
                vh.ivAlbum.setErrorImageResId(R.drawable.ic_cover_media_item);
                
                vh.ivMore.setOnClickListener(mMoreClickListener);
                convertView.setTag(vh);
            }
            
            ViewHolder vh = (ViewHolder) convertView.getTag();
            OfflineMusic myMusic = null;
            PlayItemBean item = null;
            if(groupPosition == mGroupLoading){
                myMusic = mLoading.get(childPosition);
                item = myMusic.data;
                vh.tvSubTitle.setVisibility(View.GONE);
                vh.bgPlayMask.setVisibility(View.GONE);
                vh.ivMore.setVisibility(View.GONE);
                vh.cbSelected.setVisibility(View.GONE);

                vh.tvDownloadStatus.setVisibility(View.VISIBLE);
                if(myMusic.offlineStatus == MyMediaUtils.STATUS_WAIT_DOWNLOAD){
                    vh.tvDownloadStatus.setText(R.string.label_download_waiting);
                }else if(myMusic.offlineStatus == MyMediaUtils.STATUS_DOWNLOAD_FAIL){
                    vh.tvDownloadStatus.setText(R.string.label_download_fail);
                }else if(myMusic.offlineStatus == MyMediaUtils.STATUS_DOWNLOADING){
                    vh.tvDownloadStatus.setText(R.string.label_downloading);
                }else if(myMusic.offlineStatus == MyMediaUtils.STATUS_DOWNLOADED){
                    vh.tvDownloadStatus.setText(R.string.label_download_success);
                }

                vh.pgDownloading.setVisibility(View.VISIBLE);
                vh.tvDownloadSize.setVisibility(View.VISIBLE);

                // Percent is loaded*100/total in long arithmetic and stays 0 when the total is
                // zero or less; e.g. 3,000,000 of 12,000,000 bytes gives 25.
                int progress = 0;
                if(myMusic.loading_info_temp != null){
                    if(myMusic.loading_info_temp.getTotal_size() > 0){
                        progress = (int) ((myMusic.loading_info_temp.getLoaded_size()*100L)/myMusic.loading_info_temp.getTotal_size());
                    }
                    vh.pgDownloading.setProgress(progress);
                    vh.tvDownloadSize.setText(StringUtils.getStringForSize(myMusic.loading_info_temp.getLoaded_size(),false)+"/"+
                            StringUtils.getStringForSize(myMusic.loading_info_temp.getTotal_size(),false));
                }else{
                    vh.pgDownloading.setProgress(0);
                    // Shown while no download info has been attached to this row yet.
                    vh.tvDownloadSize.setText("--/--");
                }
            }else if(groupPosition == mGroupLoaded){
                myMusic = mLoaded.get(childPosition);
                item = myMusic.data;
                // Joins artist and album with " | " and leaves out whichever is empty; e.g. only
                // an album name gives just that name.
                StringBuilder sb = new StringBuilder();
                if(!TextUtils.isEmpty(item.artist_name)){
                    sb.append(item.artist_name);
                }
                if(!TextUtils.isEmpty(item.album_name)){
                    if(sb.length()>0){
                        sb.append(" | ");
                    }
                    sb.append(item.album_name);
                }
                vh.tvSubTitle.setText(sb.toString());
                vh.tvSubTitle.setVisibility(View.VISIBLE);

                vh.tvDownloadStatus.setVisibility(View.GONE);
                vh.tvDownloadSize.setVisibility(View.GONE);
                vh.pgDownloading.setVisibility(View.GONE);
                if(MyOfflineMediaActivity.this.mIsEditMode){
                    vh.bgPlayMask.setVisibility(View.GONE);
                    vh.ivMore.setVisibility(View.GONE);
                    vh.cbSelected.setVisibility(View.VISIBLE);
                    vh.cbSelected.setChecked(isSelected(myMusic));
                }else{
                    // The play mask marks the row whose item the playback center reports as
                    // playing.
                    vh.bgPlayMask.setVisibility(MediaPlaybackCenter.getInstance().isPlayingItem(item) ? View.VISIBLE : View.GONE);
                    vh.ivMore.setVisibility(View.VISIBLE);
                    vh.cbSelected.setVisibility(View.GONE);
                }
                
            }
            // Album art is requested at 55dp square, converted to pixels for this screen, through
            // the shared Volley image loader.
            vh.ivAlbum.setImageUrl(ImageUtils.formateImageUrl(
                    item.album_art_url, DisplayUtils.dip2px(context, 55.0F), DisplayUtils.dip2px(context, 55.0F)),
                    VolleyTool.getInstance(context).getmImageLoader());
            vh.tvTitle.setText(item.title);
            // Re-tagged on every bind because rows are recycled; the more-button listener reads
            // this tag to know which song to act on.
            vh.ivMore.setTag(myMusic);
            vh.cbSelected.setTag(myMusic);
            
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
        
        /**
         * Caches a row's child views so that getChildView looks each one up only once per inflated
         * row.
         */
        private class ViewHolder {
            NetworkImageView ivAlbum;
            TextView tvTitle;
            TextView tvSubTitle;
            CheckBox cbSelected;
            View ivMore;
            View bgPlayMask;
            
            ProgressBar pgDownloading;
            TextView tvDownloadStatus;
            TextView tvDownloadSize;
        }
    }
}
