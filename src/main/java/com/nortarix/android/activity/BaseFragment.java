/*
 * Base fragment that supplies an HTTP helper and loads data lazily. onLoadData runs only when the
 * fragment both has a view and is visible to the user. The HTTP helper is created without a
 * context, gets the activity in onAttach, and has its requests cancelled in onDestroy.
 * onCreateView only forwards to onLoadView, which subclasses override to build their layout.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortarix.android.http.HttpAPI;

/**
 * 所有 Fragment 的基类：HTTP 快捷方式、懒加载、播放列表的引用路径
 */
public class BaseFragment extends Fragment implements Abstract.Page {

    /**
     * 子类的成员变量在构造时就会用到，所以在这里直接创建
     */
    protected HttpAPI.HttpAPIShortcuts mHttp = new HttpAPI.HttpAPIShortcuts();

    /**
     * 当前页面播放列表的引用路径
     */
    protected String mRefrencePath;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The helper was built in a field initializer before any activity existed, so its context
        // is set here.
        mHttp.setContext(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null unless a subclass overrides onLoadView, leaving the fragment without a UI.
        return onLoadView(inflater, container, savedInstanceState);
    }

    /**
     * 创建页面的 View
     */
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This covers fragments that were already visible when their view was created. Fragments
        // that become visible later load through setUserVisibleHint instead.
        if (getUserVisibleHint()) {
            onLoadData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The old hint is read before super changes it, so loading happens only on a false-to-true
        // change. In a ViewPager, a hint set before the view exists finds getView() null and
        // skips, and onActivityCreated then loads. Hiding and showing the page again calls
        // onLoadData again.
        boolean wasVisible = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !wasVisible && getView() != null) {
            onLoadData();
        }
    }

    /**
     * 页面有了 View 并且对用户可见时加载数据
     */
    protected void onLoadData() {
    }

    /**
     * 宿主页面把自己的 actionbar 交给当前的 Fragment 处理
     */
    public void handleActionBar(Context context, ActionBar actionBar) {
    }

    public String getMediaPlayerRefrencePath() {
        return mRefrencePath;
    }

    public void setMediaPlayerRefrencePath(String path) {
        mRefrencePath = path;
    }

    @Override
    public HttpAPI.HttpAPIShortcuts getHttpAPIShortcuts() {
        return mHttp;
    }

    @Override
    public void onDestroy() {
        // Cancelled before super so no response callback runs on a fragment that is being
        // destroyed.
        mHttp.cancelAll();
        super.onDestroy();
    }
}
