/*
 * Keeps one lazily built loading bar on the ListView, attached either as a footer or as a header
 * depending on mLoadMoreOnTop. mBarPlace records where it is, so the bar is never attached twice
 * and the matching remove call is used. The overrides of addFooterView, removeFooterView and
 * showChildLoadMoreBar are the only code here that touches the bar.
 */
package com.nortarix.android.widget.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新、滚到底（或顶）加载更多的ListView；加载更多时在尾部（或头部）显示“正在加载”
 */
public class SwipeRefreshListView extends SwipeRefreshAdapterViewBase<ListView> {

    private static final int BAR_NONE = 0;
    private static final int BAR_FOOTER = 1;
    private static final int BAR_HEADER = 2;

    private View mLoadMoreBar;
    /**
     * Holds one of the BAR_ constants and is updated on every add and remove, so it matches where
     * mLoadMoreBar is attached.
     */
    private int mBarPlace = BAR_NONE;

    public SwipeRefreshListView(Context context) {
        super(context);
    }

    public SwipeRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context);
    }

    /**
     * 同时设置能否下拉刷新、有没有加载更多
     */
    public void setSwipeRefreshEnabled(boolean refreshEnabled, boolean hasLoadMore) {
        setSwipeRefreshEnabled(refreshEnabled);
        setHasLoadMore(hasLoadMore);
    }

    private View getLoadMoreBar() {
        if (mLoadMoreBar == null) {
            // Built once and reused, so moving between header and footer moves the same view.
            float density = getResources().getDisplayMetrics().density;
            LinearLayout bar = new LinearLayout(getContext());
            bar.setGravity(Gravity.CENTER);
            // List header and footer views need AbsListView.LayoutParams; 48 dp is 144 px at
            // density 3.
            bar.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (48 * density)));
            ProgressBar progress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            bar.addView(progress);
            TextView text = new TextView(getContext());
            text.setText("正在加载...");
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setPadding((int) (8 * density), 0, 0, 0);
            bar.addView(text);
            mLoadMoreBar = bar;
        }
        return mLoadMoreBar;
    }

    /**
     * The bar goes to the end that loads more; a bar left at the other end is moved.
     */
    @Override
    protected void addFooterView() {
        // For example, a bar at the footer when mLoadMoreOnTop turns true is removed from the
        // footer and added as a header; a second call for the same place returns at once.
        int place = mLoadMoreOnTop ? BAR_HEADER : BAR_FOOTER;
        if (mBarPlace == place) {
            return;
        }
        removeFooterView();
        if (place == BAR_HEADER) {
            // The false argument makes the bar unselectable, so it does not act as a list item.
            getRefreshableView().addHeaderView(getLoadMoreBar(), null, false);
        } else {
            getRefreshableView().addFooterView(getLoadMoreBar(), null, false);
        }
        mBarPlace = place;
    }

    @Override
    protected void removeFooterView() {
        if (mBarPlace == BAR_HEADER) {
            getRefreshableView().removeHeaderView(mLoadMoreBar);
        } else if (mBarPlace == BAR_FOOTER) {
            getRefreshableView().removeFooterView(mLoadMoreBar);
        }
        mBarPlace = BAR_NONE;
    }

    @Override
    protected void showChildLoadMoreBar(boolean show) {
        // Visibility can be set while the bar is detached, building it if needed, and the next
        // addFooterView attaches it in that state.
        getLoadMoreBar().setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
