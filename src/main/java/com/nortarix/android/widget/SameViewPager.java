/*
 * A ViewPager that also reports taps and keeps its parent from taking over its drags. onTouchEvent
 * records where a touch went down, drops that record once the finger moves too far, and on a
 * release near the start calls onSingleTouch, which notifies both optional listeners. Whenever the
 * pager takes an event, during interception or handling, it asks its parent to stop intercepting,
 * so swipes stay with the pager inside scrolling containers.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SameViewPager extends ViewPager {
    OnSingleTouchListener onSingleTouchListener;
    OnSingleTouchListenerWithIndex onSingleTouchListenerWithIndex;
    boolean mScrollableInScrollableView;

    public SameViewPager(Context context) {
        super(context);
    }

    public SameViewPager(Context context, AttributeSet atrrs) {
        super(context, atrrs);
    }

    PointF curP = new PointF();
    /**
     * Start of a possible tap; null means the current gesture no longer counts as one.
     */
    PointF downP;
    boolean downValid;//是否有效down事件

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The parent is told to leave the gesture alone only when ViewPager itself decides to take
        // it over, for example on a horizontal drag.
        boolean b = super.onInterceptTouchEvent(ev);
        if (b) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        curP.x = event.getX();
        curP.y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downP = new PointF();
            downP.x = event.getX();
            downP.y = event.getY();
        }

        //移动距离过大则不再视为单击
        if (event.getAction() == MotionEvent.ACTION_MOVE && downP != null
                && (Math.abs(downP.x - curP.x) + Math.abs(downP.y - curP.y) > 10.0f)) {
            // Movement is summed over both axes: a touch down at (100,100) followed by a move to
            // (106,106) gives 12 > 10, so the gesture stops being a tap.
            downP = null;
        }

        //判断是否是单击事件
        if (event.getAction() == MotionEvent.ACTION_UP && downP != null && Math.abs(downP.x - curP.x) < 10.0f
                && Math.abs(downP.y - curP.y) < 10.0f) {
            // On release each axis must also stay under 10 px from the down point, so a touch that
            // never moved far enough to clear downP still has to end near where it started.
            onSingleTouch();
        }
        // The pager still handles every event after tap detection, so a tap also goes through
        // normal ViewPager handling.
        boolean b = super.onTouchEvent(event);

        if (b) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return b;
    }

    /**
     * Public, so callers can fire it directly; both listeners may be set and both are called, the
     * indexed one with the page shown at that moment.
     */
    public void onSingleTouch() {
        if (onSingleTouchListener != null) {
            onSingleTouchListener.onSingleTouch();
        }
        if (onSingleTouchListenerWithIndex != null) {
            onSingleTouchListenerWithIndex.onSingleTouch(getCurrentItem());
        }
    }

    /**
     * 监听
     */
    public interface OnSingleTouchListener {
        void onSingleTouch();
    }

    public interface OnSingleTouchListenerWithIndex {
        void onSingleTouch(int index);
    }

    public void setOnSingleTouchListener(
            OnSingleTouchListener onSingleTouchListener) {
        this.onSingleTouchListener = onSingleTouchListener;
    }

    public void setOnSingleTouchListenerWithIndex(
            OnSingleTouchListenerWithIndex onSingleTouchListener) {
        this.onSingleTouchListenerWithIndex = onSingleTouchListener;
    }

    public void setScrollableInListView(boolean scrollableInScrollableView) {
        mScrollableInScrollableView = scrollableInScrollableView;
    }
}
