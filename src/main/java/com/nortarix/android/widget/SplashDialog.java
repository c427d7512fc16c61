/*
 * Shows a non-cancelable splash dialog over the homepage activity, asks the activity to start
 * loading shortly after creation, then polls every 100 ms until the activity reports it is loaded
 * and any auto-dismiss time has passed, and hands control to it. It can also host a web view set
 * up for a local action, placed beneath the welcome layout and revealed by hiding that layout. An
 * optional close button tells the page through a DOM event and finishes the page shortly after. As
 * a web view page it answers the shared handler interface, mostly with nulls for UI parts it
 * lacks.
 */
package com.nortarix.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.bean.LocalActionDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LocalActionsHelper;
import com.nortarix.android.webviewjavascriptbridge.WebViewJavascriptBridge;
import com.nortarix.android.widget.channel.SameMusicActionBarButton;
import com.nortarix.android.widget.chart.Utils;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshWebView;

import java.util.List;

public class SplashDialog extends Dialog implements WebViewCommonHandlers.WebViewPage {

    public static final int SPLASH_MIN_TIME = 1500;
    public static final int SPLASH_BEGIN_LOAD_TIME = 100;

    /**
     * Set only by the themed constructor and set to null once the homepage takes over, so delayed
     * tasks and delegating getters see null afterwards.
     */
    NewHomepageActivity activity;
    FrameLayout mRoot;
    private View mSameRl;
    Intent mResultIntent;
    SwipeRefreshWebView webView;
    WebViewJavascriptBridge bridge;
    String mWebViewUrl;
    LocalActionDto localAction;
    /**
     * Set when the close button is released; it makes repeated taps run the close steps once and
     * keeps the closing count from being reset at hand-over.
     */
    boolean closing = false;

    /**
     * Wall-clock milliseconds before which the dialog will not hand over; 0 means hand over as
     * soon as loading is done.
     */
    long dismissAt = 0;

    /**
     * Sentinel for setAutoDismissAtTime meaning hand over now instead of storing a time.
     */
    public final static long DISMISS_NOW = -23233L;

    public String webviewLoadStatus;

    public SplashDialog(Context context) {
        super(context);
    }

    public NewHomepageActivity getHomePageActivity() {
        return activity;
    }

    public SplashDialog(NewHomepageActivity context, int theme) {
        super(context, theme);
        this.activity = context;
        setCancelable(false);
    }

