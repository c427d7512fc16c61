// Stand-in for the TouchImageView widget (zoomable ImageView): shows the image fitted by its scale
// type (FIT_CENTER or CENTER_CROP), lets the user drag it and pinch-zoom it (1x to 4x) while it
// keeps covering or centred in the view, and tells which part of the image the view shows.
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    /**
     * Where the image is drawn once fitted: the view's size, then the drawn image's left, top,
     * width and height, cut to the view.
     */
    public interface OnMeasuredListener {
        void onMeasured(int outerW, int outerH, int actualX, int actualY, int w, int h);
    }

    private ScaleType mFitType;
    private Matrix mMatrix;
    private float mZoom;
    private boolean mCropOnly;
    private OnMeasuredListener mOnMeasuredListener;
    private ScaleGestureDetector mScaleDetector;
    private int mViewWidth;
    private int mViewHeight;
    private float mLastFocusX;
    private float mLastFocusY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (mFitType == null) {
            mFitType = ScaleType.FIT_CENTER;
        }
        mMatrix = new Matrix();
        mZoom = 1f;
        super.setScaleType(ScaleType.MATRIX);
        setClickable(true);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
                factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInView();
                return true;
            }
        });
    }

    public void setOnMeasuredListener(OnMeasuredListener listener) {
        mOnMeasuredListener = listener;
    }

    /**
     * With crop only, the part shown (getZoomedRect) never reaches outside the image.
     */
    public void setCropOnly(boolean cropOnly) {
        mCropOnly = cropOnly;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        mFitType = scaleType;
        super.setScaleType(ScaleType.MATRIX);
        fitImage();
    }

    @Override
    public ScaleType getScaleType() {
        return mFitType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    /**
     * Swaps in another bitmap of the same size (e.g. the filtered picture) keeping the zoom and
     * position; a bitmap of another size is fitted anew.
     */
    public void replaceImageBitmap(Bitmap bitmap) {
        Drawable old = getDrawable();
        Matrix keep = new Matrix(mMatrix);
        float keepZoom = mZoom;
        super.setImageBitmap(bitmap);
        Drawable now = getDrawable();
        if (old != null && now != null && old.getIntrinsicWidth() == now.getIntrinsicWidth()
                && old.getIntrinsicHeight() == now.getIntrinsicHeight()) {
            mMatrix.set(keep);
            mZoom = keepZoom;
            setImageMatrix(mMatrix);
        }
    }

    /**
     * The part of the image the view shows, as fractions of the image's width and height (0 to 1
     * is the whole image; beyond that is empty space around it).
     */
    public RectF getZoomedRect() {
        Drawable drawable = getDrawable();
        Matrix inverse = new Matrix();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || !mMatrix.invert(inverse)) {
            return new RectF(0, 0, 1, 1);
        }
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        inverse.mapRect(rect);
        rect.left /= drawable.getIntrinsicWidth();
        rect.right /= drawable.getIntrinsicWidth();
        rect.top /= drawable.getIntrinsicHeight();
        rect.bottom /= drawable.getIntrinsicHeight();
        if (mCropOnly && !rect.intersect(0, 0, 1, 1)) {
            rect.set(0, 0, 1, 1);
        }
        return rect;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getMeasuredWidth() != mViewWidth || getMeasuredHeight() != mViewHeight) {
            mViewWidth = getMeasuredWidth();
            mViewHeight = getMeasuredHeight();
            fitImage();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable() || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float focusX = 0, focusY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                focusX += event.getX(i);
                focusY += event.getY(i);
                count++;
            }
        }
        if (count > 0) {
            focusX /= count;
            focusY /= count;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            mMatrix.postTranslate(focusX - mLastFocusX, focusY - mLastFocusY);
            keepInView();
        }
        mLastFocusX = focusX;
        mLastFocusY = focusY;
        return true;
    }

    /** Fits the image to the view by the scale type, at zoom 1, and reports where it is drawn. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (mMatrix == null || drawable == null || mViewWidth <= 0 || mViewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        float scale = mFitType == ScaleType.CENTER_CROP
                ? Math.max(mViewWidth / dw, mViewHeight / dh)
                : Math.min(mViewWidth / dw, mViewHeight / dh);
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((mViewWidth - dw * scale) / 2f, (mViewHeight - dh * scale) / 2f);
        mZoom = 1f;
        setImageMatrix(mMatrix);
        if (mOnMeasuredListener != null) {
            RectF drawn = drawnRect(drawable);
            if (!drawn.intersect(0, 0, mViewWidth, mViewHeight)) {
                drawn.setEmpty();
            }
            mOnMeasuredListener.onMeasured(mViewWidth, mViewHeight, Math.round(drawn.left), Math.round(drawn.top),
                    Math.round(drawn.width()), Math.round(drawn.height()));
        }
    }

    /** An image larger than the view keeps covering it; a smaller one stays centred. */
    private void keepInView() {
        RectF drawn = drawnRect(getDrawable());
        float dx = 0, dy = 0;
        if (drawn.width() <= mViewWidth) {
            dx = (mViewWidth - drawn.width()) / 2f - drawn.left;
        } else if (drawn.left > 0) {
            dx = -drawn.left;
        } else if (drawn.right < mViewWidth) {
            dx = mViewWidth - drawn.right;
        }
        if (drawn.height() <= mViewHeight) {
            dy = (mViewHeight - drawn.height()) / 2f - drawn.top;
        } else if (drawn.top > 0) {
            dy = -drawn.top;
        } else if (drawn.bottom < mViewHeight) {
            dy = mViewHeight - drawn.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    private RectF drawnRect(Drawable drawable) {
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        return rect;
    }
}
