/*
 * Gives the app a single entry point to DownloadService. Adding or cancelling a download is sent
 * as a startService intent whose EXTRA_ACTION value tells the service what to do, while status
 * queries read stored DownloadInfo records and the live check asks the bound service directly. The
 * singleton binds to the service once, when it is first created, using the application context.
 */
package com.nortarix.android.http;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.db.DownloadInfo;
import com.nortarix.android.service.DownloadService;

public class SameDownloadManager {
    
    /**
     * Values of a download's status, as returned by queryStatus.
     */
    public static final int STATUS_NULL = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_FAILED = 3;

    public static final int ERROR_CODE_UNKNOW = 1;
    public static final int ERROR_CODE_REPEAT = 2;
    public static final int ERROR_CODE_NO_SPACE = 3;
    public static final int ERROR_CODE_NETWORK = 4;
    public static final int ERROR_CODE_CANCEL = 5;
    
    public static final int ACTION_VALUE_NOTHING		= 0;
    public static final int ACTION_VALUE_ADD			= 1;		// 添加下载任务
    public static final int ACTION_VALUE_CANCEL_BY_ID	= 2;		// 根据ID取消下载
    public static final int ACTION_VALUE_CANCEL_BY_URL	= 3;		// 根据URL取消下载

    public static final String ACTION_DOWNLOAD_LOADING = "com.nortarix.android.action.DOWNLOAD_LOADING";
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.nortarix.android.action.DOWNLOAD_COMPLETE";
    public static final String ACTION_DOWNLOAD_ERROR = "com.nortarix.android.action.DOWNLOAD_ERROR";
    public static final String EXTRA_ACTION = "action"; 				// 相应某个Action的值
    public static final String EXTRA_URL = "url"; 					// 相应某个Action的值
    public static final String EXTRA_PATH = "path"; 					// 相应某个Action的值
    public static final String EXTRA_INFO = "info";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ERROR_CODE = "error_code";
    
    /**
     * Created on the first getInstance call and reused by every later one.
     */
    private static SameDownloadManager mInstance;
    
    private Context mContext;
    /**
     * Set as soon as bindService is requested, not when the connection is established.
     */
    private boolean mIsBound = false;
    /**
     * Null until onServiceConnected runs, and again after a disconnect.
     */
    private DownloadService mBoundService;
    private ServiceConnection mConnection;
    
    private SameDownloadManager() {
        // The application context keeps the binding independent of any activity's lifetime.
        mContext = SameApplication.getInstance().getAppContext();
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.  Because we have bound to a explicit
                // service that we know is running in our own process, we can
                // cast its IBinder to a concrete class and directly access it.
                mBoundService = ((DownloadService.DownloadBinder)service).getService();

            }

            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                mBoundService = null;
            }
        };
        
        // onServiceConnected arrives asynchronously, so mBoundService is still null when the
        // constructor returns.
        doBindService(mContext);
    }
    
    public static SameDownloadManager getInstance() {
        if (mInstance == null) {
            mInstance = new SameDownloadManager();
        }
        
        return mInstance;
    }


	private void doBindService(final Context context) {
		Intent intent = new Intent(context, DownloadService.class);
		context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
    }
    
    /**
     * The service reads ACTION_VALUE_ADD from EXTRA_ACTION and the DownloadInfo from EXTRA_INFO;
     * startService delivers the intent whether or not the service is already running.
     */
    public void add(final DownloadInfo info) {
        final Intent intent = new Intent(mContext, DownloadService.class);
        intent.putExtra(EXTRA_INFO, info);
        intent.putExtra(EXTRA_ACTION, ACTION_VALUE_ADD);
        mContext.startService(intent);
    }

	/**
     * 取消正在执行的相应的任务，如果此任务还未执行，则取消后就不再执行这个任务
     */
    private void cancel(final String url) {
    	final Intent intent = new Intent(mContext, DownloadService.class);
    	intent.putExtra(EXTRA_URL, url);
    	intent.putExtra(EXTRA_ACTION, ACTION_VALUE_CANCEL_BY_URL);
    	mContext.startService(intent);
    }

	/**
	 * 取消正在执行的相应的任务，如果此任务还未执行，则取消后就不再执行这个任务
     */
    public void cancel(final String url, final String path) {
    	final Intent intent = new Intent(mContext, DownloadService.class);
    	intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_PATH, path);
    	intent.putExtra(EXTRA_ACTION, ACTION_VALUE_CANCEL_BY_URL);
    	mContext.startService(intent);
    }
    
    /**
     * 查询此URL对应文件的下载状态
     */
    public int queryStatus(final String url) {
        // Reads the stored DownloadInfo record, so it works before the service is bound; a URL
        // with no record yields STATUS_NULL.
        DownloadInfo info = DownloadInfo.get(url);
        
        return info != null ? info.getStatus() : STATUS_NULL;
    }
    
    /**
     * 查询相应URL的下载信息
     */
    public DownloadInfo query(final String url) {
        // Returns null when no record exists for the URL.
        DownloadInfo info = DownloadInfo.get(url);
        
        return info;
    }
    
    /**
     * 判断服务中是否含有此URL下载消息
     */
    public boolean isUrlDownloading(final String url) {
        // Depends on the bound service rather than stored records, so it answers false before
        // binding completes or after a disconnect.
        return mBoundService != null ? mBoundService.isUrlDownloading(url) : false;
    }
}
