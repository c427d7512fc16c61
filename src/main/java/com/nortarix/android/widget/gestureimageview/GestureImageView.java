/*
 * Image view that zooms and pans its drawable by building the image matrix from a scale and a
 * top-left offset. Touches go to a ScaleGestureDetector first, and to the GestureDetector only
 * when no pinch is in progress. Pinches, drags, flings and double-tap animations all end in zoomTo
 * or moveBy, which update those values and call applyMatrix to clamp the offset and set the
 * matrix. Animations run one at a time through a single posted Runnable that ticks about every 16
 * ms. reset recomputes the fit-to-view scale and needs both a drawable and a finished layout.
 */
package com.nortarix.android.widget.gestureimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放、拖动的ImageView：双指缩放，单指拖动，松手后惯性滑动（FlingAnimation），
 * 双击在适应屏幕和放大之间切换，单击算作click
 */
public class GestureImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;          // 相对适应屏幕的最大倍数
    /**
     * A double tap zooms to twice the fit scale; the animation lasts DOUBLE_TAP_DURATION ms.
     */
    private static final float DOUBLE_TAP_ZOOM = 2f;
    private static final long DOUBLE_TAP_DURATION = 200;
    /**
     * Frame interval in ms; each tick's elapsed time is also capped at two frames.
     */
    private static final long FRAME_TIME = 16;

    private final Matrix mMatrix = new Matrix();
    /**
     * Scale at which the whole drawable fits inside the view; it is the lower bound in zoomTo.
     */
    private float mFitScale = 1f;
    private float mScale = 1f;
    private float mX = 0;   // 图片左上角在view里的位置
    private float mY = 0;
    /**
     * reset does nothing before the first layout, since the view size is not yet known.
     */
    private boolean mLayoutDone = false;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private GestureImageViewListener mGestureImageViewListener;

    /**
     * The current animation; replacing or clearing it ends the scheduled chain of ticks.
     */
    private Animation mAnimation;
    private long mLastFrameTime;
    private final Runnable mAnimator = new Runnable() {
        @Override
        public void run() {
            if (mAnimation == null) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            Animation animation = mAnimation;
            // Capping at 32 ms keeps a late frame from jumping the animation. Example: a 100 ms
            // stall advances it by only 32 ms.
            boolean more = animation.update(GestureImageView.this, Math.min(now - mLastFrameTime, FRAME_TIME * 2));
            mLastFrameTime = now;
            // Comparing with the saved reference detects an animation that was replaced during
            // update; the new one's own post then takes over, and this tick neither reposts nor
            // clears it.
            if (more && mAnimation == animation) {
                postDelayed(this, FRAME_TIME);
            } else if (mAnimation == animation) {
                mAnimation = null;
            }
        }
    };

    public GestureImageView(Context context) {
        super(context);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The MATRIX scale type makes the view draw through setImageMatrix, which applyMatrix
        // relies on.
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each detector factor multiplies onto the current scale, so successive pinch
                // events accumulate.
                zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Any new touch stops a running fling or zoom.
                animationStop();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll distances are the previous minus the current position, so they are
                // negated to move the image with the finger.
                moveBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                FlingAnimation fling = new FlingAnimation();
                fling.setVelocityX(velocityX);
                fling.setVelocityY(velocityY);
                fling.setListener(new FlingAnimationListener() {
                    @Override
                    public void onMove(float x, float y) {
                        // Each fling step goes straight to moveBy, so it is clamped at the edges
                        // like a drag.
                        moveBy(x, y);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
                animationStart(fling);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // GestureDetector confirms a single tap only after the double-tap window passes,
                // so a double tap never also clicks.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 1% margin absorbs float error. Example: fit 0.5 and current 0.5 animate to
                // 1.0; current 0.8 animates back to 0.5.
                float target = mScale > mFitScale * 1.01f ? mFitScale : mFitScale * DOUBLE_TAP_ZOOM;
                animationStart(new ZoomTo(target, e.getX(), e.getY(), new ZoomAnimationListener() {
                    @Override
                    public void onZoom(float newZoom, float focusX, float focusY) {
                        zoomTo(newZoom, focusX, focusY);
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
                return true;
            }
        });
    }

    public void setGestureImageViewListener(GestureImageViewListener listener) {
        mGestureImageViewListener = listener;
    }

    /**
     * 开始一个动画（会替换正在进行的）
     */
    public void animationStart(Animation animation) {
        mAnimation = animation;
        // The start time is reset so the first tick measures from now, and removing pending ticks
        // keeps a single chain of frames.
        mLastFrameTime = SystemClock.uptimeMillis();
        removeCallbacks(mAnimator);
        postDelayed(mAnimator, FRAME_TIME);
    }

    public void animationStop() {
        mAnimation = null;
        removeCallbacks(mAnimator);
    }

    public float getScale() {
        return mScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable returns to fit-and-centre; before layout, reset returns without changes.
        reset();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mLayoutDone = true;
        // Only a change of bounds resets; a layout pass with the same bounds keeps the zoom.
        if (changed) {
            reset();
        }
    }

    /**
     * 回到适应view大小、居中
     */
    public void reset() {
        Drawable d = getDrawable();
        if (d == null || !mLayoutDone || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // The fit scale is the smaller ratio. Example: a 1000x500 image in a 500x500 view gives
        // min(0.5, 1.0) = 0.5, an image 500x250 and mY = 125.
        mFitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        mScale = mFitScale;
        mX = (getWidth() - d.getIntrinsicWidth() * mScale) / 2;
        mY = (getHeight() - d.getIntrinsicHeight() * mScale) / 2;
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // The listener hears only the first finger going down.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mGestureImageViewListener != null) {
            mGestureImageViewListener.onTouch(event.getX(), event.getY());
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // A zoomed image keeps its drag from a surrounding pager.
        if (getParent() != null) {
            // Same 1% margin as the double tap; at fit scale the parent may take over the drag.
            getParent().requestDisallowInterceptTouchEvent(mScale > mFitScale * 1.01f);
        }
        // Every event is consumed while a drawable is set.
        return true;
    }

    /**
     * The listener receives the clamped position, because applyMatrix runs first.
     */
    void moveBy(float dx, float dy) {
        mX += dx;
        mY += dy;
        applyMatrix();
        if (mGestureImageViewListener != null) {
            mGestureImageViewListener.onPosition(mX, mY);
        }
    }

    /**
     * 以(focusX, focusY)为中心缩放到scale，范围是适应屏幕到它的MAX_ZOOM倍
     */
    void zoomTo(float scale, float focusX, float focusY) {
        // Clamps to between fit and four times fit, then shifts the offset so the point under the
        // focus stays put. Example: scale 1 to 2 with focus 100 and mX 0 gives mX = 100 - 100 * 2
        // = -100.
        float newScale = Math.max(mFitScale, Math.min(scale, mFitScale * MAX_ZOOM));
        float ratio = newScale / mScale;
        mX = focusX - (focusX - mX) * ratio;
        mY = focusY - (focusY - mY) * ratio;
        mScale = newScale;
        applyMatrix();
        if (mGestureImageViewListener != null) {
            mGestureImageViewListener.onScale(mScale);
        }
    }

    /**
     * An image larger than the view may not leave a gap at an edge; a smaller one stays centred.
     */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        float w = d.getIntrinsicWidth() * mScale;
        float h = d.getIntrinsicHeight() * mScale;
        // Example: view 500 wide and image 800 wide hold mX in -300..0; an image 400 wide gets mX
        // 50.
        mX = w <= getWidth() ? (getWidth() - w) / 2 : Math.max(getWidth() - w, Math.min(0, mX));
        mY = h <= getHeight() ? (getHeight() - h) / 2 : Math.max(getHeight() - h, Math.min(0, mY));
        // Scale is set before the translation, so mX and mY are in view pixels.
        mMatrix.setScale(mScale, mScale);
        mMatrix.postTranslate(mX, mY);
        setImageMatrix(mMatrix);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here removes pending ticks, so the runnable stops posting once the view leaves
        // the window.
        animationStop();
        super.onDetachedFromWindow();
    }

    /**
     * 双击时的缩放动画
     */
    private class ZoomTo implements Animation {
        private final float mTarget;
        private final float mFocusX;
        private final float mFocusY;
        private final ZoomAnimationListener mListener;
        private final float mStart;
        private long mElapsed = 0;

        ZoomTo(float target, float focusX, float focusY, ZoomAnimationListener listener) {
            mTarget = target;
            mFocusX = focusX;
            mFocusY = focusY;
            mListener = listener;
            // The start scale is captured at creation, so the zoom interpolates linearly from the
            // scale at the double tap.
            mStart = mScale;
        }

        @Override
        public boolean update(GestureImageView view, long time) {
            mElapsed += time;
            // Example: after 100 of 200 ms, t is 0.5 and the scale is halfway; zoomTo still clamps
            // each step.
            float t = Math.min(1f, (float) mElapsed / DOUBLE_TAP_DURATION);
            mListener.onZoom(mStart + (mTarget - mStart) * t, mFocusX, mFocusY);
            // Because t is capped at 1, the last step lands exactly on the target.
            if (t >= 1f) {
                mListener.onComplete();
                return false;
            }
            return true;
        }
    }
}
