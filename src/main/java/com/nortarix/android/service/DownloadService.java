/*
 * Runs queued file downloads one at a time on a background HandlerThread and reports how each one
 * ends. onStartCommand takes add and cancel requests from intents. Each added task is saved as
 * loading, and its URL goes into a waiting list plus a URL-to-info map, both guarded by locking
 * the list; a MSG_START is then posted to the worker handler. On the worker, handleDownload drains
 * the list, and startDownload moves each entry into mCurrentDownloadInfo, streams the body into a
 * temp file and renames it onto the target path. Outcomes go out as broadcast intents and EventBus
 * events, and onDestroy fails whatever is still queued or running.
 */
package com.nortarix.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.nortarix.android.db.DownloadInfo;
import com.nortarix.android.http.SameDownloadManager;
import com.nortarix.android.service.music.MyMediaUtils;
import com.nortarix.android.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 下载基础服务类
 */
public class DownloadService extends Service {

    static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Connect timeout in milliseconds (15 s), applied by getConnection to both the size check and
     * the download request.
     */
    private static final int TIME_OUT_CONNECT = 15 * 1000;

    private final IBinder mBinder = new DownloadBinder();
    /**
     * URLs waiting to start, in arrival order; handleDownload always takes index 0. This list is
     * also the lock object for itself and for mWaitingDownloadInfos.
     */
    private ArrayList<String> mWaitingDownloadUrls;
    /**
     * Maps each waiting URL to its DownloadInfo; entries are added and removed together with the
     * matching URL in mWaitingDownloadUrls.
     */
    private HashMap<String, DownloadInfo> mWaitingDownloadInfos;
    /**
     * The task the worker thread is downloading, or null between tasks. cancelTask flags it
     * instead of removing it, and startDownload clears it in its finally block.
     */
    private DownloadInfo mCurrentDownloadInfo;
    HandlerThread mDownloadHandlerThread;
    DownloadHandler mDownloadHandler;
    /**
     * Time of the last progress event, read by sendProgressBroadcast to throttle events.
     */
    private long mLastUpdateNotfyTime = 0;
    /**
     * DownloadHandler handles only MSG_START.
     */
    private static final int MSG_START = 1;
    private static final int MSG_SUCCESS = 0;
    private static final int MSG_ERROR = 2;

