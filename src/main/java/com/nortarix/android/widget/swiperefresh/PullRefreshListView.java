/*
 * Turns a downward drag at the top of a ListView into pull callbacks and leaves every other touch
 * to the normal list. Both touch methods first check the same gate: if the list can still scroll
 * up, pulling is disabled, or a refresh is flagged, the event goes straight to ListView. On a
 * down, the intercept path records the pointer and the start Y. onTouchEvent then waits for the
 * finger to move down past the touch slop, reports scaled offsets to an OnPullListener on each
 * move, and reports the release offset on up or cancel. A second finger can take over tracking
 * without making the offset jump.
 */
package com.nortarix.android.widget.swiperefresh;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.nortarix.android.utils.LogUtils;

/**
 * Description:下拉刷新的ListView
 */
public class PullRefreshListView extends ListView {

    public static final String TAG = PullRefreshListView.class.getSimpleName();
    private static final float DRAG_RATE = .5f;

    /**
     * Distance in pixels a finger must move before a drag counts. init reads it from
     * ViewConfiguration, so it scales with screen density.
     */
    private int mTouchSlop;
    /**
     * Y of the down event, set only by onInterceptTouchEvent. onTouchEvent measures yDiff against
     * it to decide whether a move is a pull.
     */
    private float mInitialDownY;
    private boolean mIsBeingDragged;
    /**
     * Origin of the pull offset: the down Y plus the slop, so the first reported offset starts
     * near zero rather than at the slop distance.
     */
    private float mInitialMotionY;
    private static final int INVALID_POINTER = -1;
    private int mActivePointerId = INVALID_POINTER;
    private OnPullListener mPullListener;
    private boolean mPullEnabled = true;
    /**
     * Set from outside through setRefreshing. While it is true, both touch methods hand every
     * event to ListView, so no new pull can begin.
     */
    private boolean mRefreshing = false;

