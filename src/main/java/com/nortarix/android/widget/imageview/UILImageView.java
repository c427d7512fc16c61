/*
 * An ImageView that shows images through the shared image loader but holds back a request whose
 * URI the download manager reports as still downloading. The held request's three arguments are
 * kept in fields and the view subscribes to the event bus. A download event for the same URI
 * replays the request and unsubscribes, and detaching from the window also unsubscribes.
 */
package com.nortarix.android.widget.imageview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nortarix.android.utils.UILUtils;

import de.greenrobot.event.EventBus;

public class UILImageView extends ImageView {

	private String mUri = null;
	private DisplayImageOptions mOptions = null;
	private ImageLoadingListener mListener = null;

	public UILImageView(Context context) {
		super(context);
	}
	
	public UILImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public UILImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * The event bus calls this on the main thread. Events for any other URI are ignored.
	 */
	public void onEventMainThread(UILUtils.ImageDownloadManager.ImageDownloadEvent event) {
		if (!TextUtils.isEmpty(mUri) && event.imageUri.equals(mUri)) {
			displayImage(mUri, mOptions, mListener);
			mUri = null;
			mOptions = null;
			mListener = null;
			EventBus.getDefault().unregister(this);
		}
	}
	
	public void displayImage(String uri, DisplayImageOptions options, ImageLoadingListener listener) {
		UILUtils.ImageDownloadManager imageManager = UILUtils.ImageDownloadManager.getInstance();
		if (!imageManager.isDownloaded(uri) && imageManager.isDownloading(uri)) {
			// 正在下载中，等收到下载完成的事件后再显示
			mUri = uri;
			mOptions = options;
			mListener = listener;
			// The check avoids a second register call, which the event bus rejects for a
			// subscriber that is already registered.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
		} else {
			// Clearing mUri on direct display drops any earlier held request, so a late download
			// event cannot overwrite the newer image.
			mUri = null;
			ImageLoader.getInstance().displayImage(uri, this, options, listener);
		}
	}
	
}
