/*
 * Downloads a channel icon and a photo on background threads and fetches channel details over
 * HTTP. When all three inputs are ready, it hands them to a DrawShareLongPicBitmap task, which
 * draws the share image and reports through the listener. Three flags guarded by the instance's
 * monitor record which inputs are done: each completion sets its own flag, and the one that finds
 * the other two set calls doShareToWeibo. An input that is not requested is marked done up front,
 * while a failed one shows a toast and never sets its flag, so drawing does not start. sharePic is
 * a separate path that only downloads the photo.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSAsyncTaskInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.ChannelDetailProtocalNew;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadSharePhotoTask {

	private static final String TAG = DownloadSharePhotoTask.class.getSimpleName();
	private Context mContext;
	private ExecutorService mCommander;
	private String mChannelIconUrl;
	private String mPhotoUrl;
	private Bitmap mChannelIconBitmap;
	private Bitmap mPhotoBitmap;
	/**
	 * Width handed to the drawing task; the photo-only constructor leaves it at 640.
	 */
	private int mWidth = 640;
	/**
	 * Readiness flags for icon, photo and channel info. Each is set at most once, under the
	 * instance lock.
	 */
	private boolean isChannelIconDownload = false;
	private boolean isPhotoUrlDownload = false;
	private boolean isChannelInfoComplete = false;
	private String mChannelName;
	private String mRecordTxt;
	private String mContentStr;
	private String mChannelId;
	private DrawShareLongPicBitmap.CallbackListener listener;
	private ChannelDetailProtocalNew mChannelDetailProtocal;
	/**
	 * Filled from the parsed response; only its times value is used, to build mRecordTxt.
	 */
	private ChannelDetailDto mChannelDetail = null;
	/**
	 * Callbacks for the channel detail request started in share(). Success parses the body through
	 * mChannelDetailProtocal and sets the channel-info flag. A failed request or a null detail
	 * only shows a toast and leaves the flag unset.
	 */
	private RequestManager.RequestListener channelDetailRequestListener = new RequestManager.RequestListener() {

		@Override
		public void onSuccess(String response, String url, int actionId) {
			if (mChannelDetailProtocal == null) {
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.msg_share_channel_error), Toast.LENGTH_LONG).show();
			} else {
				mChannelDetailProtocal.parsePackage(response);
				mChannelDetail = mChannelDetailProtocal.getChannelDetail();
				if (mChannelDetail != null) {
					mRecordTxt = mContext.getResources().getString(R.string.msg_share_channel_record,
							mChannelDetail.getTimes());
					// Same monitor as share() and the download tasks, so only the last of the
					// three completions sees all flags true and starts drawing.
					synchronized (DownloadSharePhotoTask.this) {
						isChannelInfoComplete = true;
						if (isChannelIconDownload && isPhotoUrlDownload) {
							doShareToWeibo();
						}
					}
				} else {
					Toast.makeText(mContext,
							mContext.getResources().getString(R.string.msg_share_channel_error), Toast.LENGTH_LONG)
							.show();
				}

			}
		}

		@Override
		public void onError(String errorMsg, int code, String url, int actionId) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_share_channel_error),
					Toast.LENGTH_LONG).show();
			System.out.println("actionId:" + actionId + ", onError!\n" + errorMsg);
		}

		@Override
		public void onRequest() {

		}
	};
	
	/**
	 * Constructor for the sharePic path, where channel fields stay null.
	 */
	public DownloadSharePhotoTask(Context c, String photoUrl, DrawShareLongPicBitmap.CallbackListener l){
		initCommander();
		mContext = c;
		mPhotoUrl = photoUrl;
		this.listener = l; 
	}

	public DownloadSharePhotoTask(Context c, String channelIconUrl, String photoUrl, String channelName,
			String channelId, String contentStr,int width, DrawShareLongPicBitmap.CallbackListener listener) {
		initCommander();
		mContext = c;
		mChannelIconUrl = channelIconUrl;
		mPhotoUrl = photoUrl;
		mChannelName = channelName;
		mChannelId = channelId;
		mContentStr = contentStr;
		mWidth = width;
		this.listener = listener;
	}

	private void initCommander() {
		// Each instance has its own pool, one thread per download in share(). Idle threads end on their own.
		mCommander = Executors.newCachedThreadPool();
	}
	
	/**
	 * Downloads only mPhotoUrl and passes the bitmap to the listener, null included when the
	 * download failed, without touching the flags. With an empty URL nothing runs and the listener
	 * is never called.
	 */
	public void sharePic(){
		if(!TextUtils.isEmpty(mPhotoUrl)){
			mCommander.execute(new Runnable() {

				@Override
				public void run() {
					LogUtils.i("DownloadSharePhotoTask", "start download photo url "+mPhotoUrl);
					mPhotoBitmap = downloadBitmap(mPhotoUrl);
					LogUtils.i("DownloadSharePhotoTask", "end download photo url "+mPhotoUrl);					
					listener.returnResultBitmap(mPhotoBitmap, null);
				}
			});
		}

	}

	/**
	 * Synchronized so that the download tasks, which lock the same instance, cannot test the flags
	 * until the flags of skipped inputs below are set. Without it, a fast download could read a
	 * stale false, and since share() itself never calls doShareToWeibo, drawing would not start.
	 */
	public synchronized void share() {
		if (!TextUtils.isEmpty(mChannelIconUrl)) {
			mCommander.execute(new Runnable() {

				@Override
				public void run() {
					LogUtils.d(TAG, "start download channle icon url " + mChannelIconUrl);
					mChannelIconBitmap = downloadBitmap(mChannelIconUrl);
					if (mChannelIconBitmap == null) {
						// A Toast needs a Looper, so it is posted to the main thread and no
						// drawing is started.
						ToastUtil.showToastOnMainThread(mContext, R.string.msg_share_channel_error, Toast.LENGTH_LONG);

					} else {
						LogUtils.d(TAG, "end download channle icon url " + mChannelIconUrl);
						synchronized (DownloadSharePhotoTask.this) {
							isChannelIconDownload = true;
							if (isPhotoUrlDownload && isChannelInfoComplete) {
								doShareToWeibo();
							}
						}
					}
				}
			});

		} else {
			// No icon is fetched, so it counts as done and the drawing task receives a null icon.
			isChannelIconDownload = true;
		}

		if (!TextUtils.isEmpty(mPhotoUrl)) {
			mCommander.execute(new Runnable() {

				@Override
				public void run() {
					LogUtils.d(TAG, "start download photo url " + mPhotoUrl);
					mPhotoBitmap = downloadBitmap(mPhotoUrl);
					if (mPhotoBitmap == null) {
						ToastUtil.showToastOnMainThread(mContext, R.string.msg_share_channel_error, Toast.LENGTH_LONG);
					} else {
						LogUtils.d(TAG, "photo map width :"+mPhotoBitmap.getWidth()+",height:"+mPhotoBitmap.getHeight());
						LogUtils.d(TAG, "end download photo url " + mPhotoUrl);
						synchronized (DownloadSharePhotoTask.this) {
							isPhotoUrlDownload = true;
							if (isChannelIconDownload && isChannelInfoComplete) {
								doShareToWeibo();
							}
						}
					}
				}
			});
		} else {
			isPhotoUrlDownload = true;
		}

		// With a null id no request is made and mRecordTxt stays null.
		if (mChannelId != null) {
			mChannelDetailProtocal = new ChannelDetailProtocalNew(channelDetailRequestListener, mChannelId);
			// The response arrives in channelDetailRequestListener.
			mChannelDetailProtocal.connectionHttp(2);
		} else {
			isChannelInfoComplete = true;
		}

	}

	/**
	 * Reads the whole response body into memory in 1024-byte chunks and decodes it with default
	 * BitmapFactory options. Any exception, such as a malformed URL or a network error, is logged
	 * and yields null.
	 */
	private Bitmap downloadBitmap(String url) {
		ByteArrayOutputStream outStream = null;
		InputStream inputStream = null;
		try {
			URL aURL = new URL(url);
			inputStream = aURL.openStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
            while (true) {
                int ch = inputStream.read(buffer, 0, buffer.length);
                if (-1 == ch) {
                    break;
                }
                outStream.write(buffer, 0, ch);
            }
            inputStream.close();
			byte[] bytes = outStream.toByteArray();
			return NBSBitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length,options);
		} catch (Exception e) {
			LogUtils.d(TAG, "downloadBitmap error:" + url);
			LogUtils.d(TAG, "downloadBitmap error:" + e.getMessage());
			e.printStackTrace();
		} finally {
			// Runs on success and failure alike; a close error is only printed, and a bitmap
			// already returned above still stands.
			try {
				if (outStream != null) {
					outStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return null;
	}

	/**
	 * Called only by the completion that found all three flags set, while it holds the instance
	 * lock. The drawing runs in DrawShareLongPicBitmap, started through
	 * NBSAsyncTaskInstrumentation.execute with an empty parameter array.
	 */
	private void doShareToWeibo() {
		LogUtils.d(TAG, "share to weibo action ");
		NBSAsyncTaskInstrumentation.execute(new DrawShareLongPicBitmap(mContext,mChannelIconBitmap, mPhotoBitmap, mChannelName, mRecordTxt, mContentStr,  mWidth, listener),
				new Void[0]);
	}
}
