/*
 * Wraps a single child view made by the subclass in a SwipeRefreshLayout and adapts this class's
 * own refresh listener type to the platform one. The same stored listener serves a user pull,
 * through the wrapping callback, and doRefreshing, which calls it directly.
 */
package com.nortarix.android.widget.swiperefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 下拉刷新的容器：里面放一个子类创建的可刷新view（ListView、WebView…），
 * 在它滚到顶时下拉会转圈并回调OnRefreshListener
 */
public abstract class SwipeRefreshBase<T extends View> extends SwipeRefreshLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private T mRefreshableView;

    private OnRefreshListener mRefreshListener;

    public SwipeRefreshBase(Context context) {
        this(context, null);
    }

    public SwipeRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Subclass constructors read the view right after this, so it is made here.
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 创建里面的可刷新view；在构造函数里调用，子类的成员变量这时还没有初始化
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(final OnRefreshListener listener) {
        mRefreshListener = listener;
        // Inside this class the simple name OnRefreshListener means the nested interface, so the
        // platform type is named in full and wrapped; passing null clears both the stored and the
        // platform listener.
        super.setOnRefreshListener(listener == null ? null : new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                listener.onRefresh();
            }
        });
    }

    /**
     * 是否可以下拉刷新；关掉后setRefreshing仍然可以显示转圈
     */
    public void setSwipeRefreshEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    /**
     * delayMillis之后显示转圈并回调onRefresh，和用户下拉一样
     */
    public void doRefreshing(long delayMillis) {
        // setRefreshing(true) only shows the spinner without firing the platform callback, so the
        // stored listener is called by hand; it is read when the task runs, so a listener set
        // during the delay is the one used.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(true);
                if (mRefreshListener != null) {
                    mRefreshListener.onRefresh();
                }
            }
        }, delayMillis);
    }
}