    /**
     * True while handleDownload loops over the queue; it goes back to false once the list is
     * empty.
     */
    private boolean mIsDownloading = false;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d(TAG, "onCreate TreadId:" + Thread.currentThread().getId());
        mWaitingDownloadUrls = new ArrayList<>();
        mWaitingDownloadInfos = new HashMap<>();
        //启用一个工作线程为消息队列循环
        mDownloadHandlerThread = new HandlerThread("Download",
                11);
        if (mDownloadHandlerThread == null) {
            LogUtils.e(TAG, "mDownloadHandlerThread is null");
        } else {
            mDownloadHandlerThread.start();
        }
        // Logs every stored record, then marks any record still loading as failed, because no task
        // from an earlier run is in this new, empty queue.
        List<DownloadInfo> all = DownloadInfo.getAll();
        for (DownloadInfo downloadInfo : all) {
            if (downloadInfo != null) {
                LogUtils.d(TAG, downloadInfo.getTitle() + " , status = " + downloadInfo.getStatus());
            }
        }
        DownloadInfo.setAllLoadingToFailed();
        // The handler is bound to the worker thread's looper, so handleMessage and every download
        // run off the main thread. The thread must be started before getLooper is called.
        mDownloadHandler = new DownloadHandler(this,
                mDownloadHandlerThread.getLooper());

    }


    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d(TAG, "onBind TreadId:" + Thread.currentThread().getId());
        // Bound clients reach the service instance through DownloadBinder.getService.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d(TAG, "onStartCommand TreadId:" + Thread.currentThread().getId());
        // With START_STICKY, the system restarts the service with a null intent; if nothing is
        // queued, records left as loading are failed.
        if (intent == null) {
            LogUtils.d(TAG, "onStartCommand intent == null");
            //Main线程杀死了
            if (mWaitingDownloadUrls == null
                    || mWaitingDownloadUrls.size() <= 0) {
                DownloadInfo.setAllLoadingToFailed();
            }
        } else {
            // ACTION_VALUE_ADD queues a download, ACTION_VALUE_CANCEL_BY_ID cancels by database id,
            // ACTION_VALUE_CANCEL_BY_URL cancels by URL and path; any other value does nothing.
            int action = intent.getIntExtra(SameDownloadManager.EXTRA_ACTION, SameDownloadManager.ACTION_VALUE_NOTHING);
            switch (action) {
                case SameDownloadManager.ACTION_VALUE_ADD:
                    DownloadInfo info = (DownloadInfo) intent
                            .getSerializableExtra("info");
                    if (info != null && !TextUtils.isEmpty(info.getUrl())) {
                        DownloadInfo current = mCurrentDownloadInfo;
                        // A URL already queued or in progress is rejected with ERROR_CODE_REPEAT
                        // instead of being downloaded twice.
                        if (mWaitingDownloadUrls.contains(info.getUrl())
                                || (current != null && current
                                .getUrl().equals(info.getUrl()))) {
                            sendErrorBroadcast(SameDownloadManager.ERROR_CODE_REPEAT, info);
                        } else {
                            // STATUS_LOADING is saved before queuing, so the record shows as
                            // pending even before the worker thread picks it up.
                            info.setStatus(SameDownloadManager.STATUS_LOADING);
                            info.save();
                            // Both collections change under the same lock, so the worker never
                            // finds a URL without its info.
                            synchronized (mWaitingDownloadUrls) {
                                mWaitingDownloadUrls.add(info.getUrl());
                                mWaitingDownloadInfos.put(info.getUrl(), info);
                            }

                            // One MSG_START is posted for each added task. The URL is attached,
                            // but handleDownload ignores it and works from the list.
                            mDownloadHandler.sendMessage(mDownloadHandler
                                    .obtainMessage(MSG_START, (Object) info.getUrl()));
                        }
                    } else {
                        // ERROR_CODE_UNKNOW covers a missing info or an empty URL; info may be null
                        // here.
                        sendErrorBroadcast(SameDownloadManager.ERROR_CODE_UNKNOW, info);
                    }
                    break;
                case SameDownloadManager.ACTION_VALUE_CANCEL_BY_ID: {
                    // Ids of 0 or below are ignored, including the -1 default used when the extra
                    // is missing.
                    long id = intent.getLongExtra("id", -1);
                    if (id > 0) {
                        DownloadInfo ownloadInfo = DownloadInfo.load(DownloadInfo.class, id);
                        if (ownloadInfo != null) {
                            cancelTask(ownloadInfo.getUrl(), ownloadInfo.getPath());
                        }
                    }
                }
                break;
                case SameDownloadManager.ACTION_VALUE_CANCEL_BY_URL: {
                    final String cancelUrl = intent.getStringExtra("url");
                    final String path = intent.getStringExtra("path");
                    // The URL and path come straight from the extras; an empty or missing URL
                    // makes cancelTask do nothing.
                    cancelTask(cancelUrl, path);
                }
                break;
            }

        }
        return START_STICKY;
    }

    /**
     * 停止下载任务
     *
     * @param cancelUrl
     * @param localPath
     */
    private void cancelTask(String cancelUrl, String localPath) {
        // There are three cases. A queued task is dropped before it starts. The running task is
        // only flagged, and the worker stops at its next chunk. An unknown URL still gets its
        // offline data deleted and an ERROR_CODE_CANCEL event, so listeners can clear their
        // state.
        if (!TextUtils.isEmpty(cancelUrl)) {
            // The lock keeps the queue check and the removal atomic against the worker taking the
            // same URL at the same moment.
            synchronized (mWaitingDownloadUrls) {
                DownloadInfo current = mCurrentDownloadInfo;
                if (mWaitingDownloadUrls.contains(cancelUrl)) {
                    DownloadInfo info = mWaitingDownloadInfos.get(cancelUrl);
                    if (info != null) {
                        // Dropping it from the list is enough, because startDownload is only ever
                        // called with URLs taken from the list.
                        mWaitingDownloadUrls.remove(cancelUrl);
                        mWaitingDownloadInfos.remove(cancelUrl);
                        sendErrorBroadcast(SameDownloadManager.ERROR_CODE_CANCEL, info);
                    }
                } else if (current != null && cancelUrl.equals(current.getUrl())) {
                    //通知正在下载的任务停止下载
                    current.setIs_cancel(true);
                } else {
                    //得构建一个info传给回调去清理数据
                    DownloadInfo info = new DownloadInfo();
                    // localPath is used only on this branch, to tell the cleanup which local data
                    // belongs to the task.
                    info.setUrl(cancelUrl);
                    info.setPath(localPath);
                    MyMediaUtils.deleteOfflineByDownloadInfo(info);
                    EventBus.getDefault().post(new DownloadFinishEvent(info, SameDownloadManager.ERROR_CODE_CANCEL));
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        //把正在下载的任务重置状态为未下载状态
        LogUtils.d(TAG, "onDestory");
        synchronized (mWaitingDownloadUrls) {
            if (mWaitingDownloadUrls.size() > 0) {
                //删除所有未开始下载的任务
                mDownloadHandler.removeMessages(MSG_START);
                for (String url : mWaitingDownloadUrls) {
                    DownloadInfo info = mWaitingDownloadInfos.get(url);
                    sendErrorBroadcast(SameDownloadManager.ERROR_CODE_UNKNOW, info); // 设置为错误状态
                }
                mWaitingDownloadUrls.clear();
                mWaitingDownloadInfos.clear();
            }
        }
        if (mCurrentDownloadInfo != null) {
            // STATUS_FAILED marks the interrupted current download as failed in the database.
            DownloadInfo.updateStatus(mCurrentDownloadInfo.getUrl(), SameDownloadManager.STATUS_FAILED);
            mCurrentDownloadInfo = null;
        }
        //设置所有下载中的任务为失败状态
        DownloadInfo.setAllLoadingToFailed();
        if (mDownloadHandlerThread != null) {
            // quit stops the looper once its current message returns; a download running on it is
            // not interrupted here, but its record has already been set to failed.
            mDownloadHandlerThread.quit();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. The list is checked again under the lock before reading index 0,
     * since a cancel on the main thread can empty it between the loop test and the read.
     * startDownload removes the URL it is given, so each pass shrinks the list by one.
     */
    private void handleDownload() {
        if (mIsDownloading == false) {
            while (mWaitingDownloadUrls.isEmpty() == false) {
                mIsDownloading = true;
                String nextUrl;
                synchronized (mWaitingDownloadUrls) {
                    if (mWaitingDownloadUrls.isEmpty()) {
                        break;
                    }
                    nextUrl = mWaitingDownloadUrls.get(0);
                }
                startDownload(nextUrl);
            }
            mIsDownloading = false;
        }
    }

    /**
     * 开始下载
     */
    public void startDownload(String loadUrl) {
        // Runs on the worker thread and blocks until the task finishes, fails or is cancelled.
        LogUtils.d(TAG, "startDownload TreadId:" + Thread.currentThread().getId());
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        FileOutputStream outputStream = null;
        File bufFile = null;
        // Moving the entry from the queue to mCurrentDownloadInfo under the lock means cancelTask
        // finds the task in exactly one of the two places.
        synchronized (mWaitingDownloadUrls) {
            mCurrentDownloadInfo = mWaitingDownloadInfos.get(loadUrl);
            mWaitingDownloadUrls.remove(loadUrl);
            mWaitingDownloadInfos.remove(loadUrl);
        }
        try {
            // A task cancelled while it was queued ends with ERROR_CODE_CANCEL and makes no network
            // request.
            if (mCurrentDownloadInfo.is_cancel()) {
                sendErrorBroadcast(SameDownloadManager.ERROR_CODE_CANCEL, mCurrentDownloadInfo);
                return;
            }
            URL url = new URL(mCurrentDownloadInfo.getUrl());
            //检查文件大小，文件可用大小
            HttpURLConnection urlChecking = getConnection(url);
            urlChecking.connect();
            int filesize = urlChecking.getContentLength();
            mCurrentDownloadInfo.setTotal_size(filesize);
            urlChecking.disconnect();
            String filepath = Environment.getExternalStorageDirectory()
                    .getPath();
            long maxfilesize = getAvailableSpace(filepath);
            // The check is skipped when free space reads as 0 or below, and a size of -1 never
            // exceeds it. For example, a 700 MB file with 500 MB free ends with
            // ERROR_CODE_NO_SPACE.
            if (maxfilesize > 0 && filesize > maxfilesize) {
                sendErrorBroadcast(SameDownloadManager.ERROR_CODE_NO_SPACE, mCurrentDownloadInfo);
            } else {
                urlConnection = getConnection(url);
                //比对后，继续请求连接
                int startPos = 0;
                int endPos = filesize - 1;
                // The Range header asks for the whole body, e.g. "bytes=0-1023" for a 1024-byte
                // file, and is left out when the size is unknown or zero.
                if (filesize > 0) {
                    urlConnection.setRequestProperty("Range", "bytes=" + startPos
                            + "-" + endPos);
                }
                inputStream = urlConnection.getInputStream();
                byte[] b = new byte[1024];
                int len = 0;
                File file = new File(mCurrentDownloadInfo.getPath());

                //不会立刻删除原来的文件，会在所有操作成功后再替换原文件
                File dir = new File(file.getParentFile().getAbsolutePath());
                //有些时候目录不存在
                if (dir.exists() == false) {
                    dir.mkdirs();
                }

                // The temp file sits in the target's own directory, so the final renameTo stays
                // within one directory.
                bufFile = File.createTempFile("file", ".tmp", dir);
                outputStream = new FileOutputStream(bufFile, true);
                // Start is signalled only after the response stream and the temp file are ready.
                sendStartBroadcast(mCurrentDownloadInfo);

                int count = 0;
                // Reads in 1024-byte chunks. The cancel flag set by cancelTask is checked before
                // each write, so a cancel takes effect within one chunk.
                while ((len = inputStream.read(b, 0, 1024)) != -1) {
                    if (mCurrentDownloadInfo.is_cancel()) {
                        // On cancel, both the existing target file and the partial temp file are
                        // deleted.
                        file.delete();
                        bufFile.delete();
                        sendErrorBroadcast(SameDownloadManager.ERROR_CODE_CANCEL, mCurrentDownloadInfo);
                        return;
                    }
                    outputStream.write(b, 0, len);
                    outputStream.flush();
                    count += len;
                    mCurrentDownloadInfo.setLoaded_size(count);
                    sendProgressBroadcast(mCurrentDownloadInfo);
                }
                //下载完成,替换原文件
                if (file.exists()) {
                    file.delete();
                }
                bufFile.renameTo(file);
                sendSuccessBroadcast(mCurrentDownloadInfo);
            }
        } catch (Exception e) {
            // Any exception, such as a bad URL, a timeout or a write failure, ends the task with
            // ERROR_CODE_UNKNOW.
            e.printStackTrace();
            sendErrorBroadcast(SameDownloadManager.ERROR_CODE_UNKNOW, mCurrentDownloadInfo);
        } finally {
            LogUtils.d(TAG, "startDownload finally");

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            // After a successful rename the temp file no longer exists, so this only removes what
            // is left from failed or cancelled runs.
            if (bufFile != null && bufFile.exists()) {
                bufFile.delete();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Also runs after the early return for a task cancelled while queued; clearing it lets
            // the next pass and isUrlDownloading see no running download.
            mCurrentDownloadInfo = null;
        }
    }

    public void sendProgressBroadcast(DownloadInfo downloadInfo) {
        // Posts at most one progress event per 100 ms. Chunks read sooner are not reported, so the
        // final bytes may arrive without their own progress event before the finish event.
        if ((System.currentTimeMillis() - mLastUpdateNotfyTime) > 100) {
            LogUtils.d(TAG, "sendProgressBroadcast ");
            EventBus.getDefault().post(new DownloadProgressEvent(downloadInfo));
            mLastUpdateNotfyTime = System.currentTimeMillis();
        }
    }

    public void sendStartBroadcast(DownloadInfo downloadInfo) {
        LogUtils.d(TAG, "sendStartBroadcast ");
        // Marks the offline record as downloading, then posts DownloadStartEvent; unlike success
        // and error, no broadcast intent is sent.
        MyMediaUtils.updateOfflineMusicStatus(downloadInfo, MyMediaUtils.STATUS_DOWNLOADING);
        EventBus.getDefault().post(new DownloadStartEvent(downloadInfo));
    }

    public void sendSuccessBroadcast(DownloadInfo downloadInfo) {
        LogUtils.d(TAG, "sendSuccessBroadcast ");
        // Sets the database and offline records to done, sends DOWNLOAD_COMPLETE with the URL, and
        // posts a finish event with errCode 0 for success.
        DownloadInfo.updateStatus(downloadInfo.getUrl(), SameDownloadManager.STATUS_SUCCESS);
        MyMediaUtils.updateOfflineMusicStatus(downloadInfo, MyMediaUtils.STATUS_DOWNLOADED);
        Intent intent = new Intent();
        intent.setAction("com.nortarix.android.action.DOWNLOAD_COMPLETE");
        if (downloadInfo != null) {
            intent.putExtra("url", downloadInfo.getUrl());
        }
        sendBroadcast(intent);
        EventBus.getDefault().post(new DownloadFinishEvent(downloadInfo, 0));
    }

    /**
     * Codes used here: ERROR_CODE_UNKNOW bad input, failure or shutdown; ERROR_CODE_REPEAT
     * duplicate; ERROR_CODE_NO_SPACE not enough space; ERROR_CODE_CANCEL cancelled.
     * ERROR_CODE_CANCEL deletes the offline data, while other positive codes mark it as
     * STATUS_DOWNLOAD_FAIL. ERROR_CODE_REPEAT leaves the records of the download still running.
     */
    public void sendErrorBroadcast(int errorCode, DownloadInfo downloadInfo) {
        LogUtils.d(TAG, "sendErrorBroadcast  errorCode:" + errorCode);
        // 参数错误时info可能为空
        if (downloadInfo != null && errorCode != SameDownloadManager.ERROR_CODE_REPEAT) {
            DownloadInfo.updateStatus(downloadInfo.getUrl(), SameDownloadManager.STATUS_FAILED);
            if (errorCode == SameDownloadManager.ERROR_CODE_CANCEL) {
                MyMediaUtils.deleteOfflineByDownloadInfo(downloadInfo);
            } else if (errorCode > 0) {
                MyMediaUtils.updateOfflineMusicStatus(downloadInfo, MyMediaUtils.STATUS_DOWNLOAD_FAIL);
            }
        }
        // The broadcast and the event go out for every code, including ERROR_CODE_REPEAT and a
        // null info; with a null info the intent has no url extra.
        Intent intent = new Intent();
        intent.setAction("com.nortarix.android.action.DOWNLOAD_ERROR");
        if (downloadInfo != null) {
            intent.putExtra("url", downloadInfo.getUrl());
        }
        intent.putExtra("error_code", errorCode);
        sendBroadcast(intent);
        EventBus.getDefault().post(new DownloadFinishEvent(downloadInfo, errorCode));
    }

    public static int getAvailableSpace(String filePath) {
        StatFs stat = new StatFs(filePath);
        int blockSize = stat.getBlockSize();
        int blocks = stat.getAvailableBlocks();
        // 按long计算，避免大容量时int溢出
        return (int) Math.min((long) blockSize * blocks, Integer.MAX_VALUE);
    }

    /**
     * Lets a bound client call the service directly, for example isUrlDownloading.
     */
    public class DownloadBinder extends Binder {

        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Runs on the looper it is given, the worker thread's. A MSG_START runs the whole queue, and
     * other message codes are ignored.
     */
    class DownloadHandler extends Handler {

        private DownloadService mService;

        public DownloadHandler(DownloadService service, Looper looper) {
            super(looper);
            this.mService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START:
                    mService.handleDownload();
                    break;
            }
        }
    }

    private HttpURLConnection getConnection(URL url) throws IOException {
        // Each call opens a new GET connection with the connect timeout, a Referer equal to the
        // URL itself and fixed Accept, language and charset headers. Nothing is sent until connect
        // or getInputStream is called.
        HttpURLConnection urlConnection = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
        urlConnection.setConnectTimeout(TIME_OUT_CONNECT);
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        urlConnection
                .setRequestProperty("Accept",
                        "image/gif, image/jpeg, image/pjpeg, image/pjpeg, "
                                + "application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, "
                                + "application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, "
                                + "application/msword, */*");
        urlConnection.setRequestProperty("Accept-Language", "zh-CN");
        urlConnection.setRequestProperty("Referer", url.toString());
        urlConnection.setRequestProperty("Charset", "UTF-8");
        return urlConnection;
    }

    public boolean isUrlDownloading(String url) {
        // Reads the current task into a local first, so the null check and the URL read see the
        // same object even if the worker clears the field.
        DownloadInfo current = mCurrentDownloadInfo;
        boolean downloading = (mWaitingDownloadUrls != null && mWaitingDownloadUrls
                .contains(url))
                || (current != null && url.equals(current
                .getUrl()));
        LogUtils.d(TAG, "isUrlDownloading :" + downloading);
        return downloading;
    }


    /**
     * Start, progress and finish events are posted on EventBus, mostly from the worker thread;
     * finish events for rejected or cancelled requests come from onStartCommand's thread.
     */
    public static class DownloadStartEvent {
        public DownloadInfo info;

        public DownloadStartEvent(DownloadInfo downloadInfo) {
            this.info = downloadInfo;
        }
    }

    public static class DownloadFinishEvent {
        public DownloadInfo info;
        /**
         * 0 after a successful download; otherwise the error code passed to sendErrorBroadcast or
         * cancelTask. info may be null for a bad add request.
         */
        public int errCode;

        public DownloadFinishEvent(DownloadInfo downloadInfo, int errCode) {
            this.info = downloadInfo;
            this.errCode = errCode;
        }
    }

    public static class DownloadProgressEvent {
        public DownloadInfo info;

        public DownloadProgressEvent(DownloadInfo downloadInfo) {
            this.info = downloadInfo;
        }
    }

}
