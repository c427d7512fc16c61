/*
 * Shows a non-cancelable chat room intro screen with today's date, a ticking clock whose colon
 * blinks, a background and bobbing enter button that depend on whether ChatServiceManager reports
 * the room open, and an optional web page wired through a JavaScript bridge. onCreate binds the
 * views, starts the button animation, applies the open or waiting state and sets up the web view.
 * While the dialog is attached to a window it is registered on the default EventBus, so an
 * entrance change event re-runs the same state update, and a Handler task refreshes the clock
 * every 500 ms. onStop tears the web view down, and the WebViewPage accessors give the shared page
 * handlers this dialog's activity, web view and result intent.
 */
package com.nortarix.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.ChatRoomEvent;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.webviewjavascriptbridge.WebViewJavascriptBridge;
import com.nortarix.android.widget.channel.SameMusicActionBarButton;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshWebView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 聊天室介绍对话框
 */
public class ChatroomIntroDialog extends Dialog implements WebViewCommonHandlers.WebViewPage {

    private static final String TAG = ChatroomIntroDialog.class.getSimpleName();

    /**
     * 当前日期
     */
    private TextView mTodayDateTv;

    /**
     * 当前时间
     */
    private TextView mTodayTimeTv;

    /**
     * 时间中间的符号
     */
    private TextView mSemiTv;

    /**
     * 进入按钮
     */
    private ImageView mEnterChatroomIv;

    /**
     * 进入文本
     */
    private ImageView mEnterChatroomTextIv;

    /**
     * 背景图片
     */
    private NetworkImageView mBackgroundImageView;

    private SwipeRefreshWebView mWebView;
    private WebViewJavascriptBridge mBridge;
    /**
     * Created lazily by getWebViewResultIntent and then reused, so every caller gets the same
     * instance.
     */
    private Intent mResultIntent;
    private String mWebViewUrl;

    private Handler mTimerHandler = new Handler();

    private Activity mActivity;

