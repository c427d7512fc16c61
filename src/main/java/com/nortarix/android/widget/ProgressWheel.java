/*
 * Once spin() is called, draws a 100-degree arc that a self-reposting runnable advances 6 degrees
 * per 16 ms frame, roughly one turn a second. The loop stops rescheduling itself when the view is
 * not visible. It restarts when the view becomes visible again or is attached, and detaching
 * removes it.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 转圈的加载进度：一段圆弧绕中心旋转，spin()后一直转到不可见为止
 */
public class ProgressWheel extends View {

    private static final int BAR_LENGTH = 100;     // 圆弧的角度
    private static final int SPIN_SPEED = 6;       // 每帧转过的角度
    private static final long FRAME_DELAY = 16;    // ms

    private final Paint mBarPaint = new Paint();
    private final RectF mBounds = new RectF();
    private float mProgress = 0;
    private boolean mSpinning = false;

    private final Runnable mSpinRunnable = new Runnable() {
        @Override
        public void run() {
            // Kept in 0..359 by the modulo, so 354 + 6 gives 0.
            mProgress = (mProgress + SPIN_SPEED) % 360;
            invalidate();
            if (mSpinning && getVisibility() == VISIBLE) {
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public ProgressWheel(Context context) {
        super(context);
        init();
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBarPaint.setColor(Color.WHITE);
        mBarPaint.setAntiAlias(true);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setBarColor(int color) {
        mBarPaint.setColor(color);
        invalidate();
    }

    /**
     * 开始转圈，隐藏时暂停、再次显示时继续
     */
    public void spin() {
        mSpinning = true;
        // Removing before posting keeps repeated calls from running two loops at double speed.
        removeCallbacks(mSpinRunnable);
        post(mSpinRunnable);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only the visible case restarts; hiding needs no action, since the runnable stops itself
        // on its next frame.
        if (mSpinning && visibility == VISIBLE) {
            removeCallbacks(mSpinRunnable);
            post(mSpinRunnable);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSpinning) {
            removeCallbacks(mSpinRunnable);
            post(mSpinRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mSpinRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bounds are inset by half the stroke so the outer half of the stroke is not clipped
        // at the view edges.
        float half = mBarPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        // drawArc measures angles from 3 o'clock, so the -90 offset starts progress 0 at 12
        // o'clock and sweeps clockwise.
        canvas.drawArc(mBounds, mProgress - 90, BAR_LENGTH, false, mBarPaint);
    }
}
