/*
 * Builds a share image for one channel in two asynchronous steps: share() requests the channel
 * detail by id, and the request listener parses it and hands the channel's name and description,
 * the source bitmap and the width to DrawShareBitmap, which reports to the given callback.
 * Construct the object and then call share(). On request or parse failure the user sees a toast
 * and the callback is not invoked.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.ChannelDetailProtocalNew;

/**
 * 分享频道
 */
public class ShareCardChannel {

	/**
	 * The constructor always replaces this default with its width argument.
	 */
	private int mWidth = 640;
	private Context mContext;
	private Bitmap mBitmap; // 分享图片
	private String mChannelId; // 频道id
	private ChannelDetailProtocalNew mChannelDetailProtocal;
	private ChannelDetailDto mChannelDetail = null;
	private DrawShareBitmap.CallbackListener listener;

	public ShareCardChannel(Context c, Bitmap shareBm, String channelId, int width, DrawShareBitmap.CallbackListener listener) {
		this.mContext = c;
		this.mBitmap = shareBm;
		this.mChannelId = channelId;
		// 分享圖片寬度
		mWidth = width;
		this.listener = listener;
	}

	public void share() {
		// A null channel id does nothing at all: no request, no toast and no callback.
		if (mChannelId != null) {
			mChannelDetailProtocal = new ChannelDetailProtocalNew(
					channelDetailRequestListener, mChannelId);
			mChannelDetailProtocal.connectionHttp(2);
		}
	}
	// 频道信息请求返回
	private RequestManager.RequestListener channelDetailRequestListener = new RequestManager.RequestListener() {
		@Override
		public void onRequest() {
		}

		@Override
		public void onSuccess(String data, String msgId, int actionId) {
			// The protocol object is created in share() before the request starts, so this branch
			// shows the same error toast as a failed parse.
			if (mChannelDetailProtocal == null) {
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.msg_share_channel_error), Toast.LENGTH_LONG).show();
			} else {
				// The response is parsed into the protocol object first; getChannelDetail returns
				// null when parsing produced no detail, and that case shows the error toast.
				mChannelDetailProtocal.parsePackage(data);
				mChannelDetail = mChannelDetailProtocal.getChannelDetail();
				if (mChannelDetail == null) {
					Toast.makeText(mContext,
							mContext.getResources().getString(R.string.msg_share_channel_error), Toast.LENGTH_LONG).show();
				} else {
					doShare();
				}
			}
		}

		@Override
		public void onError(String errorMsg, int errorCode, String url,
				int actionId) {
			// Errors show a toast and print to standard output; the drawing callback is never told
			// about them.
			Toast.makeText(mContext,
					mContext.getResources().getString(R.string.msg_share_channel_error), Toast.LENGTH_LONG).show();
			System.out.println("actionId:" + actionId + ", onError!\n"
					+ errorMsg);
		}
	};

	/** 执行发送 */
	private void doShare() {
		Log.i("ShareCardChannel", "do share action action ");
		String title;
		String content;

		// The channel name becomes the image title and its description the body text; either may
		// be null if the detail lacks them.
		title = mChannelDetail.getName();
		content = mChannelDetail.getDescription();
		DrawShareBitmap drawTask = new DrawShareBitmap(mContext, mBitmap, title, content, mWidth, null, listener);
		drawTask.execute();
	}
}