    public ChatroomIntroDialog(Activity activity, int theme, String url) {
        super(activity, theme);
        mActivity = activity;
        mWebViewUrl = url;
        // The back key does not dismiss this dialog; it has to be closed in code.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ===初始化日期视图===
        mTodayDateTv = (TextView) findViewById(R.id.chatroom_today_date_tv);
        // Full English month name, two-digit day and four-digit year, fixed to Locale.US so the
        // month name does not follow the device language; the date is set once here, while the
        // timer only refreshes the time.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd / yyyy", Locale.US);
        Date d = new Date();
        String todayDate = sdf.format(d);
        mTodayDateTv.setText(todayDate);

        mTodayTimeTv = (TextView) findViewById(R.id.chatroom_today_time_tv);
        mSemiTv = (TextView) findViewById(R.id.semi_tv);
        mBackgroundImageView = (NetworkImageView) findViewById(R.id.chatroom_intro_background_imageview);

        // ===初始化进入按钮===
        mEnterChatroomIv = (ImageView) findViewById(R.id.chatroom_enter_tiv);
        // Tapping the enter button does not open the room itself; it posts a SHOW_TIP_DIALOG event
        // on the default EventBus for whichever subscriber handles it.
        mEnterChatroomIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                EventBus.getDefault().post(new ChatRoomEvent(ChatRoomEvent.ChatRoomEventType.SHOW_TIP_DIALOG, null));
            }
        });
        mEnterChatroomTextIv = (ImageView) findViewById(R.id.chatroom_enter_text_tv);

        // Moves the button from 0 to 10 pixels down over 500 ms, repeats without end (-1 is
        // infinite) and reverses each cycle, so it bobs down and back.
        TranslateAnimation mAnimation = new TranslateAnimation(0, 0, 0, 10);
        mAnimation.setDuration(500);
        mAnimation.setFillAfter(true);
        mAnimation.setRepeatCount(-1);
        mAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        mEnterChatroomIv.setAnimation(mAnimation);

        updateViews();

        initWebView();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregister in onDetachedFromWindow, so events are only delivered while the
        // dialog is attached to a window.
        EventBus.getDefault().register(this);

        // Starts the clock loop; the time text is first filled 500 ms after attach.
        mTimerHandler.postDelayed(mUpdateTimeTask, 500);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        // Removes the pending tick so the self-rescheduling task stops.
        mTimerHandler.removeCallbacks(mUpdateTimeTask);
    }

    private void initWebView() {
        mWebView = (SwipeRefreshWebView) findViewById(R.id.swipe_wv);
        // Hidden until a load reaches 100% progress; with an empty URL it stays hidden and no
        // bridge is created, so mBridge stays null.
        mWebView.setVisibility(View.GONE);
        if (TextUtils.isEmpty(mWebViewUrl)) {
            return;
        }

        WebViewCommonHandlers.setupWebViewPullToRefresh(mWebView, mWebViewUrl);

        // The chrome client ignores page titles, leaves console messages to default handling,
        // turns alert() into a short toast and, at full progress, stops the refresh spinner and
        // reveals the web view.
        mBridge = new WebViewJavascriptBridge(this, mWebView.getRefreshableView(), new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {

            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return false;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                // Confirming at once lets the page's script continue, and returning true
                // suppresses the WebView's own alert dialog.
                result.confirm();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress >= 100) {
                    mWebView.setRefreshing(false);
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        });

        WebViewCommonHandlers.registerCommonHandles(this, mBridge);

        mWebView.config(mBridge, mWebViewUrl);
    }

    @Override
    protected void onStop() {
        LogUtils.d(TAG, "onStop");
        // The web view is torn down at most once: the field is nulled after destroy, so a later
        // onStop skips this block.
        if (mWebView != null && mWebView.getRefreshableView() != null) {
            WebViewCommonHandlers.beforeFinishWebView(this);
            mWebView.getRefreshableView().destroy();
            mWebView = null;
        }
        super.onStop();
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public HttpAPI.HttpAPIShortcuts getHttpAPIShortcuts() {
        return null;
    }

    @Override
    public String getWebViewRefrencePath() {
        return null;
    }

    @Override
    public void reloadWebView() {

    }

    @Override
    public WebView getWebView() {
        return mWebView.getRefreshableView();
    }

    @Override
    public List<View> getNativeViews(int representor) {
        return null;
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
        return null;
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
    public SameMusicActionBarButton getNaviMusicPlayItemView() {
        return null;
    }

    @Override
    public void showBlocking() {

    }

    @Override
    public void hideBlocking(String tag, String dataQualifier) {

    }

    /**
     * Each run updates the clock and reposts itself 500 ms later, so it ticks until
     * onDetachedFromWindow removes it; since mBlinkFlag flips each tick, the colon is shown for
     * one tick and hidden for the next, a one-second cycle.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            updateCurrentTimeViews();
            mTimerHandler.postDelayed(mUpdateTimeTask, 500);
        }
    };

    /**
     * Toggled on every clock tick; true means the next tick shows the colon.
     */
    private boolean mBlinkFlag = false;

    /**
     * 聊天室入口变化时更新视图
     */
    public void onEventMainThread(ChatRoomEvent event) {
        // EventBus calls this on the main thread; every event type other than
        // CHATROOM_ENTRANCE_CHANGED is ignored.
        switch (event.mType) {
            case CHATROOM_ENTRANCE_CHANGED:
                updateViews();
                break;
        }
    }

    /**
     * 更新视图
     */
    private void updateViews() {
        // Returns early when any of the three views is missing, for example if called before
        // onCreate has looked them up.
        if (mEnterChatroomTextIv == null || mEnterChatroomIv == null || mBackgroundImageView == null) {
            return;
        }

        // Without a chat room config both enter views are hidden and the background is left as it
        // was.
        if (ChatServiceManager.getInstance().getChatroomConfigDto() != null) {
            // 开放
            if (ChatServiceManager.getInstance().getChatroomEntranceType() == ChatServiceManager.CHATROOM_IS_OPEN) {
                // When the room is open, the opening background is loaded and the enter button and
                // its label are shown. Any other type shows the waiting background and hides them.
                mBackgroundImageView.setImageUrl(ChatServiceManager.getInstance().getChatroomConfigDto().opening_bg_img, VolleyTool.getInstance(getActivity()).getmImageLoader());
                mEnterChatroomIv.setVisibility(View.VISIBLE);
                mEnterChatroomTextIv.setVisibility(View.VISIBLE);
            } else {
                mBackgroundImageView.setImageUrl(ChatServiceManager.getInstance().getChatroomConfigDto().waiting_bg_img, VolleyTool.getInstance(getActivity()).getmImageLoader());
                mEnterChatroomIv.setVisibility(View.GONE);
                mEnterChatroomTextIv.setVisibility(View.GONE);
            }
        } else {
            mEnterChatroomIv.setVisibility(View.GONE);
            mEnterChatroomTextIv.setVisibility(View.GONE);
        }
    }

    /**
     * 更新时间视图
     */
    private void updateCurrentTimeViews() {
        if (mSemiTv == null || mTodayTimeTv == null) {
            return;
        }

        Calendar c = Calendar.getInstance();
        // 24-hour hours and minutes separated by a space, for example 09 05 at five past nine; the
        // colon is drawn by the separate blinking mSemiTv.
        SimpleDateFormat df = new SimpleDateFormat("HH mm");
        String formattedDate = df.format(c.getTime());

        mTodayTimeTv.setText("" + formattedDate);

        if (mBlinkFlag) {
            mSemiTv.setVisibility(View.VISIBLE);
            mBlinkFlag = false;
        } else {
            mSemiTv.setVisibility(View.INVISIBLE);
            mBlinkFlag = true;
        }
    }
}
