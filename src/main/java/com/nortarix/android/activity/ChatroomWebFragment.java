/*
 * Hosts a chat room web page, given by the "url" argument, in a pull-to-refresh WebView wired to a
 * JavaScript bridge. It also serves that page to WebViewCommonHandlers through the WebViewPage
 * callbacks. handleActionBar captures the custom action bar view and its button container, and the
 * title, button and native-view callbacks read from them. onLoadView builds the WebView and calls
 * initWebView, which sets up refresh and the bridge only when a URL is present. Teardown is split
 * in two: onDestroyView lets the common handlers finish with the page, and onDestroy then destroys
 * the WebView.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.webviewjavascriptbridge.WebViewJavascriptBridge;
import com.nortarix.android.widget.WebViewCommonHandlers;
import com.nortarix.android.widget.channel.SameMusicActionBarButton;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @Description 聊天室的webview信息
 */

public class ChatroomWebFragment extends BaseFragment implements WebViewCommonHandlers.WebViewPage {

    private static final String TAG = ChatroomWebFragment.class.getSimpleName();

    private SwipeRefreshWebView mWebView;
    /**
     * Custom action bar view, set only by handleActionBar. The title lookups and getNativeViews
     * read it, so it must be non-null before getTitleTextView is called.
     */
    private View mAbContentView;
    private String mUrl;
    private LinearLayout mActionButtonContainer;
    private WebViewJavascriptBridge mWvJsBridge;

    @Override
    public void handleActionBar(Context context, ActionBar actionBar) {
        super.handleActionBar(context, actionBar);

        if (actionBar != null) {
            mAbContentView = actionBar.getCustomView();
            mActionButtonContainer = (LinearLayout) mAbContentView
                    .findViewById(R.id.action_bar_webview_action_button_container);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws if the fragment was created without an arguments bundle; a missing "url" key just
        // leaves mUrl null, and initWebView then skips setup.
        mUrl = getArguments().getString("url");
    }

    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_channel_info_web, null);
        // A WebView kept from an earlier view creation is destroyed first, so only the one in the
        // new layout stays referenced.
        if (mWebView != null && mWebView.getRefreshableView() != null) {
            mWebView.getRefreshableView().destroy();
            mWebView = null;
        }
        mWebView = (SwipeRefreshWebView) contentView.findViewById(R.id.swipe_wv);
        mWebView.setBackgroundColor(getResources().getColor(R.color.chat_room_default_bg));
        initWebView();
        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WebViewCommonHandlers.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        WebViewCommonHandlers.onStart(this);
    }


    @Override
    public void onDestroyView() {
        if (mWebView != null && mWebView.getRefreshableView() != null) {
            // The common handlers get their chance to finish while the WebView still exists,
            // before the super call tears down the view.
            WebViewCommonHandlers.beforeFinishWebView(this);
        }

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWebView != null && mWebView.getRefreshableView() != null) {
            // Exceptions from destroy are ignored so the reference is still cleared.
            try {
                mWebView.getRefreshableView().destroy();
            } catch (Exception e) {
            }
            mWebView = null;
        }
    }

    private void initWebView() {
        // With no URL the WebView stays unconfigured and no bridge is created, so mWvJsBridge
        // remains null.
        if (!TextUtils.isEmpty(mUrl)) {
            LogUtils.i(TAG, "initWebView");
            WebViewCommonHandlers.setupWebViewPullToRefresh(mWebView, mUrl);
            mWvJsBridge = new WebViewJavascriptBridge(this, mWebView.getRefreshableView(), new WebViewCommonHandlers.SameWebViewChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    // The page title goes into the action bar title view, and is dropped if the
                    // action bar was never captured or has no such view.
                    if (mAbContentView != null) {
                        TextView titleTextView = (TextView) mAbContentView
                                .findViewById(R.id.new_home_ab_chatroom);

                        if (titleTextView != null) {
                            titleTextView.setText(title);
                        }
                    }
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    if (newProgress >= 100) {
                        // Once loading reaches 100 the refresh spinner is stopped. The null check
                        // covers a callback arriving after onDestroy has cleared mWebView.
                        if (mWebView != null) {
                            mWebView.setRefreshing(false);
                        }
                    }
                }
            });

            // The shared bridge handlers are registered only for URLs that isSameUrl accepts; any
            // other page gets the bridge without them.
            if (WebViewCommonHandlers.isSameUrl(mUrl)) {
                WebViewCommonHandlers.registerCommonHandles(this, mWvJsBridge);
            }
            // Configuration comes last, after the bridge and its handlers exist.
            mWebView.config(mWvJsBridge, mUrl);
        }
    }


    @Override
    public void showBlocking() {
    }

    @Override
    public void hideBlocking(String type, String message) {
    }

    @Override
    public LinearLayout getWebViewActionBarContainer() {
        return mActionButtonContainer;
    }

    @Override
    public TextView getTitleTextView() {
        return (TextView) mAbContentView
                .findViewById(R.id.new_home_ab_chatroom);
    }

    @Override
    public MusicWidgetView getMediaWidgetView() {
        // These pages have no music widget, result intent, music button or reference path, so
        // these callbacks return null.
        return null;
    }

    @Override
    public Intent getWebViewResultIntent() {
        return null;
    }

    @Override
    public SameMusicActionBarButton getNaviMusicPlayItemView() {
        return null;
    }

    @Override
    public String getWebViewRefrencePath() {
        return null;
    }

    @Override
    public void reloadWebView() {
        WebViewCommonHandlers.reloadWebView(this);
    }

    @Override
    public WebView getWebView() {
        // Valid only between onLoadView and onDestroy, while mWebView is set.
        return mWebView.getRefreshableView();
    }

    /**
     * Part 0 gives the whole action bar view; part 1 gives the title followed by the action
     * buttons in reverse order. Other parts, or no captured action bar, return null. For example,
     * buttons A, B, C in the container yield [title, C, B, A].
     */
    @Override
    public List<View> getNativeViews(int part) {
        List<View> views = null;
        if (mAbContentView != null) {
            if (part == 0) {
                views = Arrays.asList(mAbContentView);
            } else if (part == 1) {
                // 标题 TextView，之后是标题栏按钮（倒序）
                TextView titleTextView = (TextView) mAbContentView
                        .findViewById(R.id.new_home_ab_chatroom);
                // Wrapped in an ArrayList because the list from Arrays.asList is fixed-size and
                // the loop below adds to it.
                views = new ArrayList<View>(Arrays.asList(titleTextView));

                for (int childIndex = getWebViewActionBarContainer()
                        .getChildCount() - 1; childIndex >= 0; childIndex--) {
                    views.add(getWebViewActionBarContainer().getChildAt(childIndex));
                }
            }
        }

        return views;
    }
}
