/*
 * Runs a background service with one worker thread that posts queued draft posts one at a time,
 * mirrors each queued draft into the "post_draft" table, and handles small network side tasks such
 * as play reports, time zone, token repair and view-id batches. Callers reach the worker through
 * addHandlerProcessor, which hands them the worker Handler or queues them until onCreate has
 * opened the database and started the thread. The queue, database handle and posting flag are
 * static, so every service instance and static helper share them. Outcomes go out as broadcasts,
 * and offline-song downloads started here are finished by mDownloadReceiver when the download
 * manager reports back.
 */
package com.nortarix.android.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChannelMusicInfoDto;
import com.nortarix.android.bean.LocalMusicDetailDto;
import com.nortarix.android.bean.PostDraftBean;
import com.nortarix.android.database.SameDBHelper;
import com.nortarix.android.db.DownloadInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.SameDownloadManager;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class SendDraftService extends Service {

    /**
     * Broadcast actions sent from the worker: success and failure carry type, key, post_draft,
     * random_id (plus result on success); progress carries random_id and progress.
     */
    public static final String ACTION_SEND_DRAFT_SUCCESS = "action_send_draft_success";
    public static final String ACTION_SEND_DRAFT_FAILED = "action_send_draft_failed";
    public static final String ACTION_SEND_DRAFT_PROGRESS = "action_send_draft_progress";

    public static final boolean DEBUG = true;
    public static final String TAG = "SendDraftService";

    /**
     * Values for Message.what on the worker Handler.
     */
    public final static int MSG_ADD_TASK = 1;
    public final static int MSG_SEND_TASK = 2;
    public final static int MSG_REMOVE_TASK = 3;
    public final static int MSG_RETRY_TASK = 4;
    public final static int MSG_SEND_TIME_ZONE = 14;//设置发送时区
    public static final int MSG_SEND_PLAY_MUSIC = 15; //设置发送正在播放的音乐
    public static final int MSG_DOWNLOAD_OFFLINE_SONGS = 16; //下载离线歌曲
    public static final int MSG_REPAIR_TOKEN = 17; //修复token

    /**
     * Values for Message.arg1, read together with a what code; TYPE_MULTIPLE and
     * POST_SENSE_VIEW_ID_TASK share 11, but one is read from arg1 and the other from what, so they
     * never meet in the same switch.
     */
    public final static int TYPE_SINGLE = 10;
    public final static int TYPE_MULTIPLE = 11;
    public final static int TYPE_SET_CANCEL_RANDOM_ID = 21;
    public final static int POST_SENSE_VIEW_ID_TASK = 11;


	/**
	 * Static so that a recreated service quits the previous thread in onCreate and static callers
	 * can check whether the worker is alive.
	 */
	private static HandlerThread mWorkerThread;
    private static Handler mWorker = null;
    /**
     * Head of the list is the draft MSG_SEND_TASK looks at; failed drafts rotate to the tail so
     * others can go first.
     */
    private static LinkedList<PostDraftBean> mTasks; // must access with mTaskLock
    private static Object mTaskLock = new Object();
    /**
     * View ids gathered across POST_SENSE_VIEW_ID_TASK messages; kept until a post of them
     * succeeds, so ids from failed posts are sent again next time.
     */
    private static Set<String> mSenseViewIdSet = new HashSet<>();
    private static SameDBHelper mDraftDBHelper;
    private static SQLiteDatabase mSQLiteDB;
    /**
     * True while a draft's doWork is running; MSG_SEND_TASK returns without rescheduling while it
     * is set, and onDone clears it and restarts the loop.
     */
    private static boolean mDraftPosting = false;
    /**
     * Sentinel meaning no cancel is pending; MSG_REMOVE_TASK sets a real random id and the send
     * loop restores this value once it drops the matching draft.
     */
    private static String mCancelRandomId = "-2147483648"; //取消发送的cancelRandomId初始值为-2147483648

	/**
	 * Callback that receives the worker Handler once it exists, letting callers post messages
	 * without knowing whether the service has started.
	 */
	public interface HandlerProcessor
	{
		void procceed(Handler handler);
	}

	/**
	 * Processors waiting for onCreate to build the worker; run in order there, then cleared.
	 */
	static List<HandlerProcessor> mPendingMessages = new ArrayList<HandlerProcessor>();

	/**
	 * If the worker thread is alive the processor runs at once on the caller's thread; otherwise
	 * the service is started and the processor waits in mPendingMessages until onCreate runs it on
	 * the main thread after the worker is built.
	 */
	public static void addHandlerProcessor(HandlerProcessor processor){
        if (mWorker != null && mWorkerThread != null && mWorkerThread.isAlive()) {
            if (processor != null) {
                processor.procceed(mWorker);
            }
        } else {
            SameApplication.sameApp.startService(new Intent(SameApplication.sameApp, SendDraftService.class));
            if (processor != null) {
                mPendingMessages.add(processor);
            }
        }

	}

	/**
	 * Finishes offline-song downloads: resolves the broadcast to a stored song record, then marks
	 * it succeeded or failed in the database and tells the user.
	 */
	protected BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LogUtils.d(TAG, "onReceive:" + action);

            LocalMusicDetailDto dto = handlerMusicDownload(context, intent);
            if (dto == null) {
                return;
            }

            if (SameDownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                dto.setDownload_status(SameDBHelper.OfflineMusicColumns.DOWNLOAD_STATUS_SUCCESS);
                SameDBHelper.getInstance(context).updateOfflineMusicInfoToDb(dto);

                // Running count of completed offline downloads, kept in preferences and bumped
                // once per success broadcast.
                int downloadNum = mPrefs.getInt("key_offline_download_num", 0);
                downloadNum ++;
                mEditor.putInt("key_offline_download_num",downloadNum).commit();
                
                Toast.makeText(context,
                        context.getString(R.string.toast_song_download_success, dto.getName()),
                        Toast.LENGTH_SHORT).show();
                Intent intent1=new Intent("action_download_song_success");
                context.sendBroadcast(intent1);
                //挂了
                String localPath=dto.getLocal_path();
                // A finished file under 100 bytes cannot hold a real song, so the server is asked
                // to repair that music id.
                if(!TextUtils.isEmpty(localPath)){
                    File file=new File(localPath);
                    if(file!=null&&file.exists()){
                        long fileLength=file.length();
                        if(fileLength<100){
                            mHttp.postEmptyDTOTransparent("/media/repair",mHttp.map("music_id",dto.getMusic_id(),"cate","music"), null);
                        }
                    }
                }

                

            } else if (SameDownloadManager.ACTION_DOWNLOAD_ERROR.equals(action)) {

                dto.setDownload_status(SameDBHelper.OfflineMusicColumns.DOWNLOAD_STATUS_FAILED);
                SameDBHelper.getInstance(context).updateOfflineMusicInfoToDb(dto);

                String text = context.getString(R.string.toast_song_download_error,
                        dto.getName());
                int errorCode = intent.getIntExtra(SameDownloadManager.EXTRA_ERROR_CODE,SameDownloadManager.ERROR_CODE_UNKNOW);
                // ERROR_CODE_REPEAT and ERROR_CODE_NO_SPACE pick their own text. ERROR_CODE_NETWORK,
                // a missing extra (which defaults to ERROR_CODE_UNKNOW) and any other code keep the
                // generic error text.
                switch (errorCode){
                    case SameDownloadManager.ERROR_CODE_REPEAT:
                        text = context.getString(R.string.toast_song_downloading, dto.getName());
                        break;

                    case SameDownloadManager.ERROR_CODE_NO_SPACE:
                        text = context.getString(R.string.toast_song_download_error_nodisk,
                                dto.getName());
                        break;

                    case SameDownloadManager.ERROR_CODE_NETWORK:
                        text = context.getString(R.string.toast_song_download_error,
                                dto.getName());
                        break;

                    default:
                        break;
                }

                Toast.makeText(context,
                        text,
                        Toast.LENGTH_LONG).show();

            }
        }
    };

    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    /**
     * Maps a download broadcast back to its song: MSG_DOWNLOAD_OFFLINE_SONGS stored
     * "key_offline_prefix_" + url → song id, so the URL extra yields the id, which then yields the
     * first matching offline-music row; returns null when the URL, the key or the row is missing.
     */
    private LocalMusicDetailDto handlerMusicDownload(Context context, Intent intent) {

        // Preferences are loaded lazily because the receiver may fire before the download branch
        // has touched them.
        if (mPrefs == null) {
            mPrefs = PreferencesUtils.getPrefs(context);
        }
        if (mEditor == null) {
            mEditor = mPrefs.edit();
        }

        String downloadurl = intent.getStringExtra(SameDownloadManager.EXTRA_URL);
        if (downloadurl == null)
            return null;

        String mid = mPrefs.getString("key_offline_prefix_" + downloadurl, "");
        if (TextUtils.isEmpty(mid)) {
            return null;
        }
        // The mapping is removed before the lookup, so a second broadcast for the same URL returns
        // null and is ignored.
        mPrefs.edit().remove("key_offline_prefix_" + downloadurl).commit();

        List<LocalMusicDetailDto> midList = SameDBHelper.getInstance(context).queryOfflineMusicInfo(mid);
        if (midList == null) {
            return null;
        }
        if (midList.size() < 1) {
            return null;
        }

        return midList.get(0);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Static handles may survive from an earlier instance; they are closed before a new helper
        // is made so only one connection stays open.
        if (mSQLiteDB != null) {
            mSQLiteDB.close();
            mSQLiteDB = null;
        }
        if (mDraftDBHelper != null) {
            mDraftDBHelper.close();
            mDraftDBHelper = null;
        }
        mDraftDBHelper = new SameDBHelper(this, SameDBHelper.DB_NAME, null, SameDBHelper.DB_VERSION);

        // Up to three attempts, 100 ms apart, to get a writable database while another connection
        // holds the lock; after three locked attempts mSQLiteDB stays null.
        for (int i = 0; i < 3; ++i) {
            try {
                mSQLiteDB = mDraftDBHelper.getWritableDatabase();
                break;
            } catch (SQLiteDatabaseLockedException e) {
                LogUtils.e(TAG, "database locked", e);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // The old thread is quit whether or not the database opened, so a failed start leaves no
        // worker running.
        if (mWorkerThread!=null) {
            mWorkerThread.quit();
            mWorkerThread = null;
        }
        // Without a database nothing can be queued or saved, so the worker stays null and
        // addHandlerProcessor keeps queueing processors instead of running them.
        if (mSQLiteDB == null){
            ToastUtil.showToast(SameApplication.sameApp, "由于一些技术故障，无法发帖\n你可以重启same试试看", Toast.LENGTH_LONG);
            mDraftDBHelper = null;
            mWorker = null;
        } else {
            mWorkerThread = new HandlerThread("I work hard for no money!");
            mWorkerThread.start();
            mWorker = new Handler(mWorkerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    
                    switch (msg.what) {
                    case MSG_ADD_TASK: // add task to send
                        Log("receive a message MSG_ADD_TASK!");
                        // A single draft arrives as a PostDraftBean and several as a List, told
                        // apart by arg1; any other arg1 or a null obj is ignored.
                        if (msg.obj != null && msg.arg1 == TYPE_SINGLE) {
                            PostDraftBean entity;
                            synchronized(mTaskLock) {
                                entity = (PostDraftBean)msg.obj;
                                mTasks.add(entity);
                                // Drafts marked delete_on_fail are only kept in memory, so they
                                // vanish if the process dies or if they fail.
                                if (!entity.delete_on_fail) {
                                    saveDraftEntityToDB(entity);
                                }
                            }
                            sendEmptyMessage(MSG_SEND_TASK);
                        } else if (msg.obj != null && msg.arg1 == TYPE_MULTIPLE) {
                            synchronized (mTaskLock) {
                                mTasks.addAll((List<PostDraftBean>)msg.obj);
                                for (PostDraftBean entity : (List<PostDraftBean>)msg.obj) {
                                    if (!entity.delete_on_fail) {
                                        saveDraftEntityToDB(entity);
                                    }
                                }
                            }
                            sendEmptyMessage(MSG_SEND_TASK);
                        }
                        break;
                    case MSG_SEND_TASK:
                        // Only one draft posts at a time; the loop is restarted from onDone, so no
                        // reschedule is needed here.
                        if (mDraftPosting) {
                            return;
                        }
                        synchronized(mTaskLock) {
                            // Only the head is examined; an empty queue polls again every 300 ms,
                            // which keeps this loop running for the worker's lifetime.
                            final PostDraftBean mDraft = mTasks.peek();
                            if (mDraft == null) {
                                sendEmptyMessageDelayed(MSG_SEND_TASK, 300);
                                return;
                            }
                            boolean draftFinished = mDraft.isFinished();
                            // A failed, unfinished draft is moved from head to tail (or dropped
                            // from memory if delete_on_fail) and the loop comes back in 50 ms, so
                            // one stuck draft does not block the rest.
                            if (mDraft.is_failed != 0 && !draftFinished) {
                                mTasks.remove(mDraft);
                                if (!mDraft.delete_on_fail) {
                                    mTasks.add(mDraft);
                                }
                                sendEmptyMessageDelayed(MSG_SEND_TASK, 50);
                                return;
                            }
                            Log("receive a message MSG_SEND_TASK!");
                            // A finished draft is taken out of memory and the table and announced
                            // with its result; its result is cast to Serializable, so a result
                            // that is not Serializable fails here.
                            if (draftFinished) { // draft send post complete
                                Object result = mDraft.getResult();
                                if (result == null) {
                                    LogUtils.e(TAG, "a success work's last result should have its result");
                                }
                                mDraft.cleanup();
                                mTasks.remove(mDraft);
                                deleteDraftFromDB(mDraft.random_id);
                                Intent postSuccess = new Intent(ACTION_SEND_DRAFT_SUCCESS);
                                postSuccess.putExtra("type", mDraft.type);
                                postSuccess.putExtra("key", mDraft.key);
                                postSuccess.putExtra("post_draft", mDraft.toString());
                                postSuccess.putExtra("random_id", mDraft.random_id);
                                postSuccess.putExtra("result", (Serializable)result);
                                sendBroadcast(postSuccess);
                                sendEmptyMessageDelayed(MSG_SEND_TASK, 10);
                                return;
                            }
                            // deal with cancel
                            if (mCancelRandomId.equals(mDraft.random_id)) {
                                // The head draft matches the id set by MSG_REMOVE_TASK with
                                // TYPE_SET_CANCEL_RANDOM_ID, so it is dropped without posting and
                                // the sentinel is restored, allowing one cancel at a time.
                                mDraft.cleanup();
                                mTasks.remove(mDraft);
                                deleteDraftFromDB(mDraft.random_id);
                                sendEmptyMessageDelayed(MSG_SEND_TASK, 10);
                                mCancelRandomId = "-2147483648";
                                return;
                            }
                            // really start to post the draft
                            if (!mDraftPosting) {
                                // The flag is set before doWork so that MSG_SEND_TASK messages
                                // arriving before onDone return early instead of starting a second
                                // post.
                                mDraftPosting = true;
                                LogUtils.e(TAG, "=> true");
                                // doWork reports back through this listener: progress as
                                // broadcasts, each finished part through changePostResult, and the
                                // end through onDone.
                                mDraft.doWork(mHttp, new PostDraftBean.Listener() {
                                    @Override
                                    public void onProgress(int progress) {
                                        Intent pro = new Intent(ACTION_SEND_DRAFT_PROGRESS);
                                        pro.putExtra("random_id", mDraft.random_id);
                                        pro.putExtra("progress", progress);
                                        sendBroadcast(pro);
                                    }

                                    @Override
                                    public void onDone(boolean success, String msg) {
                                        // A failure marks the draft so the loop rotates it instead
                                        // of resending it right away; it stays queued until
                                        // MSG_RETRY_TASK clears the mark.
                                        if (!success) {
                                            mDraft.is_failed = 1;
                                            Intent postFailed = new Intent(ACTION_SEND_DRAFT_FAILED);
                                            postFailed.putExtra("type", mDraft.type);
                                            postFailed.putExtra("key", mDraft.key);
                                            postFailed.putExtra("post_draft", mDraft.toString());
                                            postFailed.putExtra("random_id", mDraft.random_id);
                                            sendBroadcast(postFailed);
                                            LogUtils.e(TAG, "draft send failed: " + msg);
                                        }
                                        if (StringUtils.isNotEmpty(msg)) {
                                            Toast.makeText(SendDraftService.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                        // Clearing the flag and scheduling MSG_SEND_TASK restarts
                                        // the loop, so the next head, or this draft if it
                                        // finished, is handled 10 ms later.
                                        mDraftPosting = false;
                                        LogUtils.e(TAG, "=> false");
                                        sendEmptyMessageDelayed(MSG_SEND_TASK, 10);
                                    }

                                    @Override
                                    public void changePostResult(int index, String result) {
                                        // Stores one part's result in memory and in the matching
                                        // column, e.g. index 2 writes "post2_result"; an index
                                        // past the posts array is only logged.
                                        if (mDraft != null && mDraft.posts != null && mDraft.posts.length > index) {
                                            mDraft.posts[index].result = result;
                                            updateDraftValue(String.format("post%d_result", index), result, mDraft.random_id);
                                        } else {
                                            LogUtils.e(TAG, "mDraft null");
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    case MSG_REMOVE_TASK: {
                        Log("receive a message MSG_REMOVE_TASK!");
                        if(msg.obj != null){
                            String randomId = (String)msg.obj;

                            // With TYPE_SET_CANCEL_RANDOM_ID the id is also kept as the pending
                            // cancel, so a draft with that id is dropped if it reaches the head
                            // later; without it the draft is just removed.
                            if(msg.arg1 == TYPE_SET_CANCEL_RANDOM_ID){
                                mCancelRandomId = randomId;
                            }

                            PostDraftBean b;
                            int pos = -1;
                            synchronized (mTaskLock) {
                                // Finds the first queued draft with this random id; the table row
                                // is deleted even when no queued draft matches.
                                for(int i=0; i < mTasks.size(); i++){
                                    b = mTasks.get(i);
                                    if(randomId.equals(b.random_id)){
                                        pos = i;
                                        break;
                                    }
                                }

                                if(pos >= 0 && pos <= mTasks.size()){
                                    b = mTasks.remove(pos);
                                    b.cleanup();
                                }

                                deleteDraftFromDB(randomId);
                            }
                        }
                        break;
                    }

                    // Looks up a queued draft by random id and clears its failure mark so the send
                    // loop posts it instead of rotating it; an unknown id does nothing.
                    case MSG_RETRY_TASK: {
                        if(msg.obj != null){
                            String randomId = (String)msg.obj;

                            PostDraftBean retry = null;
                            synchronized (mTaskLock) {
                                for(PostDraftBean b : mTasks){
                                    if(b.random_id.equals(randomId)){
                                        retry = b;
                                        break;
                                    }
                                }
                            }

                            if(retry != null){
                                retry.is_failed = 0;
                                sendEmptyMessage(MSG_SEND_TASK);
                            }
                        }
                        break;
                    }


                    // Reports the given music id as playing; a null or empty id sends nothing.
                    case MSG_SEND_PLAY_MUSIC:
                        String musicId = (String) msg.obj;
                        if (StringUtils.isNotEmpty(musicId)){
                            mHttp.postEmptyDTOTransparent(String.format("/song/%s/play", musicId), null, null);
                        }
                        break;

                    case MSG_DOWNLOAD_OFFLINE_SONGS:
                        if (msg.obj == null){
                            break;
                        }
                        List<ChannelMusicInfoDto> songs= (List<ChannelMusicInfoDto>) msg.obj;
                        // Songs go to a music folder on external storage named after the song
                        // title, e.g. title "Song" → ".../NortaRix/music/Song.mp3".
                        String saveMusicPath= Environment.getExternalStorageDirectory().getAbsolutePath()+"/NortaRix/music/";
                        File saveMusicFile=new File(saveMusicPath);
                        if(!saveMusicFile.exists()){
                            saveMusicFile.mkdirs();
                        }
                        for(ChannelMusicInfoDto song:songs){
                            String savePath=saveMusicPath+song.getTitle()+".mp3";
                            // Titles come from the server, so a path that resolves outside the
                            // music folder (for instance a title holding "../") is skipped.
                            if (!isInsideFolder(saveMusicFile, new File(savePath))) {
                                LogUtils.e(TAG, "invalid song path: " + savePath);
                                continue;
                            }
                            try
                            {
                                DownloadInfo info = new DownloadInfo();
                                info.setPath(savePath);
                                info.setTitle(song.getTitle());
                                info.setUrl(song.getSrc());

                                if (mPrefs == null) {
                                    mPrefs = PreferencesUtils.getPrefs(SendDraftService.this);
                                }
                                if (mEditor == null) {
                                    mEditor = mPrefs.edit();
                                }
                                // This mapping from download URL to song id is what
                                // handlerMusicDownload reads when the download broadcast arrives.
                                mEditor.putString("key_offline_prefix_" + song.getSrc(),song.getId()).commit();

                                //保存下载的音乐到本地数据库
                                SameDownloadManager.getInstance().add(info);
                                // The song is recorded as running before any broadcast, so the
                                // receiver finds a row to mark succeeded or failed.
                                LocalMusicDetailDto musicInfo=new LocalMusicDetailDto();
                                musicInfo.setMusic_id(song.getId());
                                musicInfo.setName(song.getTitle());
                                musicInfo.setAuthor(song.getAuthor());
                                musicInfo.setIcon(song.getCover());
                                musicInfo.setAlbum(song.getAlbum_name());
                                // Created time is stored as whole seconds in text form.
                                musicInfo.setCreated_time(System.currentTimeMillis() / 1000 + "");
                                musicInfo.setDownload_status(SameDBHelper.OfflineMusicColumns.DOWNLOAD_STATUS_RUNNING);
                                musicInfo.setLocal_path(savePath);
                                musicInfo.setSrc(song.getSrc());
                                SameDBHelper.getInstance(SendDraftService.this).saveOfflineMusicInfoToDb(musicInfo);
                            }
                            catch (SecurityException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case POST_SENSE_VIEW_ID_TASK:
                        // A user id of -1 or 0 skips the whole step, including adding the incoming
                        // ids, so those ids are not kept.
                        if (LocalUserInfoUtils.getSharedInstance().getUserId() == -1 ||
                                LocalUserInfoUtils.getSharedInstance().getUserId() == 0){
                            break;
                        }
                        Set<String> postSenseViewIdSet = (Set<String>) msg.obj;
                        if (postSenseViewIdSet != null && postSenseViewIdSet.size()>0) {
                            mSenseViewIdSet.addAll(postSenseViewIdSet);

                        }
                        // All gathered ids go out in one request; the set is cleared only on
                        // success, and ids added meanwhile are cleared with them.
                        String viewIds = getSenseViewId();
                        if (StringUtils.isNotEmpty(viewIds)){
                            mHttp.postEmptyDTOTransparent("/sense/view",mHttp.map("ids", viewIds), new HttpAPI.Listener<BaseDto>() {
                                @Override
                                public void onSuccess(BaseDto result, String msg) {
                                    super.onSuccess(result, msg);
                                    mSenseViewIdSet.clear();
                                }
                            });
                        }
                        break;
                    case MSG_SEND_TIME_ZONE://发送时区
                        // Sends the device's default time zone id to the server.
                        TimeZone timeZone = TimeZone.getDefault();
                        if (timeZone != null) {
                            mHttp.postEmptyDTOTransparent("/user/set_timezone",mHttp.map("timezone", timeZone.getID()),null);
                        }
                        break;
                    case MSG_REPAIR_TOKEN:
                        // Sends the current push token to the token repair endpoint.
                        mHttp.postEmptyDTOTransparent("/user/token/repair",mHttp.map("push_token", VersionUtils.getPushToken()),null);
                        break;
                    }
                }
            };

            // The queue is rebuilt from the table before pending processors run, so their messages
            // find saved drafts already queued.
            initTask();

            // downloader
            IntentFilter filter = new IntentFilter();
            // The download receiver is registered only on this path; onDestroy tolerates the case
            // where it never was.
            filter.addAction(SameDownloadManager.ACTION_DOWNLOAD_COMPLETE);
            filter.addAction(SameDownloadManager.ACTION_DOWNLOAD_ERROR);
            registerReceiver(mDownloadReceiver, filter);

            // Processors queued by addHandlerProcessor before the worker existed run now, in
            // order, on the main thread.
            for (HandlerProcessor p : mPendingMessages) {
                if(p!=null){
                    p.procceed(mWorker);
                }
            }

            mPendingMessages.clear();
        }
    }

    /**
     * Compares canonical paths, so "..", "." and links are resolved first; the trailing separator
     * keeps a sibling such as "music2" from passing as inside "music".
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Joins the gathered ids with commas in set iteration order and drops the trailing comma, e.g.
     * {"7","9"} → "7,9"; returns null when the set is empty.
     */
    private String getSenseViewId(){
        StringBuilder sb = new StringBuilder();
        String viewIds = null;
        if (mSenseViewIdSet != null && mSenseViewIdSet.size() > 0) {
            Iterator<String> viewIdIterator = mSenseViewIdSet.iterator();
            while (viewIdIterator.hasNext()) {
                String viewId = viewIdIterator.next();
                sb.append(viewId + ",");
            }
            viewIds = sb.substring(0, sb.length() - 1);
        }
        return viewIds;
    }

    /**
     * Rebuilds the in-memory queue from the saved table, newest _id first.
     */
    private void initTask(){
        Cursor mCursor;
        synchronized(mTaskLock) {
            mTasks = new LinkedList<PostDraftBean>();

            // Queries go through the instrumentation wrapper when the handle is a SQLiteDatabase
            // and through the plain call otherwise; the same branch recurs in the other table
            // helpers.
            if (!(mSQLiteDB instanceof SQLiteDatabase)){
                mCursor = mSQLiteDB.query("post_draft",
                        null, null, null, null, null, "_id desc");
            } else {
                mCursor = NBSSQLiteInstrumentation.query(mSQLiteDB, "post_draft",
                        null, null, null, null, null, "_id desc");
            }
            List<PostDraftBean> oldtasks = PostDraftBean.parseData(mCursor);
            if(oldtasks != null && oldtasks.size() > 0){
                for(PostDraftBean e: oldtasks){
                    // Saved drafts come back marked failed, so none posts by itself after a
                    // restart until MSG_RETRY_TASK clears the mark.
                    e.is_failed = 1;
                }
                Log("initTaskQueue(), oldtasks.size() = " + oldtasks.size());
                mTasks.addAll(oldtasks);
            }
            mCursor.close();
        }
    }
    /**
     * Inserts one row built from the draft's ContentValues into "post_draft".
     */
    private void saveDraftEntityToDB(PostDraftBean entity) {
        if (!(mSQLiteDB instanceof SQLiteDatabase)) {
            mSQLiteDB.insert("post_draft", null, entity.toContentValues());
        } else {
            NBSSQLiteInstrumentation.insert(mSQLiteDB, "post_draft", null, entity.toContentValues());
        }
    }

    /**
     * Deletes every row with this random id and logs how many were removed.
     */
    private void deleteDraftFromDB(String randomId) {
        int removeCount;
        if (!(mSQLiteDB instanceof SQLiteDatabase)) {
            removeCount = mSQLiteDB.delete("post_draft", "random_id=?",
                    new String[]{randomId});
        } else {
            removeCount = NBSSQLiteInstrumentation.delete(mSQLiteDB, "post_draft", "random_id=?",
                    new String[]{randomId});
        }
        Log("deleteDraftFromDB(), removeCount = " + removeCount + ", randomId = " + randomId);
    }

    /**
     * Sets one column, named by key, on the rows with this random id.
     */
    private void updateDraftValue(String key, String item, String randomId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(key, item);
        if (!(mSQLiteDB instanceof SQLiteDatabase)) {
            mSQLiteDB.update("post_draft", contentValues, "random_id=?",
                    new String[]{randomId});
        } else {
            NBSSQLiteInstrumentation.update(mSQLiteDB, "post_draft", contentValues,
                    "random_id=?", new String[]{randomId});
        }
    }

    /**
     * Clears the saved table only; drafts already in the in-memory queue stay. Without an open
     * database the delete is deferred through addHandlerProcessor until onCreate has opened one.
     */
    public static void deleteAllDraftFromDB() {
        if (mSQLiteDB != null) {
            if (!(mSQLiteDB instanceof SQLiteDatabase)){
                mSQLiteDB.delete("post_draft", null, null);
            } else {
                NBSSQLiteInstrumentation.delete(mSQLiteDB, "post_draft", null, null);
            }
        } else {
            addHandlerProcessor(new HandlerProcessor() {
                @Override
                public void procceed(Handler taskHandler) {
                    if (mSQLiteDB != null) {
                        if (!(mSQLiteDB instanceof SQLiteDatabase)) {
                            mSQLiteDB.delete("post_draft", null, null);
                        } else {
                            NBSSQLiteInstrumentation.delete(mSQLiteDB, "post_draft", null, null);
                        }
                    }

                }
            });
        }
    }

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

    /**
     * Made when the instance is created, bound to this service, and used by the worker for every
     * request.
     */
    HttpAPI.HttpAPIShortcuts mHttp = new HttpAPI.HttpAPIShortcuts(this);

    @Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pending requests are cancelled; the static worker thread and database are left for the
		// next onCreate to close.
		this.mHttp.cancelAll();

        try {
            unregisterReceiver(mDownloadReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver is only registered when the database opened in onCreate.
        }
	}

    /**
     * Returns a new list of queued drafts matching type and key; a null filter matches any value
     * and the list holds the live draft objects.
     */
    public static List<PostDraftBean> getPostDraftTasks(String type, String key){
        List<PostDraftBean> dlist = new ArrayList<PostDraftBean>();
        synchronized (mTaskLock) {
            if (mTasks != null) {
                for(PostDraftBean b : mTasks) {
                    if (type != null && !type.equals(b.type)) {
                        continue;
                    }
                    if (key != null && !key.equals(b.key)) {
                        continue;
                    }
                    dlist.add(b);
                }
            }
            return dlist;
        }
    }

    /**
     * Writes info logs only while DEBUG is true, prefixed with the service name.
     */
    private void Log(String msg) {
        if (DEBUG) {
            LogUtils.i(TAG, "SendDraftService, " + msg);
        }
    }
}
