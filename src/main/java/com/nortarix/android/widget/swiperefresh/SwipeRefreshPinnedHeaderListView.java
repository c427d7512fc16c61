/*
 * Swaps the inner list for PinnedHeaderListView, whose controlPinnedHeader asks the adapter for a
 * state for the first visible row and then hides, shows, or slides and fades a header view that
 * lives outside the list. The adapter is set through the outer view and the header view on the
 * inner list; until both are set the method returns without doing anything.
 */
package com.nortarix.android.widget.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 带悬停头的SwipeRefreshListView：列表滚过某个位置后，把页面上的一个view（setPinnedHeader）
 * 悬停显示在列表顶部，由PinnedHeaderAdapter决定什么时候显示、怎么刷新它
 */
public class SwipeRefreshPinnedHeaderListView extends SwipeRefreshListView {

    public interface PinnedHeaderAdapter {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        /**
         * 第一个可见item是position时悬停头的状态：0 隐藏，1 显示，2 被下一段顶上去
         */
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    public SwipeRefreshPinnedHeaderListView(Context context) {
        super(context);
    }

    public SwipeRefreshPinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The cast in setPinnedHeaderListViewAdapter relies on this always returning a
        // PinnedHeaderListView.
        return new PinnedHeaderListView(context);
    }

    public void setPinnedHeaderListViewAdapter(PinnedHeaderAdapter adapter) {
        ((PinnedHeaderListView) getRefreshableView()).mAdapter = adapter;
    }

    public static class PinnedHeaderListView extends ListView {

        private View mHeaderView;
        /**
         * Set only by the outer class's setPinnedHeaderListViewAdapter, which Java lets reach this
         * private field of a nested class.
         */
        private PinnedHeaderAdapter mAdapter;

        public PinnedHeaderListView(Context context) {
            super(context);
        }

        /**
         * 悬停头是列表外面、盖在列表顶部的view，这里只控制它的显示和位置
         */
        public void setPinnedHeader(View view) {
            mHeaderView = view;
        }

        /**
         * 滚动时调用，firstVisibleItem是第一个可见item的位置
         */
        public void controlPinnedHeader(int firstVisibleItem) {
            if (mHeaderView == null || mAdapter == null) {
                return;
            }
            // A state other than the three constants leaves the header exactly as it was.
            switch (mAdapter.getPinnedHeaderState(firstVisibleItem)) {
                case PinnedHeaderAdapter.PINNED_HEADER_GONE:
                    mHeaderView.setVisibility(View.GONE);
                    break;
                case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
                    mAdapter.configurePinnedHeader(mHeaderView, firstVisibleItem, 255);
                    // Resetting the translation undoes any shift left over from the pushed-up
                    // state.
                    mHeaderView.setTranslationY(0);
                    mHeaderView.setVisibility(View.VISIBLE);
                    break;
                case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP: {
                    // The first row's bottom pushes the header up and fades it as it leaves.
                    View firstView = getChildAt(0);
                    int headerHeight = mHeaderView.getHeight();
                    int y = 0;
                    int alpha = 255;
                    // For example, header height 60 and first row bottom 45 give y -15 and alpha
                    // 255*45/60 = 191 in integer math; a bottom of 0 gives y -60 and alpha 0. With
                    // no row, a zero height or a row reaching past the header, it stays in place
                    // at 255.
                    if (firstView != null && headerHeight > 0 && firstView.getBottom() < headerHeight) {
                        y = firstView.getBottom() - headerHeight;
                        alpha = 255 * (headerHeight + y) / headerHeight;
                    }
                    // The adapter receives the computed alpha to apply itself; the header view's
                    // own alpha is not changed here.
                    mAdapter.configurePinnedHeader(mHeaderView, firstVisibleItem, alpha);
                    mHeaderView.setTranslationY(y);
                    mHeaderView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    }
}