    /**
     * Needs onCreate to have run, since mRoot and mSameRl are looked up there.
     */
    public void configAsLocalActionWebView(SwipeRefreshWebView web, WebViewJavascriptBridge bridge, String url, LocalActionDto localAction) {
        this.webView = web;
        this.bridge = bridge;
        mWebViewUrl = url;
        this.localAction = localAction;
        ImageButton ib = null;
        // The close button is built only when not_cancelable is 0; it is 40 dp square, 10 dp in
        // from the top-right corner.
        if (this.localAction.not_cancelable == 0) {
            ib = new ImageButton(web.getContext());
            ib.setBackgroundResource(R.drawable.splash_close);
            FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams((int)Utils.convertDpToPixel(40), (int)Utils.convertDpToPixel(40));
            fllp.gravity = Gravity.RIGHT | Gravity.TOP;
            fllp.topMargin = (int) Utils.convertDpToPixel(10);
            fllp.rightMargin = (int)Utils.convertDpToPixel(10);
            ib.setLayoutParams(fllp);
            ib.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    NBSEventTrace.onTouchEvent(view, motionEvent);
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            ImageButton ib = (ImageButton)view;
                            // Darkens the button while pressed; release or cancel removes the
                            // tint.
                            ib.getBackground().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);

                            view.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!closing) {
                                closing = true;
                                LocalActionsHelper.addClosingCount(localAction);

                                WebView wv = web.getRefreshableView();
                                if (wv != null) {
                                    // Lets the page react by dispatching a custom
                                    // 'same-splash-close-button-clicked' DOM event with detail 0.
                                    wv.loadUrl("javascript:var _sevt=document.createEvent('Events');_sevt.initEvent('same-splash-close-button-clicked');_sevt.detail=0;document.dispatchEvent(_sevt);");
                                }
                                final Handler handler = new Handler();
                                // Finishes the page 300 ms later; if hand-over already happened,
                                // activity is null and nothing is done.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity != null) {
                                            WebViewCommonHandlers.finishWebViewPage(SplashDialog.this);
                                        };
                                    }
                                }, 300L);
                            }
                        // Reached by ACTION_UP falling through as well as by cancel, so the press
                        // tint is cleared either way.
                        case MotionEvent.ACTION_CANCEL:
                            ib = (ImageButton)view;
                            ib.getBackground().clearColorFilter();
                            view.invalidate();
                            break;
                    }
                    return true;
                }
            });
        }

        // Finds the welcome layout's index from the last child down, or keeps 0 if absent.
        // Inserting at that index puts the web view just beneath the welcome layout in drawing
        // order, and the button directly above the web view but still beneath it: welcome at 1
        // gives web view 1, button 2, welcome 3.
        int indexSameRl = 0;
        for (int i = mRoot.getChildCount() - 1 ; i >= 0 ;i --) {
            if (mRoot.getChildAt(i) == mSameRl) {
                indexSameRl = i;
                break;
            }
        }
        mRoot.addView(webView, indexSameRl);
        if (ib != null) mRoot.addView(ib, indexSameRl + 1);

    }

    /**
     * Hides the welcome layout 350 ms later, uncovering the web view beneath it.
     */
    public void presentWebView() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSameRl.setVisibility(View.GONE);
            }
        }, 350L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRoot = (FrameLayout)this.findViewById(R.id.root);
        mSameRl = this.findViewById(R.id.welcome_rl);

        // notify the activity to begin loading
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.doBeginLoad();
            }
        }, SPLASH_BEGIN_LOAD_TIME);

        // Without the root and welcome views there is nothing to set up, so only the wait for
        // loading starts.
        if (mRoot == null || mSameRl == null) {
            gotToHomepageWhenLoadingDone();
            return;
        }

        // continues normal flow
        LocalActionsHelper.onSplash(this, new LocalActionsHelper.SplashHandlerCallback() {
            // Both splash kinds the helper may choose start the same polling for loading to
            // finish.
            @Override public void setupRegularSplash() {
                gotToHomepageWhenLoadingDone();
            }

            @Override public void setupWebView() {
                gotToHomepageWhenLoadingDone();
            }
        });
    }

    public long getAutoDismissAtTime() {
        return dismissAt;
    }
    /**
     * DISMISS_NOW clears the wait and tries to hand over at once; any other value becomes the
     * earliest hand-over time.
     */
    public void setAutoDismissAtTime(long time) {
        if (time == DISMISS_NOW) {
            dismissAt = 0;
            doGotoHomepage();
        }
        else {
            dismissAt = time;
        }
    }

    /**
     * Hands over only when the activity is loaded and now is past dismissAt, otherwise re-posts
     * itself in 100 ms; with loading done and dismissAt 3 s ahead it polls about 30 more times.
     * Nulling activity makes later calls return at once.
     */
    void doGotoHomepage() {
        if (this.activity == null) return;
        if (this.activity.isLoaded() && System.currentTimeMillis() > dismissAt) {
            this.activity.onLoadDone();
            this.activity = null;

            // A hand-over not caused by the close button resets the local action's closing count.
            if (!closing) {
                if (localAction != null) {
                    LocalActionsHelper.resetClosingCount(localAction);
                }
            }
        } else {
            gotToHomepageWhenLoadingDone();
        }
    }

    private void gotToHomepageWhenLoadingDone() {
        // begin to go to homepage
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doGotoHomepage();
            }
        }, 100L);
    }

    @Override
    public WebView getWebView() {
        // The inner WebView of the refresh container, or null before configAsLocalActionWebView.
        return webView == null ? null : webView.getRefreshableView();
    }

    @Override
    public List<View> getNativeViews(int part) {
        // This page has no native parts, action bar, music button, reference path, title or media
        // widget, so these return null and the blocking hooks do nothing.
        return null;
    }

    @Override
    public LinearLayout getWebViewActionBarContainer() {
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
    public void showBlocking() {

    }

    @Override
    public void hideBlocking(String error, String errorCode) {

    }

    @Override
    public TextView getTitleTextView() {
        return null;
    }

    @Override
    public MusicWidgetView getMediaWidgetView() {
        return null;
    }

    @Override
    public Intent getWebViewResultIntent() {
        // Created lazily once, so all callers share and fill the same Intent.
        if (mResultIntent == null) mResultIntent = new Intent();
        return mResultIntent;
    }

    @Override
    public void reloadWebView() {
        WebViewCommonHandlers.reloadWebView(this);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public HttpAPI.HttpAPIShortcuts getHttpAPIShortcuts() {
        // Delegates to the activity, which is null after hand-over.
        return activity.getHttpAPIShortcuts();
    }

    public WebViewJavascriptBridge getBridge() {
        return bridge;
    }
}
