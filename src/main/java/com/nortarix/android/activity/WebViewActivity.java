/*
 * Hosts a pull-to-refresh WebView for a URL taken from the intent. The intent's data URI takes
 * priority, and the "url" extra is the fallback. A JavaScript bridge with a chrome client keeps
 * the title and refresh spinner in sync, and the shared handlers are registered only for URLs that
 * pass WebViewCommonHandlers.isSameUrl. By implementing WebViewPage, the activity exposes its
 * title view, action bar container, music widget, native view groups and blocking dialog to
 * WebViewCommonHandlers. Lifecycle points such as onStart, finish, reload and activity results are
 * forwarded to those helpers or WeiboShareUtil.
 */
package com.nortarix.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.PaymentLogic;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.WeiboShareUtil;
import com.nortarix.android.webviewjavascriptbridge.WebViewJavascriptBridge;
import com.nortarix.android.widget.WebViewCommonHandlers;
import com.nortarix.android.widget.channel.SameMusicActionBarButton;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshWebView;
import com.ta.utdid2.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebViewActivity extends BaseActivity implements View.OnClickListener ,WebViewCommonHandlers.WebViewPage{


    /**
     * Packs the URL and title under KEY_URL and KEY_TITLE, which onCreate reads back when the
     * intent has no data URI.
     */
    public static void start(Context context, String url, String title){
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(KEY_URL,url);
        intent.putExtra(KEY_TITLE,title);
        context.startActivity(intent);
    }

    public static final String KEY_URL = "url";
    public static final String KEY_TITLE = "title";
    // Views
    private View mTitleBg;
    private TextView mBackTv;
    private SwipeRefreshWebView mWebView;
    private LinearLayout mRightLl;
    private View divide_line,bottom_divide_line,webview_root;
    private MusicWidgetView mMusicWidgetView;
    // data
    private String mUrl;
    private String mTitle;
    private WebViewJavascriptBridge mWvJsBridge;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
        if (getIntent().getData() != null) {
            mUrl = getIntent().getData().toString();
        }

        Bundle bundle = getIntent().getExtras();
        // An empty data URI falls back to the "url" extra; with no extras at all mUrl stays null,
        // and the emptiness check below then calls finish.
        if (StringUtils.isEmpty(mUrl))
            mUrl = bundle == null ? null : bundle.getString(KEY_URL, "");

        if (TextUtils.isEmpty(mUrl))
            finish();

        mTitle = bundle == null ? null : bundle.getString(KEY_TITLE, "");


        //初始化UI
        mTitleBg = findViewById(R.id.webview_header);
        divide_line = findViewById(R.id.divide_line);
        webview_root = findViewById(R.id.webview_root);
        mMusicWidgetView = (MusicWidgetView)findViewById(R.id.music_mini_layout);
        mWebView = (SwipeRefreshWebView) findViewById(R.id.swipe_wv);
        // construct swipe effect
        WebViewCommonHandlers.setupWebViewPullToRefresh(mWebView, mUrl);
        // init js bridge
        mWvJsBridge = new WebViewJavascriptBridge(this, mWebView.getRefreshableView(), new WebViewCommonHandlers.SameWebViewChromeClient() {
            // The page title fills mTitle only when no title came from the extras, but it always
            // replaces the visible header text.
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if(StringUtils.isEmpty(mTitle)){
                    mTitle = title;
                }
                mBackTv.setText(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // A progress of 100 or more means the page finished loading, so the
                // pull-to-refresh spinner is stopped.
                if(newProgress>=100){
                    mWebView.setRefreshing(false);
                }
            }
        });
        // register bridge
        if (WebViewCommonHandlers.isSameUrl(mUrl))
            WebViewCommonHandlers.registerCommonHandles(this, mWvJsBridge);
        // bind events
        mBackTv = (TextView) findViewById(R.id.action_bar_left_tv);
        mBackTv.setOnClickListener(this);
        mRightLl = (LinearLayout) findViewById(R.id.action_bar_right_ll);
        // load title and url
        loadUrlAndTitle();
    }

    /**
     * Header text is chosen in this order: the extras title if present, otherwise blank for URLs
     * HttpAPI.isOfficalHTTPUrl accepts, otherwise the raw URL itself.
     */
    void loadUrlAndTitle() {
        mWebView.config(mWvJsBridge, mUrl);
        if (TextUtils.isEmpty(mTitle)) {
            if (HttpAPI.isOfficalHTTPUrl(mUrl)) {
                mBackTv.setText("");
            } else {
                mBackTv.setText(mUrl);
            }
        } else {
            mBackTv.setText(mTitle);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        PaymentLogic.onAppResume(this);
    }

    @Override
    public void finish() {
        // The shared handlers run before the activity finishes, both for back taps and for finish
        // calls made from onCreate.
        WebViewCommonHandlers.beforeFinishWebView(this);
        // 退出
        super.finish();
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()){
            case R.id.action_bar_left_tv:
            case R.id.action_bar_back_iv:
                finish();
                break;
            default:
                break;
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any blocking dialog still showing is dismissed so it does not outlive the activity.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (mWebView != null) {
            // The view is hidden first, and then the inner WebView is destroyed, with any
            // exception from destroy ignored.
            mWebView.setVisibility(View.GONE);
            try {
                mWebView.getRefreshableView().destroy();
            }catch (Exception e){
                // ignored
            }
        }
    }

    @Override
    public void reloadWebView() {
        WebViewCommonHandlers.reloadWebView(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WeiboShareUtil.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public LinearLayout getWebViewActionBarContainer() {
        return mRightLl;
    }

    @Override
    public TextView getTitleTextView() {
        return mBackTv;
    }

    @Override
    public MusicWidgetView getMediaWidgetView() {
        return mMusicWidgetView;
    }

    /**
     * Created lazily and reused, so every caller of getWebViewResultIntent adds extras to the same
     * Intent instance.
     */
    Intent mResultIntent;
    @Override
    public Intent getWebViewResultIntent() {
        if (mResultIntent == null)
            mResultIntent = new Intent();
        return mResultIntent;
    }

    @Override
    protected void onStart() {
        super.onStart();
        WebViewCommonHandlers.onStart(this);
    }


    @Override
    public String getWebViewRefrencePath() {
        return null;
    }

    @Override
    public WebView getWebView(){
        return mWebView != null ?mWebView.getRefreshableView(): null;
    }

    /**
     * Part 0 gives the title background and its divider, part 1 gives the title text followed by
     * the action bar children from last to first, and part 2 gives the page root. Any other value
     * returns null. Parts 0 and 2 come from Arrays.asList and are fixed-size.
     */
    @Override
    public List<View> getNativeViews(int part) {
        List<View> result = null;

        if (part == 0) { //  标题背景区域需要的
            result = Arrays.asList(mTitleBg, divide_line);
        } else if (part == 1) { //  获取所有需要动态刷新的控件
            result = new ArrayList<>(Arrays.asList(mBackTv));
            for (int i = getWebViewActionBarContainer().getChildCount() - 1; i >= 0; i--){
                View child = getWebViewActionBarContainer().getChildAt(i);
                result.add(child);
            }
        } else if (part == 2) {
            result = Arrays.asList( webview_root );
        }
        return result;
    }


    // 加载对话框
    private Dialog loadingDialog;

    @Override
    public void showBlocking() {
        if ( loadingDialog == null ) {
            if ( getActivity() != null )
                loadingDialog = HttpAPI.createLoadingDialog(getActivity());
        }
    }
    @Override
    public void hideBlocking(String url_key, String msg) {
        if ( loadingDialog != null ){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if ( com.nortarix.android.utils.StringUtils.isNotEmpty(msg) ){
            if ( getActivity() != null ) {
                ToastUtil.showToast(getActivity(), msg, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public SameMusicActionBarButton getNaviMusicPlayItemView() {
        // Returns the shuffle button only when the action bar container holds a view with that id;
        // otherwise returns null.
        LinearLayout ll = getWebViewActionBarContainer();
        if (ll != null && ll.findViewById(R.id.shuffle_play_iv) != null) {
            return (SameMusicActionBarButton) ll.findViewById(R.id.shuffle_play_iv);
        }
        return null;
    }
}
