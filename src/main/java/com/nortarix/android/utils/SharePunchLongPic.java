/*
 * Builds a shareable long picture for a channel from two inputs gathered in parallel: the channel
 * icon, downloaded on a small thread pool, and the channel detail, fetched over HTTP to supply a
 * record text and a description. Each side calls markComplete when it finishes, and whichever side
 * finishes second starts drawLongPic. drawLongPic passes the icon, photo, name, record text and
 * description to a DrawSharePunchLongPicBitmap task. An empty icon URL or a null channel id counts
 * that side as done at once. A failed icon download or detail request leaves its flag unset, so no
 * picture is drawn.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSAsyncTaskInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.ChannelDetailProtocalNew;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharePunchLongPic {
	private ExecutorService mCommander;
	private Context mContext;
	private String mChannelIconUrl;
	private String mChannelId;
	private Bitmap mPhotoBitmap;
	private String mChannelName;
	private int mWidth = 640;
	private ChannelDetailDto mChannelDetail = null;
	private String mRecordTxt;
	private Bitmap mChannelIconBitmap;
	private ChannelDetailProtocalNew mChannelDetailProtocal;
	/**
	 * Both completion flags are read and written only inside markComplete, under the instance
	 * lock.
	 */
	private boolean isChannelIconDownload = false;
	private boolean isChannelInfoComplete = false;
	private HttpAPI.HttpAPIShortcuts mHttp;
	private DrawSharePunchLongPicBitmap.CallbackListener listener;

	public SharePunchLongPic(Context c, String channelIconUrl,Bitmap picBitmap, String channelName, String channelId, int width, HttpAPI.HttpAPIShortcuts http, DrawSharePunchLongPicBitmap.CallbackListener listener) {
		initCommander();
		this.mContext = c;
		this.mChannelIconUrl = channelIconUrl;
		this.mPhotoBitmap = picBitmap;
		this.mChannelName = channelName;
		this.mChannelId = channelId;
		this.mWidth = width;
		this.mHttp = http;
		this.listener = listener;
	}

	/**
	 * Sets this side's flag and returns whether the other side was already done, both under one
	 * lock, so exactly one caller sees true. For example, if the icon finishes first it reads
	 * isChannelInfoComplete as false, sets its own flag and returns false; the detail side then
	 * reads isChannelIconDownload as true and draws.
	 */
	private synchronized boolean markComplete(boolean iconSide) {
		boolean otherDone = iconSide ? isChannelInfoComplete : isChannelIconDownload;
		if(iconSide) {
			isChannelIconDownload = true;
		} else {
			isChannelInfoComplete = true;
		}
		return otherDone;
	}

	private void initCommander() {
		// Two threads, though share submits only the icon download to this pool.
		mCommander = Executors.newFixedThreadPool(2);
	}

	public void share() {
		// A shut-down executor rejects new tasks, so a second call to share needs a fresh pool.
		if(mCommander.isShutdown()) {
			initCommander();
		}
		// With an empty icon URL nothing is downloaded, and the icon side counts as done at once.
		if(!TextUtils.isEmpty(mChannelIconUrl)) {
			mCommander.execute(new Runnable() {
				@Override
				public void run() {
					Log.i("SharePunchLongPic", "start download channle icon url " + mChannelIconUrl);
					mChannelIconBitmap = downloadBitmap(mChannelIconUrl);
					if(null == mChannelIconBitmap) {
						// This worker thread has no looper, so the toast is shown on the main one.
						ToastUtil.showToastOnMainThread(mContext, R.string.msg_share_channel_error, Toast.LENGTH_LONG);
						// Returns before setting the flag, so a failed download never
						// triggers the draw.
						return;
					}
					Log.i("SharePunchLongPic", "end download channle icon url " + mChannelIconUrl);
					if(markComplete(true)) {
						drawLongPic();
					}
				}
			});
			// Shutdown still lets the queued download run but refuses further submissions, which
			// is why share rebuilds the pool.
			mCommander.shutdown();
		} else {
			markComplete(true);
		}

		if(mChannelId != null) {
			mHttp.getDTO(String.format("/channel/%s/detail", mChannelId),
					ChannelDetailDto.class, new HttpAPI.Listener<ChannelDetailDto>() {

						@Override
						public void onSuccess(ChannelDetailDto result, String gsonStr) {
							super.onSuccess(result, gsonStr);
							mChannelDetail = result;
							// The record text is the resource string filled in with the detail's
							// times value.
							mRecordTxt = mContext.getResources().getString(R.string.msg_share_channel_record, mChannelDetail.getTimes());
							if(markComplete(false)) {
								drawLongPic();
							}
						}

						@Override
						public void onFail(int status, String msg) {
							// Uses the generic error text when the server message is empty; the
							// detail flag stays unset here.
							super.onFail(status, StringUtils.isEmpty(msg) ? mContext.getResources().getString(R.string.msg_share_channel_error):msg);
						}
					});
		}else {
			// With no channel id, mRecordTxt and mChannelDetail stay null, so the picture is drawn
			// without a record or description.
			if(markComplete(false)) {
				drawLongPic();
			}
		}
	}

	/**
	 * Reads the whole response into memory in 1 KB chunks, then decodes the bytes. It returns null
	 * on any exception, and also when BitmapFactory cannot decode the data.
	 */
	private Bitmap downloadBitmap(String urlStr) {
		Bitmap bitmap = null;
		ByteArrayOutputStream bos = null;
		InputStream stream = null;
		try {
			URL url = new URL(urlStr);
			stream = url.openStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			bos = new ByteArrayOutputStream();
			int len = 0;
			byte[] temp = new byte[1024];
			while(-1 != (len = stream.read(temp, 0, temp.length))) {
				bos.write(temp, 0, len);
			}

			// The finally block closes the stream again, which covers the case where reading
			// throws before this line.
			stream.close();
			byte[] result = bos.toByteArray();
			bitmap = NBSBitmapFactoryInstrumentation.decodeByteArray(result, 0, result.length, options);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(stream != null) {
				try {
					stream.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(bos != null) {
				try {
					bos.close();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	private void drawLongPic() {
		Log.i(SharePunchLongPic.class.getName(), "share to weibo action ");
		DrawSharePunchLongPicBitmap drawPicTask = new DrawSharePunchLongPicBitmap(mContext, mChannelIconBitmap, mPhotoBitmap, mChannelName, mRecordTxt, mChannelDetail == null ? null : mChannelDetail.getDescription(), mWidth, listener);
		// Runs the draw as an AsyncTask, even though drawLongPic may be called from the pool
		// thread or from the HTTP callback.
		NBSAsyncTaskInstrumentation.execute((AsyncTask) drawPicTask, new Void[0]);
	}

	/**
	 * A second handler for the detail side that parses the raw response through
	 * mChannelDetailProtocal. A missing protocol object or a null parsed detail shows the error
	 * toast and leaves the flag unset.
	 */
	private RequestManager.RequestListener channelDetailRequestListener = new RequestManager.RequestListener() {

		@Override
		public void onRequest() {

		}

		@Override
		public void onSuccess(String response, String url, int from) {
			if(mChannelDetailProtocal == null) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_share_channel_error), Toast.LENGTH_LONG).show();
			}else {
				mChannelDetailProtocal.parsePackage(response);
				mChannelDetail = mChannelDetailProtocal.getChannelDetail();
				if(mChannelDetail != null) {
					mRecordTxt = mContext.getResources().getString(R.string.msg_share_channel_record, mChannelDetail.getTimes());
					if(markComplete(false)) {
						drawLongPic();
					}
				}else {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_share_channel_error), Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		public void onError(String message, int statusCode, String url, int from) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_share_channel_error), Toast.LENGTH_LONG).show();
			// Logs the action id and error message to standard output along with the toast.
			System.out.println("actionId:" + from + ", onError!\n" + message);
		}
	};
}
