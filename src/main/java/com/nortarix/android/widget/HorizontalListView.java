/*
 * Lays out adapter items side by side in a horizontally scrolling AdapterView, creating views only
 * for the visible range. Children sit at absolute left positions. Scrolling shifts them all by the
 * same offset, and fillAndClamp then adds items on either side, pins the content to its edges and
 * moves views that left the screen into a pool that addItem draws from. Touches feed a
 * GestureDetector, and flings and srollBy are animated by a Scroller whose per-frame deltas take
 * the same scroll path.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * 横向滚动的列表：只摆放可见的item，拖动、惯性滑动、srollBy平滑滚动，点击回调OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private int mFirstPosition = 0;          // adapter position of child 0
    /**
     * Tells the next onLayout to rebuild every child from mFirstPosition instead of just
     * refilling.
     */
    private boolean mDataChanged = false;
    /**
     * Views that scrolled out or were removed, handed back to the adapter as convertView.
     */
    private final LinkedList<View> mRecycled = new LinkedList<View>();

    private Scroller mScroller;
    /**
     * Scroller x at the previous frame; each frame scrolls by the difference, so readings of 30
     * then 45 scroll 15 px.
     */
    private int mLastScrollerX;
    private GestureDetector mGesture;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mFirstPosition = 0;
            mDataChanged = true;
            requestLayout();
        }
    };

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int x = mScroller.getCurrX();
                scrollContentBy(x - mLastScrollerX);
                mLastScrollerX = x;
                post(this);
            }
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling or srollBy so the finger takes over.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollContentBy((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                mLastScrollerX = 0;
                // The fling runs from 0 with the velocity negated, so its x grows in the scroll
                // direction. The bounds are wide enough that fillAndClamp, not the Scroller, stops
                // the content at its ends.
                mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
                post(mScrollRunnable);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mFirstPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        mFirstPosition = 0;
        // Pooled views belong to the old adapter, so they are dropped rather than passed to the
        // new one.
        mRecycled.clear();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * 把position放到最左边
     */
    @Override
    public void setSelection(int position) {
        // Negative positions become 0; a position past the end is pulled back to the last item in
        // onLayout.
        mFirstPosition = Math.max(0, position);
        mDataChanged = true;
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return mFirstPosition + getChildCount() - 1;
    }

    /**
     * 平滑地横向滚动dx像素，正数向左滚（露出右边的item）
     */
    public void srollBy(int dx) {
        mScroller.forceFinished(true);
        mLastScrollerX = 0;
        mScroller.startScroll(0, 0, dx, 0);
        post(mScrollRunnable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Items get no touches of their own; the list scrolls and reports taps.
        mGesture.onTouchEvent(ev);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }
        if (mDataChanged || changed) {
            // On a size change, the current offset of the first child is kept so the scroll
            // position survives; a data change starts the first item at the left edge.
            int firstLeft = getChildCount() > 0 && !mDataChanged ? getChildAt(0).getLeft() : 0;
            mDataChanged = false;
            for (int i = 0; i < getChildCount(); i++) {
                mRecycled.add(getChildAt(i));
            }
            removeAllViewsInLayout();
            if (mFirstPosition >= mAdapter.getCount()) {
                // Keeps the first position inside the data after items were removed; for example,
                // a count of 3 with first position 5 gives 2.
                mFirstPosition = Math.max(0, mAdapter.getCount() - 1);
            }
            if (mAdapter.getCount() > 0) {
                addItem(mFirstPosition, -1, firstLeft);
            }
        }
        fillAndClamp();
    }

    private void scrollContentBy(int dx) {
        if (mAdapter == null || getChildCount() == 0 || dx == 0) {
            return;
        }
        // Children move opposite to the scroll: scrolling by 50 shifts every child 50 px left.
        offsetChildren(-dx);
        fillAndClamp();
        invalidate();
    }

    private void offsetChildren(int offset) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(offset);
        }
    }

    /**
     * Adds views on both sides until the width is covered, keeps the content inside its two
     * edges, then recycles the views that scrolled out.
     */
    private void fillAndClamp() {
        if (getChildCount() == 0) {
            return;
        }
        fillRight();
        View last = getChildAt(getChildCount() - 1);
        // Once the last item is shown, a gap on the right is closed by shifting everything right,
        // which stops scrolling past the end. With five 100 px items in a 300 px view showing
        // items 2..4, a 50 px scroll is undone here.
        if (mFirstPosition + getChildCount() == mAdapter.getCount() && last.getRight() < getWidth()) {
            offsetChildren(getWidth() - last.getRight());
        }
        // Shifting right may open a gap on the left, which is filled by adding earlier items in
        // front.
        while (getChildAt(0).getLeft() > 0 && mFirstPosition > 0) {
            mFirstPosition--;
            addItem(mFirstPosition, 0, getChildAt(0).getLeft());
        }
        if (mFirstPosition == 0 && getChildAt(0).getLeft() > 0) {
            // When item 0 is reached and still leaves a gap, the content is pinned to the left
            // edge instead, so content shorter than the view starts at the left; the right side is
            // then filled again.
            offsetChildren(-getChildAt(0).getLeft());
            fillRight();
        }
        // Views wholly off either side are recycled; one child always stays so the filling steps
        // have an anchor.
        while (getChildCount() > 1 && getChildAt(0).getRight() <= 0) {
            mRecycled.add(getChildAt(0));
            removeViewInLayout(getChildAt(0));
            mFirstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= getWidth()) {
            mRecycled.add(getChildAt(getChildCount() - 1));
            removeViewInLayout(getChildAt(getChildCount() - 1));
        }
    }

    private void fillRight() {
        int position = mFirstPosition + getChildCount();
        // Appends items while the right edge is short of the view width and items remain.
        while (getChildAt(getChildCount() - 1).getRight() < getWidth() && position < mAdapter.getCount()) {
            addItem(position, -1, getChildAt(getChildCount() - 1).getRight());
            position++;
        }
    }

    /**
     * index -1 appends the item with its left edge at edge; index 0 puts it in front with its right
     * edge at edge.
     */
    private void addItem(int position, int index, int edge) {
        View recycled = mRecycled.poll();
        // A pooled view is offered only when the adapter has a single view type, since with
        // several types it may be the wrong kind; otherwise the polled view is dropped.
        View convertView = mAdapter.getViewTypeCount() == 1 ? recycled : null;
        View child = mAdapter.getView(position, convertView, this);
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, index, params, true);

        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Width is exact only for a fixed pixel width; otherwise the item picks its own width.
        // Height fills the padded height for MATCH_PARENT and is capped by it for WRAP_CONTENT.
        int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec = params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(height, params.height == ViewGroup.LayoutParams.MATCH_PARENT
                ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        child.measure(widthSpec, heightSpec);

        // index 0 puts the item's right edge at edge; for example, edge 0 and a 120 px item give
        // left -120.
        int left = index == 0 ? edge - child.getMeasuredWidth() : edge;
        child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(),
                getPaddingTop() + child.getMeasuredHeight());
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mScrollRunnable);
        super.onDetachedFromWindow();
    }
}
