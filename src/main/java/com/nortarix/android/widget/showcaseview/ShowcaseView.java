/*
 * Dims the whole view except a clear circle at a chosen point and centres a text view, the tip, on
 * that point. The circle's radius comes from the tip's laid-out size, so layout, drawing and touch
 * handling all share the same position and tip size. A position of -1 means unset: everything is
 * dimmed and no touch counts as inside. show and hide notify the listener on every call.
 */
package com.nortarix.android.widget.showcaseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 新手引导的遮罩：整屏压暗，只在(x, y)处留一个亮圈，亮圈上放一个提示view（getShowcaseView，
 * 通常设一张引导图做背景）。点亮圈会关闭；setShouldHideIfOutside(true)时点别处也关闭；
 * blockNonShowcasedTouches(true)时亮圈外的触摸不会传到下面。
 */
public class ShowcaseView extends RelativeLayout {

    public interface OnShowcaseEventListener {
        void onShowcaseViewShow(ShowcaseView showcaseView);

        void onShowcaseViewHide(ShowcaseView showcaseView);
    }

    private static final int DIM_COLOR = 0xb3000000;
    private static final float DEFAULT_RADIUS_DP = 48;

    /**
     * Any negative coordinate counts as unset, not only -1.
     */
    private float mShowcaseX = -1;
    private float mShowcaseY = -1;
    private boolean mBlockTouches = false;
    private boolean mHideIfOutside = false;
    private OnShowcaseEventListener mListener;
    private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mDimPath = new Path();
    private TextView mShowcaseView;

    public ShowcaseView(Context context) {
        super(context);
        init(context);
    }

    public ShowcaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ShowcaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        mDimPaint.setColor(DIM_COLOR);
        mShowcaseView = new TextView(context);
        mShowcaseView.setGravity(Gravity.CENTER);
        addView(mShowcaseView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * 亮圈上的提示view
     */
    public TextView getShowcaseView() {
        return mShowcaseView;
    }

    /**
     * 亮圈的中心，view内的坐标
     */
    public void setShowcasePosition(float x, float y) {
        mShowcaseX = x;
        mShowcaseY = y;
        // requestLayout re-centres the tip on the new point and invalidate redraws the circle
        // around it.
        requestLayout();
        invalidate();
    }

    public void blockNonShowcasedTouches(boolean block) {
        mBlockTouches = block;
    }

    public void setShouldHideIfOutside(boolean hideIfOutside) {
        mHideIfOutside = hideIfOutside;
    }

    public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
        mListener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
        if (mListener != null) {
            mListener.onShowcaseViewShow(this);
        }
    }

    public void hide() {
        setVisibility(GONE);
        if (mListener != null) {
            mListener.onShowcaseViewHide(this);
        }
    }

    /**
     * 亮圈的半径：提示view的半边长，没有内容时48dp
     */
    private float getShowcaseRadius() {
        // For example a 120x80 tip gives radius 60; before layout, or with no content, the size is
        // 0 and the radius falls back to 48 dp, which is 96 px at density 2.
        float half = Math.max(mShowcaseView.getWidth(), mShowcaseView.getHeight()) / 2f;
        return half > 0 ? half : DEFAULT_RADIUS_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mShowcaseX >= 0 && mShowcaseY >= 0) {
            // The tip is centred on the showcase point.
            int left = (int) (mShowcaseX - mShowcaseView.getMeasuredWidth() / 2f);
            int top = (int) (mShowcaseY - mShowcaseView.getMeasuredHeight() / 2f);
            // For example x 200 and a measured width of 120 put the tip's left edge at 140; this
            // replaces the position RelativeLayout gave the tip in super.onLayout.
            mShowcaseView.layout(left, top, left + mShowcaseView.getMeasuredWidth(),
                    top + mShowcaseView.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        mDimPath.reset();
        if (mShowcaseX >= 0 && mShowcaseY >= 0) {
            mDimPath.addCircle(mShowcaseX, mShowcaseY, getShowcaseRadius(), Path.Direction.CW);
        }
        // Inverse fill paints everything outside the circle; with an empty path, when no position
        // is set, it paints the whole view.
        mDimPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(mDimPath, mDimPaint);
        // Children are drawn after the dim layer, so the tip itself stays undimmed.
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super.dispatchTouchEvent is never called, so the tip receives no touches; the return
        // value alone decides, with false letting the parent offer the event to views underneath
        // and true consuming it.
        float dx = ev.getX() - mShowcaseX;
        float dy = ev.getY() - mShowcaseY;
        // The radius is recomputed from the tip's current size on each event, matching the circle
        // dispatchDraw painted.
        boolean inside = mShowcaseX >= 0 && mShowcaseY >= 0
                && dx * dx + dy * dy <= getShowcaseRadius() * getShowcaseRadius();
        // Only a touch down can hide; with hide-if-outside on, a down anywhere hides, and the
        // event is then still passed on or consumed as returned below.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && (inside || mHideIfOutside)) {
            hide();
        }
        // Touches inside the circle go on to what lies below; outside ones only if not blocked.
        return !inside && mBlockTouches;
    }
}
