// Stand-in for the FlipView page-flipping widget: shows the adapter's current page; a swipe along
// the flip direction (or setSelection) turns to the next or previous page, without the 3D fold
// animation.
package com.aphidmobile.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

public class FlipViewController extends AdapterView<Adapter> {

    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    /** Told when the user has turned to another page. */
    public interface ViewFlipListener {
        void onViewFlipped(View view, int position);
    }

    private final int mOrientation;
    private final int mTouchSlop;
    private Adapter mAdapter;
    private ViewFlipListener mOnViewFlipListener;
    private int mCurrentPosition;
    private View mCurrentView;
    private float mDownX;
    private float mDownY;

    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage(Math.min(mCurrentPosition, Math.max(0, mAdapter.getCount() - 1)));
        }

        @Override
        public void onInvalidated() {
            showPage(0);
        }
    };

    public FlipViewController(Context context, int flipOrientation) {
        super(context);
        mOrientation = flipOrientation;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        showPage(0);
    }

    public void setOnViewFlipListener(ViewFlipListener listener) {
        mOnViewFlipListener = listener;
    }

    @Override
    public View getSelectedView() {
        return mCurrentView;
    }

    @Override
    public void setSelection(int position) {
        if (mAdapter != null && position >= 0 && position < mAdapter.getCount()) {
            showPage(position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // The page is judged only when the finger lifts, by how far it moved past the
                // touch slop, unlike FlipView, where the fold follows the finger while it moves.
                float moved = mOrientation == HORIZONTAL ? event.getX() - mDownX : event.getY() - mDownY;
                if (Math.abs(moved) > mTouchSlop && mAdapter != null) {
                    int target = mCurrentPosition + (moved < 0 ? 1 : -1);
                    if (target >= 0 && target < mAdapter.getCount()) {
                        showPage(target);
                        if (mOnViewFlipListener != null) {
                            mOnViewFlipListener.onViewFlipped(mCurrentView, target);
                        }
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mCurrentView != null) {
            mCurrentView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mCurrentView != null) {
            mCurrentView.layout(0, 0, right - left, bottom - top);
        }
    }

    private void showPage(int position) {
        View old = mCurrentView;
        mCurrentPosition = position;
        mCurrentView = null;
        if (mAdapter != null && position < mAdapter.getCount()) {
            mCurrentView = mAdapter.getView(position, old, this);
        }
        if (old != mCurrentView) {
            if (old != null) {
                removeViewInLayout(old);
            }
            if (mCurrentView != null) {
                LayoutParams params = mCurrentView.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(mCurrentView, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }
}
