/*
 * Wraps an AbsListView supplied by SwipeRefreshBase and registers itself as that list's scroll
 * listener. When scrolling stops at the load-more end, it asks an OnLoadMoreListener for more
 * data; that end is the bottom by default, or the top when mLoadMoreOnTop is set. Scroll callbacks
 * are passed on to a listener given through this class's setOnScrollListener. Subclasses supply
 * how the load-more footer is added, removed and shown.
 */
package com.nortarix.android.widget.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

public abstract class SwipeRefreshAdapterViewBase<T extends AbsListView> extends
        SwipeRefreshBase<T> implements AbsListView.OnScrollListener {
    private int mLastVisibleItem = 0;

    private int mFirstVisibleItem = 0;

    /**
     * Last position that already triggered a load, with -1 meaning none. clearLoadMoreStatus
     * restores -1 so the same end can trigger again.
     */
    private int mSavedLastVisibleItem = -1;

    private int mSavedFirstVisibleItem = -1;

    protected boolean mHasLoadMore = false;

    private SwipeRefreshBase.OnLoadMoreListener mListener;

    private AbsListView.OnScrollListener mChildOnScrollListener;

    protected boolean mLoadMoreOnTop;

    public SwipeRefreshAdapterViewBase(Context context) {
        super(context);
        myInit();
    }

    public SwipeRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        myInit();
    }

    /**
     * The list's single scroll-listener slot is taken here, so outside listeners go through this
     * class's setOnScrollListener and are forwarded.
     */
    private void myInit() {
        ((AbsListView)getRefreshableView()).setOnScrollListener(this);
    }

    public void clearLoadMoreStatus() {
        mLastVisibleItem = 0;
        mFirstVisibleItem = 0;
        mSavedLastVisibleItem = -1;
        mSavedFirstVisibleItem = -1;
    }

    /**
     * 设置是否有LoadMore的bar
     */
    public void setHasLoadMore(boolean hasLoadMore) {
        showLoadMoreBar(hasLoadMore);
        this.mHasLoadMore = hasLoadMore;
    }

    /**
     * loadmore bar 在头 还是在尾，false 表示在尾部加载更多。ture表示在头加载更多
     */
    public boolean getLoadMorePosition() {
        return mLoadMoreOnTop;
    }

    /**
     * 设置loadmore bar 在头部还是尾部
     */
    public void setLoadMorePosition(boolean loadMoreOnTop) {
        showLoadMoreBar(mHasLoadMore);
        mLoadMoreOnTop = loadMoreOnTop;
    }

    protected abstract void addFooterView();
    protected abstract void removeFooterView();
    protected abstract void showChildLoadMoreBar(boolean show);

    public void showLoadMoreBar(boolean isShow){
        // The footer is added before the bar is shown, and the bar is hidden before the footer is
        // removed.
        if(isShow) {
            addFooterView();
            showChildLoadMoreBar(true);
        }else{
            showChildLoadMoreBar(false);
            removeFooterView();
        }
    }

    public void setOnLoadMoreListener(SwipeRefreshBase.OnLoadMoreListener listener) {
        this.mListener = listener;
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        this.mChildOnScrollListener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        mLastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        // Position of the first visible row counted from the end. With 20 items and row 0 showing
        // it is 19, which is what the top-mode check compares against count - 1.
        mFirstVisibleItem = (totalItemCount - 1) - firstVisibleItem;
        if (mChildOnScrollListener != null) {
            mChildOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A load fires once per resting position. In bottom mode with 20 items, stopping with rows
        // 12 to 19 visible gives 19 >= 19 and loads; stopping there again does nothing until the
        // position changes or is cleared.
        if (mHasLoadMore && scrollState == SCROLL_STATE_IDLE) {
            if (mLoadMoreOnTop) {
                if (mSavedFirstVisibleItem != mFirstVisibleItem
                        && mFirstVisibleItem >= (view.getCount() - 1)
                        && mListener != null) {
                    mSavedFirstVisibleItem = mFirstVisibleItem;
                    mListener.onLoadMore();
                }
            } else {
                if (mSavedLastVisibleItem != mLastVisibleItem
                        && mLastVisibleItem >= (view.getCount() - 1)
                        && mListener != null) {
                    mSavedLastVisibleItem = mLastVisibleItem;
                    mListener.onLoadMore();
                }
            }
        }
        if (mChildOnScrollListener != null) {
            mChildOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
