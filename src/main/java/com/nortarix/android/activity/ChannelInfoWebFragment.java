/*
 * Shows a channel's web tab in a pull-to-refresh WebView and serves it to WebViewCommonHandlers
 * through the WebViewPage callbacks. onCreate works out the page URL from the fragment arguments.
 * onLoadView inflates the layout and calls initWebView, which wires up the JavaScript bridge, the
 * chrome client and pull-to-refresh. The lifecycle hooks pass activity results, start and teardown
 * on to the common handlers. Action-bar views captured in handleActionBar are shared by title
 * updates and getNativeViews, and EventBus playback events can hide the mini music widget.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelDetailTabContentDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.PlaybackService;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.webviewjavascriptbridge.WebViewJavascriptBridge;
import com.nortarix.android.widget.WebViewCommonHandlers;
import com.nortarix.android.widget.channel.SameMusicActionBarButton;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshWebView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChannelInfoWebFragment extends ChannelInfoContentAbstractFragment
        implements WebViewCommonHandlers.WebViewPage {

    private static final String TAG = ChannelInfoWebFragment.class.getSimpleName();

    /**
     * Pull-to-refresh wrapper whose refreshable view is the WebView itself; that WebView is
     * destroyed when onLoadView rebuilds the view and again in onDestroy.
     */
    private SwipeRefreshWebView mChannelWv;
    private MusicWidgetView mMusicWidgetView;
    private SameMusicActionBarButton mMusicItemView;
    /**
     * Set only between showBlocking and hideBlocking or onDestroy; while it is set, showBlocking
     * does not create a second dialog.
     */
    private Dialog loadingDialog;


    /**
     * Custom action-bar view captured in handleActionBar; title updates and getNativeViews do
     * nothing while it is null.
     */
    private View mAbContentView;
    private LinearLayout mActionButtonContainer;

    /**
     * Worked out once in onCreate; when it is null or empty, initWebView leaves the WebView
     * unconfigured.
     */
    private String mUrl;


    private WebViewJavascriptBridge mWvJsBridge;


    /**
     * Created lazily by getWebViewResultIntent, so every caller gets the same instance and results
     * build up on it.
     */
    private Intent mResultIntent;

    @Override
    public void handleActionBar(Context context, ActionBar actionBar) {
        super.handleActionBar(context, actionBar);
        // Needs the action bar to already carry the custom view that holds the web action-button
        // container.
        mAbContentView = actionBar.getCustomView();
        mActionButtonContainer = (LinearLayout) mAbContentView.findViewById(
                R.id.action_bar_webview_action_button_container);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChannelDetailDto channelDetail = (ChannelDetailDto) getArguments()
                .getSerializable("channel_detail");
        ChannelDetailTabContentDto tabContent = (ChannelDetailTabContentDto) getArguments()
                .getSerializable("channel_detail_tab_content");

        // A "web" tab with a non-empty URL wins, and its placeholders are filled in when channel
        // details are present; otherwise the channel link is used; if neither exists, mUrl stays
        // null. Example: "/c/{channel_id}?u={current_uid}" with channel id 42 and user id 7
        // becomes "/c/42?u=7".
        if (tabContent != null && "web".equals(tabContent.getStyle())
                && !TextUtils.isEmpty(tabContent.getUrl())) {
            if (channelDetail != null) {
                mUrl = tabContent.getUrl()
                        .replace("{channel_id}", String.valueOf(channelDetail.getId()))
                        .replace("{current_uid}", "" + LocalUserInfoUtils.getSharedInstance().getUserId());
            } else {
                mUrl = tabContent.getUrl();
            }
        } else if (channelDetail != null) {
            mUrl = channelDetail.getLink();
        }
        // Paired with the unregister in onDestroy; it lets the onEventMainThread handlers receive
        // playback events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_channel_info_web, null);

        // If the view is rebuilt while the fragment lives on, the old WebView is destroyed before
        // the new one replaces the reference, so it is not left holding resources.
        if (mChannelWv != null && mChannelWv.getRefreshableView() != null) {
            mChannelWv.getRefreshableView().destroy();
            mChannelWv = null;
        }

        mChannelWv = (SwipeRefreshWebView) contentView.findViewById(R.id.swipe_wv);
        mMusicWidgetView = (MusicWidgetView) contentView.findViewById(R.id.music_mini_layout);
        mMusicItemView = (SameMusicActionBarButton) contentView.findViewById(R.id.shuffle_play_iv);

        // Must run after mChannelWv is looked up, because initWebView configures that view.
        initWebView();
        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results of activities started from the web page on to the common handlers.
        WebViewCommonHandlers.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        WebViewCommonHandlers.onStart(this);
    }


    @Override
    public void onDestroyView() {
        // When the WebView exists, the common handlers run their pre-finish step before the view
        // hierarchy is torn down.
        if (mChannelWv != null && mChannelWv.getRefreshableView() != null) {
            WebViewCommonHandlers.beforeFinishWebView(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // destroy WebView;
        if (mChannelWv != null && mChannelWv.getRefreshableView() != null) {
            // Exceptions from destroy are swallowed so teardown carries on and the reference is
            // still cleared.
            try {
                mChannelWv.getRefreshableView().destroy();
            } catch (Exception e) {
                // not impact.
            }
            mChannelWv = null;
        }
    }

    private void initWebView() {
        // Without a URL, no bridge or pull-to-refresh is set up and mWvJsBridge stays null.
        if (!TextUtils.isEmpty(mUrl)) {

            WebViewCommonHandlers.setupWebViewPullToRefresh(mChannelWv, mUrl);

            mWvJsBridge = new WebViewJavascriptBridge(this,
                    mChannelWv.getRefreshableView(), new WebViewCommonHandlers.SameWebViewChromeClient() {

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    if (mAbContentView != null) {
                        TextView channelTitle = ((TextView) mAbContentView.findViewById(R.id.title_textview));
                        if (channelTitle.getText() == null || channelTitle.getText().length() == 0) {
                            // Show the page title only when no title is set yet.
                            channelTitle.setText(title);
                        }
                    }
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Stops the refresh spinner once loading reaches 100; the null check covers
                    // callbacks that arrive after onDestroy has cleared mChannelWv.
                    if (newProgress >= 100) {
                        if(mChannelWv!=null) {
                            mChannelWv.setRefreshing(false);
                        }
                    }
                }
            });

            // The shared JavaScript handlers are registered only for URLs that pass isSameUrl.
            if (WebViewCommonHandlers.isSameUrl(mUrl)) {
                WebViewCommonHandlers.registerCommonHandles(this, mWvJsBridge);
            }


            // Runs last, after the bridge and any handlers are registered, so the page loads with
            // them in place.
            mChannelWv.config(mWvJsBridge, mUrl);
        }
    }


    @Override
    public Intent getWebViewResultIntent() {
        if (mResultIntent == null) {
            mResultIntent = new Intent();
        }
        return mResultIntent;
    }

    @Override
    public LinearLayout getWebViewActionBarContainer() {
        return mActionButtonContainer;
    }

    /**
     * Prefers the button from this fragment's layout, then one inside the action bar container;
     * null if neither exists.
     */
    @Override
    public SameMusicActionBarButton getNaviMusicPlayItemView() {
        SameMusicActionBarButton musicItemView;
        if (this.mMusicItemView != null) {
            musicItemView = this.mMusicItemView;
        } else {
            LinearLayout ll = getWebViewActionBarContainer();
            musicItemView = (ll != null && ll.findViewById(R.id.shuffle_play_iv) != null) ? (SameMusicActionBarButton)
                    ll.findViewById(R.id.shuffle_play_iv) : null;
        }
        return musicItemView;
    }

    @Override
    public String getWebViewRefrencePath() {
        // The web view's reference path is the media-player reference path of this fragment.
        LogUtils.d(TAG, "getWebViewRefrencePath: " + getMediaPlayerRefrencePath());
        return getMediaPlayerRefrencePath();
    }

    @Override
    public void reloadWebView() {
        WebViewCommonHandlers.reloadWebView(this);
    }

    @Override
    public WebView getWebView() {
        return mChannelWv.getRefreshableView();
    }


    @Override
    public List<View> getNativeViews(int part) {
        // Part 0 gives the action-bar view and its divider in a fixed-size list. Part 1 gives the
        // title, then the more-action icon if present, then the action buttons. Any other part, or
        // a missing action-bar view, gives null.
        List<View> result = null;

        if (mAbContentView != null) {
            if (part == 0) {
                View divideLine = mAbContentView.findViewById(R.id.channel_info_ab_divide_line);
                result = Arrays.asList(mAbContentView, divideLine);
            } else if (part == 1) {
                TextView channelTitle = (TextView) mAbContentView.findViewById(R.id.title_textview);
                result = new ArrayList<>(Arrays.asList(channelTitle));

                ImageView moreActionIv = (ImageView) mAbContentView.findViewById(R.id.more_action_default_iv);
                if (moreActionIv != null) {
                    result.add(moreActionIv);
                }

                // Adds the container's children in reverse order; with three children, the list
                // ends with child 2, then 1, then 0.
                int len = getWebViewActionBarContainer().getChildCount();
                for (int i = len - 1; i >= 0; i--) {
                    result.add(getWebViewActionBarContainer().getChildAt(i));
                }
            }
        }
        return result;
    }

    @Override
    public TextView getTitleTextView() {
        return (TextView) mAbContentView.findViewById(R.id.title_textview);
    }

    /**
     * Both playback events lead to the same widget refresh.
     */
    public void onEventMainThread(PlaybackService.PlayingTrackChangedEvent event) {
        refreshMusicWidgetView();
    }

    public void onEventMainThread(PlaybackService.PlayingChannelChangedEvent event) {
        refreshMusicWidgetView();
    }

    private void refreshMusicWidgetView() {
        // Only hides the widget when nothing is playing; nothing here makes it visible again.
        if (mMusicWidgetView != null && MediaPlaybackCenter.getInstance().nowPlayingReferencePath() == null) {
            mMusicWidgetView.setVisibility(View.GONE);
        }
    }

    @Override
    public MusicWidgetView getMediaWidgetView() {
        return mMusicWidgetView;
    }

    @Override
    public void showBlocking() {
        // Needs an attached activity; the dialog comes from the HttpAPI helper.
        if (loadingDialog == null && getActivity() != null) {
            loadingDialog = HttpAPI.createLoadingDialog(getActivity());
        }
    }

    @Override
    public void hideBlocking(String type, String message) {
        // The dialog is dismissed first, and then a long toast shows any non-empty message.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (StringUtils.isNotEmpty(message) && getActivity() != null) {
            ToastUtil.showToast(getActivity(), message, Toast.LENGTH_LONG);
        }
    }

}
