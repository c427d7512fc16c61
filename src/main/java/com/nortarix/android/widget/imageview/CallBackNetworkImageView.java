/*
 * Extends Volley's NetworkImageView but keeps its own url, loader and request container, and runs
 * its own loading from setImageUrl and onLayout. A pending request is kept when its url matches;
 * otherwise it is cancelled before a new ImageLoader.get. Results go to the OnResponseListener
 * when one is set, or straight into the view. mShowingLocal blocks network loading after a local
 * image is shown, until setImageUrl, or setDefaultImageResId with no url, clears it.
 */
package com.nortarix.android.widget.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * 带回调的NetworkImageView：设置了OnResponseListener时，加载结果交给listener处理（由它决定怎么显示），
 * 否则像NetworkImageView一样自己显示。setLocalImageBitmap/setLocalImageResource显示本地图片，
 * 之后布局不会再用url或默认图把它换掉，直到再次setImageUrl。
 */
public class CallBackNetworkImageView extends NetworkImageView {

    public interface OnResponseListener {
        void onSuccess(String url, Bitmap result);

        /**
         * Receives the default id, possibly 0, so the listener decides whether to show it.
         */
        void onFailed(String url, int defaultResId);
    }

    private String mUrl;
    private int mDefaultImageId;
    private ImageLoader mImageLoader;
    private ImageLoader.ImageContainer mImageContainer;
    private OnResponseListener mListener;
    /**
     * While true, loadImageIfNecessary returns at once, so neither layout nor a url can overwrite
     * the local image.
     */
    private boolean mShowingLocal = false;

    public CallBackNetworkImageView(Context context) {
        super(context);
    }

    public CallBackNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallBackNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnResponseListener(OnResponseListener listener) {
        mListener = listener;
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {
        mShowingLocal = false;
        mUrl = url;
        mImageLoader = imageLoader;
        loadImageIfNecessary(false);
    }

    /**
     * 没有url时立刻显示默认图（替换之前的本地图片）
     */
    @Override
    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
        // With a url set, the id is only stored and is used on failure or on a response without a
        // bitmap.
        if (TextUtils.isEmpty(mUrl)) {
            mShowingLocal = false;
            setDefaultImageOrNull();
        }
    }

    public void setLocalImageBitmap(Bitmap bm) {
        showLocal();
        setImageBitmap(bm);
    }

    public void setLocalImageResource(int resId) {
        showLocal();
        setImageResource(resId);
    }

    private void showLocal() {
        // Cancelling first keeps a late network result from replacing the local image.
        cancelRequest();
        mUrl = null;
        mShowingLocal = true;
    }

    private void cancelRequest() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            mImageContainer = null;
        }
    }

    private void setDefaultImageOrNull() {
        // Id 0 means no default, so the image is cleared.
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    /**
     * The view's size bounds the decoded bitmap, so loading waits for layout unless both sides
     * are wrap_content.
     */
    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        if (mShowingLocal) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        boolean wrapWidth = false, wrapHeight = false;
        if (getLayoutParams() != null) {
            wrapWidth = getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
            wrapHeight = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Example: an unmeasured 0x0 view with match_parent waits for layout; with both sides
        // wrap_content it loads now.
        if (width == 0 && height == 0 && !(wrapWidth && wrapHeight)) {
            return;
        }
        // With no url or loader, any request is dropped and the default is shown.
        if (TextUtils.isEmpty(mUrl) || mImageLoader == null) {
            cancelRequest();
            setDefaultImageOrNull();
            return;
        }
        // The same url already requested is kept as is; a different url is cancelled and the
        // default is shown while the new one loads.
        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                return;
            }
            cancelRequest();
            setDefaultImageOrNull();
        }

        // Captured so the callbacks report the url that was requested, even if mUrl changes later.
        final String url = mUrl;
        mImageContainer = mImageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the listener takes over and the view is left unchanged.
                if (mListener != null) {
                    mListener.onFailed(url, mDefaultImageId);
                } else {
                    setDefaultImageOrNull();
                }
            }

            @Override
            public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {
                // A cached answer during layout is posted, so no view changes happen in onLayout.
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                // A response without a bitmap, as when nothing is cached yet, shows the default if
                // one is set and does not reach the listener.
                if (response.getBitmap() != null) {
                    if (mListener != null) {
                        mListener.onSuccess(url, response.getBitmap());
                    } else {
                        setImageBitmap(response.getBitmap());
                    }
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }
        }, wrapWidth ? 0 : width, wrapHeight ? 0 : height, getScaleType());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // NetworkImageView's own loading is bypassed: it would replace a local image with its
        // default, and it reports to no listener.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only a view with a request clears its image, and a local image is kept.
        if (mImageContainer != null) {
            cancelRequest();
            if (!mShowingLocal) {
                setImageBitmap(null);
            }
        }
        super.onDetachedFromWindow();
    }
}