    public PullRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        final ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
    }

    /**
     * onInterceptTouchEvent在onTouchEvent之前被调用
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        LogUtils.d(TAG, "onInterceptTouchEvent");
        final int action = MotionEventCompat.getActionMasked(ev);

        //如果当前不在getFirstVisiblePosition 或者刷新已开启，则交由super处理
        if (canScrollUp() || !mPullEnabled || mRefreshing) {
            return super.onInterceptTouchEvent(ev);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                LogUtils.d(TAG, "onInterceptTouchEvent: MotionEvent.ACTION_DOWN");
                if (mPullListener != null) {
                    mPullListener.onPullDown();
                }
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                mIsBeingDragged = false;
                final float initialDownY = getMotionEventY(ev, mActivePointerId);
                // -1 is the marker getMotionEventY returns for a pointer that is not in the event.
                // The list then does not intercept, and the previous start Y is kept.
                if (initialDownY == -1) {
                    LogUtils.d(TAG, "initialDownY == -1");
                    return false;
                }
                mInitialDownY = initialDownY;
                break;

            case MotionEvent.ACTION_MOVE:
                break;

            case MotionEventCompat.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                LogUtils.d(TAG, "onInterceptTouchEvent: MotionEvent.ACTION_UP");
                mIsBeingDragged = false;
                mActivePointerId = INVALID_POINTER;
                break;

            case MotionEventCompat.ACTION_POINTER_UP:
                LogUtils.d(TAG, "onInterceptTouchEvent: MotionEvent.ACTION_POINTER_UP");
                onSecondaryPointerUp(ev);
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
        }
        // Every path except the missing-pointer case defers to ListView, so this method only
        // records state and never claims the gesture itself.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);
        //如果当前不在getFirstVisiblePosition ,则交由super处理
        if (canScrollUp() || !mPullEnabled || mRefreshing) {
            return super.onTouchEvent(ev);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                LogUtils.d(TAG, "onTouchEvent: MotionEvent.ACTION_DOWN");
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                mIsBeingDragged = false;
                break;

            case MotionEvent.ACTION_MOVE:
                LogUtils.d(TAG, "onTouchEvent: MotionEvent.ACTION_MOVE");
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);

                if (pointerIndex < 0) {
                    return false;
                }
                final float y = MotionEventCompat.getY(ev, pointerIndex);
                final float yDiff = y - mInitialDownY;
                LogUtils.d(TAG, "action_move :" + yDiff);
                // An upward move beyond the slop before any pull is ordinary scrolling, so
                // ListView gets it. For example, with slop 16 and a down at 100, a move to 80
                // gives yDiff -20 and goes to the list.
                if (yDiff < 0 && Math.abs(yDiff) > mTouchSlop && !mIsBeingDragged) {
                    LogUtils.d(TAG, "yDiff < 0 && Math.abs(yDiff)>mTouchSlop ");
                    return super.onTouchEvent(ev);
                }

                // Example: with slop 16 and a down at 100, a move to 120 gives yDiff 20, so
                // dragging starts with the origin at 116. This event itself still reaches ListView
                // through the break.
                if (yDiff > mTouchSlop && !mIsBeingDragged) {
                    mInitialMotionY = mInitialDownY + mTouchSlop;
                    mIsBeingDragged = true;
                    if (mPullListener != null) {
                        mPullListener.onPullStart();
                    }
                    break;
                }
                // While dragging, each move reports (y - origin) * 0.5, so y 156 with origin 116
                // gives 20. Returning true stops the list from scrolling as well; with no
                // listener, the move falls through to ListView.
                if (mIsBeingDragged && mPullListener != null) {
                    final float overscrollTop = (y - mInitialMotionY) * DRAG_RATE;
                    LogUtils.d(TAG, "overscrollTop: " + overscrollTop + "mIsBeingDragged:" + mIsBeingDragged);
                    mPullListener.onPull(overscrollTop);
                    return true;
                }
                break;
            case MotionEventCompat.ACTION_POINTER_DOWN:
                LogUtils.d(TAG, "onTouchEvent: MotionEvent.ACTION_POINTER_DOWN");
                final int index = MotionEventCompat.getActionIndex(ev);
                // The new finger takes over tracking.
                trackPointer(ev, index);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                LogUtils.d(TAG, "onTouchEvent: MotionEvent.ACTION_CANCEL");
                // An up or cancel that arrives after tracking was cleared, for example by an
                // earlier up, is dropped without calling onPullOver.
                if (mActivePointerId == INVALID_POINTER) {
                    LogUtils.d(TAG, "onTouchEvent: MotionEvent.ACTION_UP");
                    if (action == MotionEvent.ACTION_UP) {
                        LogUtils.e(TAG, "Got ACTION_UP event but don't have an active pointer id.");
                    }
                    return false;
                }

                final int pointerIndexCancel = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                final float yCalcel = MotionEventCompat.getY(ev, pointerIndexCancel);
                // Same formula as onPull, so the release offset is on the same scale as the pull
                // offsets; without a drag the offset is 0.
                final float overscrollTop = mIsBeingDragged ? (yCalcel - mInitialMotionY) * DRAG_RATE : 0;
                mIsBeingDragged = false;
                if (mPullListener != null) {
                    mPullListener.onPullOver(overscrollTop);

                }
                mActivePointerId = INVALID_POINTER;
                // Up and cancel also reach the list so clicks and pressed state complete.
                return super.onTouchEvent(ev);

            case MotionEvent.ACTION_OUTSIDE:
                break;

            case MotionEventCompat.ACTION_POINTER_UP:
                LogUtils.d(TAG, "onTouchEvent: MotionEvent.ACTION_POINTER_UP");
                onSecondaryPointerUp(ev);
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setPullListener(OnPullListener pullListener) {
        mPullListener = pullListener;
    }

    public void setPullEnabled(boolean pullEnabled) {
        mPullEnabled = pullEnabled;
    }

    /**
     * Callbacks in gesture order: onPullDown on each down seen by the intercept path, onPullStart
     * once the finger has moved down past the slop, onPull with the scaled offset on each later
     * move, and onPullOver with the release offset on up or cancel (0 when no drag started).
     */
    public static interface OnPullListener {
        void onPullDown();

        void onPullStart();

        void onPull(float offset);

        void onPullOver(float offset);
    }


    /**
     * True when the list is not at its top. Before API 14 the check is done by hand: the first
     * visible item is past position 0, or the first child sits above the top padding, and an empty
     * list counts as at the top. Later versions ask ViewCompat with direction -1, meaning upward.
     */
    public boolean canScrollUp() {
        boolean ret;
        if (Build.VERSION.SDK_INT < 14) {
            if (getChildCount() > 0) {
                ret = getFirstVisiblePosition() > 0
                        || getChildAt(0).getTop() < getPaddingTop();
            } else {
                ret = false;
            }
        } else {
            ret = ViewCompat.canScrollVertically(this, -1);
        }
        return ret;
    }

    private float getMotionEventY(MotionEvent ev, int activePointerId) {
        final int index = MotionEventCompat.findPointerIndex(ev, activePointerId);
        if (index < 0) {
            return -1;
        }
        return MotionEventCompat.getY(ev, index);
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            trackPointer(ev, newPointerIndex);
        }
    }

    /**
     * The pointer at newIndex becomes the tracked one. The origins are shifted by its distance
     * from the previous finger, so the pull offset carries on instead of jumping.
     */
    private void trackPointer(MotionEvent ev, int newIndex) {
        final int oldIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
        if (oldIndex >= 0) {
            // Example: old finger at 200 and new finger at 260 give a shift of 60, so y -
            // mInitialMotionY is the same for the new finger as it was for the old.
            final float shift = MotionEventCompat.getY(ev, newIndex) - MotionEventCompat.getY(ev, oldIndex);
            mInitialDownY += shift;
            mInitialMotionY += shift;
        }
        mActivePointerId = MotionEventCompat.getPointerId(ev, newIndex);
    }

    /**
     * 设置refresh状态
     */
    public void setRefreshing(boolean isReFreshing) {
        LogUtils.d(TAG, "setRefreshing:" + isReFreshing);
        mRefreshing = isReFreshing;
    }
}
