/*
 * Turns touches on a RecyclerView's children into item click and long-click callbacks. A gesture
 * detector sees each event this listener intercepts: a tap-up over a child reports that child and
 * its position from getChildPosition, and a long press reports the child under the press. The
 * callback base class has empty methods, so callers override only the ones they need.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener extends RecyclerView.SimpleOnItemTouchListener {
    private GestureDetector mGestureDetector;
    private RecyclerView mRecyclerView;
    private SimpleOnItemClickListener mListener;
    private Context mContext;

    public static class SimpleOnItemClickListener {
        public void onItemClick(View view, int position) {
        }

        public void onItemLongClick(View view, int position) {
        }
    }

    public RecyclerItemClickListener(RecyclerView recyclerView,
                                     SimpleOnItemClickListener itemClickListener) {
        mRecyclerView = recyclerView;
        mContext = mRecyclerView.getContext();
        mListener = itemClickListener;
        initGestureDetector();
    }

    private void initGestureDetector() {
        mGestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent report the tap-up, which
                // onInterceptTouchEvent turns into a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mListener != null && mRecyclerView != null) {
                    // The detector is null while the callback runs, so any touch intercepted
                    // meanwhile is not taken as a click; a new detector replaces it afterwards.
                    mGestureDetector = null;
                    View view = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                    mListener.onItemLongClick(view, mRecyclerView.getChildPosition(view));

                    initGestureDetector();
                }
            }
        });

        mGestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        boolean isConsumed = false;
        View childView = view.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        // The child is looked up from the event's coordinates before the detector runs, so touches
        // over empty space never reach the detector.
        if (childView != null && mListener != null && mGestureDetector != null && mGestureDetector.onTouchEvent(motionEvent)) {
            mListener.onItemClick(childView, mRecyclerView.getChildPosition(childView));
            // Returning true intercepts the event, so the child under the finger gets a cancel
            // instead of the tap-up.
            isConsumed = true;
        }
        return isConsumed;
    }
}
