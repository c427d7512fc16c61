/*
 * Connects app web pages to native features. registerCommonHandles installs named handlers on a
 * WebViewJavascriptBridge. Each handler reads the page's JSON message with
 * getJsonElementFromCallbackString, a dotted-path lookup such as "data.url", or with
 * getDataFromCallbackString, and most of them post their view work through a Handler created at
 * registration. A request that completes in another activity parks the page's response callback in
 * a static field, and onActivityResult or onRequestedCameraOrGalleryImage answers and clears it
 * later, so a newer request of the same kind replaces an older one across all pages. Hosts
 * implement WebViewPage so these helpers can reach the web view, title, action bar container and
 * result intent, and beforeFinishWebView drops recording and location state owned by a closing
 * page. WebViewStringRequest carries page-issued HTTP calls through Volley, and
 * SameWebViewChromeClient turns alerts into toasts and grants geolocation only to recognised
 * origins.
 */
package com.nortarix.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.activity.Abstract;
import com.nortarix.android.activity.AudioRecordActivity;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ChooseChannelActivity;
import com.nortarix.android.activity.IconOrderActivity;
import com.nortarix.android.activity.IconShopActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.activity.RadioSelectSongActivity;
import com.nortarix.android.activity.SearchMovieActivity;
import com.nortarix.android.activity.SearchMusicActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.AddressDto;
import com.nortarix.android.bean.ApiV3ResponseError;
import com.nortarix.android.bean.BaseJSRespDto;
import com.nortarix.android.bean.ChannelPostingConfigDto;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.bean.IconInfoDto;
import com.nortarix.android.bean.LoginUserDto;
import com.nortarix.android.bean.MorningCardHistoryItemDto;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.bean.RadioRequestDto;
import com.nortarix.android.bean.RemoteActionDto;
import com.nortarix.android.bean.SearchMovieResultDto;
import com.nortarix.android.bean.SearchMusicItemDto;
import com.nortarix.android.bean.SenseAudioMetaDto;
import com.nortarix.android.bean.SenseAudioWaveformDto;
import com.nortarix.android.bean.ShareDto;
import com.nortarix.android.bean.WXJSRespDto;
import com.nortarix.android.bean.WebViewActionButtonDto;
import com.nortarix.android.event.RemoteActionEvent;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.Urls;

import com.nortarix.android.service.music.MediaPlaybackCenter;
import com.nortarix.android.service.music.MusicPlayList;
import com.nortarix.android.service.socket.ChatRoomEvent;
import com.nortarix.android.service.socket.ChatServiceManager;
import com.nortarix.android.service.socket.ShareResultEvent;
import com.nortarix.android.tencent.WechatApi;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.FileUtils;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LocalActionsHelper;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PaymentLogic;
import com.nortarix.android.utils.SameAnalyticHelper;
import com.nortarix.android.utils.ShareApi;
import com.nortarix.android.utils.ShareUtils;
import com.nortarix.android.utils.StatisticEventUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.utils.VersionUtils;
import com.nortarix.android.webviewjavascriptbridge.JsResponseDto;
import com.nortarix.android.webviewjavascriptbridge.WebViewJavascriptBridge;
import com.nortarix.android.widget.channel.SameMusicActionBarButton;
import com.nortarix.android.widget.chart.Utils;
import com.nortarix.android.widget.music.MusicWidgetView;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshWebView;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class WebViewCommonHandlers {

    static final String TAG = "WebViewCommonHandlers";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, where
     * each one selects which pending static callback the returned intent answers.
     * REQUEST_CODE_START_NEW_WEBVIEW is the odd one out: it answers no page callback and instead
     * carries the child page's auto_reload choice back to the page that opened it.
     */
    public static final int REQUEST_CODE_START_NEW_WEBVIEW = 2579;
    public static final int REQUEST_CODE_RECORD_AUDIO = 9169;
    public static final int REQUEST_CODE_REQUEST_MUSIC = 9170;
    public static final int REQUEST_CODE_REQUEST_MOVIE = 9171;
    public static final int REQUEST_CODE_REQUEST_CHANNEL = 9172;
    public static final int REQUEST_CODE_REQUEST_WXAUTH = 9173;
    public static final int REQUEST_CODE_REQUEST_SHARE = 9174;
    /**
     * 分享给其他人 的requestcode
     */
    public static final int REQUEST_CODE_SHARE_LINK_CONTACT = 660018;
    /**
     * Shared Gson used to decode whole bridge messages into JsResponseDto, to decode recording
     * metadata, and to serialise request headers and the user name into the settings script.
     */
    static Gson mGson = GsonHelper.getGson();


    /**
     * Pending page callbacks, one per kind of deferred request: share result, WX auth, picked
     * media and location fix. Each is stored when a page asks and set back to null after it is
     * answered once. Because the fields are static, they are shared by every page in the process,
     * and a second request of the same kind made before the first returns overwrites the first
     * page's callback.
     */
    private static WebViewJavascriptBridge.WVJBResponseCallback mRequestShareJSCallback;
    private static WebViewJavascriptBridge.WVJBResponseCallback mRequestWXAuthJSCallback;
    private static WebViewJavascriptBridge.WVJBResponseCallback mRequestMediaJSCallback;
    private static WebViewJavascriptBridge.WVJBResponseCallback mRequestLocationJSCallback;
    /**
     * Page that started a location request which is still waiting for updates. It is held weakly
     * so a closed page is not kept alive, and beforeFinishWebView compares against it to decide
     * whether to unregister requestLocationListener.
     */
    private static WeakReference<WebViewPage> requestLocationWebView;
    /**
     * Listener registered with LocationManager for that pending fix. It is kept here so the
     * registration can be removed if the page closes before any fix arrives.
     */
    private static LocationListener requestLocationListener;

    /**
     * Answers the stored share callback with {share_id, result} and clears it. It returns true
     * only if a callback was waiting; with none stored nothing is sent and the result is false.
     * onActivityResult and the failure paths of screenshotAndShare both report through here. Since
     * the field is cleared after one call, a second report for the same share is dropped.
     */
    public static boolean doRequsetShareCallback(String id, boolean status) {
        boolean handled = false;
        if (mRequestShareJSCallback != null) {
            Map<String, Object> shareData = new HashMap<>();

            shareData.put("share_id", id);
            shareData.put("result", status);

            mRequestShareJSCallback.callback(shareData);
            // Cleared so each share request is answered exactly once, even if several results
            // arrive.
            mRequestShareJSCallback = null;
            handled = true;
        }

        return handled;
    }

    static public void setupWebViewPullToRefresh(SwipeRefreshWebView mWebView, String url) {
        if (url == null || !url.toLowerCase().matches(REGEX_PTR)) {
            mWebView.setSwipeRefreshEnabled(false);
        } else {
            mWebView.setSwipeRefreshEnabled(true);
        }
    }

    /**
     * Used with String.matches, so the whole URL must match. The marker must start the string or
     * follow a non-word character, and it must end the string or be followed by one. This keeps a
     * URL such as ".../nopayment" from counting.
     */
    static private final String REGEX_PTR = "(^|.*\\W)(payment|pull\\-to\\-refresh|p2r)(\\W.*|$)";

    /**
     * Same shape as REGEX_PTR with the single marker auto-reload; isAutoRefresh tests the web
     * view's current lower-cased URL against it.
     */
    static final String REGEX_AUTO_REFRESH = "(^|.*\\W)(auto\\-reload)(\\W.*|$)";

    /**
     * Captures the text after "app-theme-" up to the next '-', '&', '?' or '#',
     * case-insensitively. Commas are allowed, so "page?app-theme-ff0000,333333&x=1" yields
     * "ff0000,333333", which setTheme then splits into two colours.
     */
    static final Pattern PATTERN_THEME = Pattern.compile("app\\-theme\\-([^\\-\\&\\?\\#]+)", Pattern.CASE_INSENSITIVE);



    /**
     * Uses find, so the marker may sit anywhere in the URL, and only the first occurrence counts.
     * Returns null for an empty URL or when no marker is present.
     */
    public static String getThemeFromUrl(String url) {
        String theme = null;
        if (!StringUtils.isEmpty(url)) {
            Matcher m = PATTERN_THEME.matcher(url);
            if (m.find()) {
                theme = m.group(1);
            }
        }

        return theme;
    }

    /**
     * Contract a hosting activity or fragment fulfils so these static helpers can reach its web
     * view and native chrome. getNativeViews(part) returns the views coloured by the part-th
     * colour of a theme list. getWebViewResultIntent is the intent later set as the activity
     * result, which handlers fill with extras such as address, auto_reload and login_called.
     * getWebViewRefrencePath, when non-null, takes priority over any reference path the page sends
     * for media playback.
     */
    public interface WebViewPage extends Abstract.Page {

        public WebView getWebView();

        public TextView getTitleTextView();

        public Intent getWebViewResultIntent();

        public List<View> getNativeViews(int part);

        public String getWebViewRefrencePath();

        public MusicWidgetView getMediaWidgetView();

        public void showBlocking();

        public void hideBlocking(String mErrorTitle, String message);

        public void reloadWebView();

        public LinearLayout getWebViewActionBarContainer();

        public SameMusicActionBarButton getNaviMusicPlayItemView();
    }

    /**
     * Clears the action bar and reapplies the URL theme through webViewBeginLoad before reload.
     * Buttons the page added with setActionButton or showNativeMediaControl are therefore gone
     * until the reloaded page adds them again. A page with no web view does nothing.
     */
    public static void reloadWebView(WebViewPage mContext) {
        WebView wv = mContext.getWebView();
        if (wv != null) {
            LogUtils.d(TAG, "reloadWebview:" + wv.getUrl());
            webViewBeginLoad(mContext, wv.getUrl());
            wv.reload();
        }
    }

    /**
     * Prepares the native chrome for loading url. It empties the action bar container, removing
     * both script-added buttons and the music toggle. If the URL carries an app-theme marker, it
     * recolours the native views. With no marker, colours from an earlier theme stay as they were.
     */
    public static void webViewBeginLoad(WebViewPage mContext, String url) {

        LinearLayout ll = mContext.getWebViewActionBarContainer();
        if (ll != null) {
            ll.removeAllViews();
        }

        String theme = getThemeFromUrl(url);
        if (StringUtils.isNotEmpty(theme)) {
            setTheme(mContext, theme);
        }

    }

    /**
     * Applies a comma-separated colour list, giving the i-th colour to the views from
     * getNativeViews(i). For example "ff0000,#333333" colours part 0 with #ff0000 and part 1 with
     * #333333, because a missing '#' is prefixed. A colour Color.parseColor rejects falls back to
     * white and the remaining parts are still applied.
     */
    static void setTheme(WebViewPage mContext, String theme) {
        if (!StringUtils.isEmpty(theme)) {
            String[] colors = theme.split(",");
            // A part whose view list is null is skipped but still uses up its slot, so the later
            // colours keep their positions.
            for (int i = 0; i < colors.length; i++) {
                List<View> vs = mContext.getNativeViews(i);
                if (vs != null) {
                    // White is the value kept when parsing below throws, so a bad entry such as
                    // "zz" turns its views white.
                    int color = Color.WHITE;
                    try {
                        if (!colors[i].startsWith("#")) {
                            color = Color.parseColor("#" + colors[i]);
                        } else {
                            color = Color.parseColor(colors[i]);
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        LogUtils.e(TAG, "setTheme(), parse color exception, color string: " + colors[i]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtils.d("WebView will set color: ", colors[i]);
                    for (View v : vs) {
                        if (v instanceof TextView) {
                            TextView tv = (TextView) v;
                            LogUtils.d("WebViewPage textView ", tv.getText().toString());
                            tv.setTextColor(color);

                            // getCompoundDrawables returns left, top, right and bottom in that
                            // order. Only the left one is tinted, and all four are set back so the
                            // tinted icon shows while the others stay unchanged.
                            Drawable[] drawables = tv.getCompoundDrawables();
                            if (drawables.length > 0) {
                                Drawable leftDrawable = drawables[0];
                                if (leftDrawable != null) {
                                    leftDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                                    tv.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, drawables[1], drawables[2], drawables[3]);
                                }
                            }
                        } else if (v instanceof ImageView) {
                            ImageView iv = (ImageView) v;
                            iv.setColorFilter(color);
                        } else if (v != null) {
                            LogUtils.d("Other v:", v.toString());
                            v.setBackgroundColor(color);
                        }
                    }
                }
            }
        }
    }

    /**
     * Publishes session state to page script by loading a javascript: URL that assigns window
     * globals. It sets request headers for the current URL as JSON, the login flag, the user id (0
     * when logged out) and the user name as a JSON string (empty when logged out). It also sets
     * platform, version code and capability flags. The close-button flag is added only for the
     * splash page and the autoplay flag only on API 17 and above. The login handler calls this
     * again so the page sees the new session at once.
     */
    public static void putSameSettingsToWebView(WebView webView, final WebViewPage context) {
        String url = webView.getUrl();
        String settings = String.format(
                "javascript:window.sameRequestHeaders=%s; window.sameLoggedIn=%s; window.sameUserId=%s; window.sameUserName=%s; window.samePlatform='Android'; window.sameVersion=%d; %s %s window.sameSupportLocation=true;window.sameSupportHandleResponse=true;window.sameSupportAudioNativePlay=true;",
                mGson.toJson(HttpAPI.getHeaders(url)),
                LocalUserInfoUtils.isLogin() ? "true" : "false",
                Long.toString(LocalUserInfoUtils.isLogin() ? LocalUserInfoUtils.getSharedInstance().getUserId() : 0),
                mGson.toJson(LocalUserInfoUtils.isLogin() ? LocalUserInfoUtils.getSharedInstance().getUsername() : ""),
                VersionUtils.getVersionCode(),
                isSplash(context) ? "window.sameHasCloseButton=true;" : "",
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "window.sameSupportMediaAutoPlay=true;" : ""
        );
        webView.loadUrl(settings);
    }

    /**
     * A page counts as the splash when its activity is NewHomepageActivity. finishWebViewPage
     * closes such a page by dismissing its dialog instead of finishing the activity, and the
     * settings script tells it that a close button exists.
     */
    public static boolean isSplash(WebViewPage mContext) {
        return mContext != null && mContext.getActivity() instanceof NewHomepageActivity;
    }

    /**
     * Tears a page down. It forgets recording and location requests the page owns, detaches and
     * destroys its web view, and sets the result intent on the activity. If the page performed a
     * login (login_called extra), it also starts NewHomepageActivity in a fresh task with
     * is_from_login and no_splash. setResult only takes effect when called before the activity
     * finishes, so this must run before finish.
     */
    public static void beforeFinishWebView(WebViewPage mContext) {
        // If this page started an audio recording, drop the pending recording request.
        if (recordAudioWebView != null && mContext == recordAudioWebView.get()) {
            recordAudioWebView = null;
            recordAudioJSCallback = null;
        }
        // A location request of this page still waiting for a fix stops with the page.
        if (requestLocationWebView != null && mContext == requestLocationWebView.get()) {
            ((LocationManager) SameApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(requestLocationListener);
            requestLocationWebView = null;
            requestLocationListener = null;
        }
        if (mContext.getWebView() != null) {
            try {
                WebView wv = mContext.getWebView();
                // The view is taken out of its parent before destroy. Any failure during teardown
                // is swallowed so that the login restart and result delivery below still happen.
                ViewParent vp = wv.getParent();
                if (vp != null && vp instanceof ViewGroup) {
                    ViewGroup mp = (ViewGroup) vp;
                    mp.removeView(wv);
                }
                wv.removeAllViews();
                wv.destroy();
            } catch (Exception ex) {

            }
        }
        Intent mWebViewResultIntent = mContext.getWebViewResultIntent();
        if (mWebViewResultIntent != null && mWebViewResultIntent.hasExtra("login_called")) {
            Intent i = new Intent(mContext.getActivity(), NewHomepageActivity.class);
            i.putExtra("is_from_login", true);
            i.putExtra("no_splash", true);
            // NEW_TASK together with CLEAR_TASK clears the task the home activity is started in,
            // so it becomes the only activity there.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.getActivity().startActivity(i);
        }
        if (mContext.getActivity() != null && mWebViewResultIntent != null) {
            mContext.getActivity().setResult(Activity.RESULT_OK, mWebViewResultIntent);
        }
    }

    /**
     * True only when the page, its web view and its URL are all present and the URL contains the
     * auto-reload marker; any null along the way yields false.
     */
    static boolean isAutoRefresh(WebViewPage context) {
        boolean autoRefresh = false;
        if (context != null) {
            WebView wv = context.getWebView();
            if (wv != null && wv.getUrl() != null && wv.getUrl().toLowerCase().matches(REGEX_AUTO_REFRESH)) {
                autoRefresh = true;
            }
        }
        return autoRefresh;
    }

    /**
     * Pages whose URL carries auto-reload reload each time the host starts, while other pages keep
     * their loaded content.
     */
    public static void onStart(WebViewPage context) {
        if (isAutoRefresh(context)) {
            context.reloadWebView();
        }
    }

    /**
     * Closes the page the way its host needs. On the splash page it asks the splash dialog to
     * dismiss now, records an analytics event and tears down the web view, leaving the home
     * activity running. Otherwise it only finishes the activity, and beforeFinishWebView is not
     * called from this branch.
     */
    public static void finishWebViewPage(WebViewPage mContext) {
        if (isSplash(mContext)) {
            NewHomepageActivity nha = (NewHomepageActivity) mContext.getActivity();
            SplashDialog sd = nha.getLoadingDialog();
            if (sd != null) {
                sd.setAutoDismissAtTime(SplashDialog.DISMISS_NOW);
            }
            StatisticEventUtils.onEvent("la-user-dismiss-splash");
            beforeFinishWebView(mContext);
        } else {
            if (mContext.getActivity() != null) {
                mContext.getActivity().finish();
            }
        }
    }

    /**
     * Starts from the fragment when the page is a Fragment, so the result comes back to the
     * fragment's onActivityResult; otherwise starts from the page's activity.
     */
    public static void startActivityForResult(WebViewPage page, Intent i, int c) {
        if (page instanceof Fragment) {
            ((Fragment) page).startActivityForResult(i, c);
        } else {
            page.getActivity().startActivityForResult(i, c);
        }
    }

    /**
     * file: URLs always count as app pages, other URLs are decided by HttpAPI.isOfficalHTTPUrl,
     * and null or empty input is false.
     */
    public static boolean isSameUrl(String url) {
        boolean same = false;

        if (StringUtils.isEmpty(url)) {
            same = false;
        } else {
            if (url.toLowerCase().startsWith("file:")) {
                same = true;
            } else {
                same = HttpAPI.isOfficalHTTPUrl(url);
            }
        }

        return same;
    }

    static Gson gson = GsonHelper.getGson();

    /**
     * Registers every bridge handler for one page. mHandler, created below, is bound to the looper
     * of the thread that calls this method, and handlers that touch views post their work to it.
     * Each handler captures mContext and mWvJsBridge, so it always acts on this page. Handlers
     * read the message with dotted paths such as "data.url" and answer through jsCallback only
     * where noted.
     */
    public static void registerCommonHandles(final WebViewPage mContext, final WebViewJavascriptBridge mWvJsBridge) {
        LogUtils.i(TAG, "Will registerCommonHandles");

        // Forwards the touch to an event-trace hook. It then gives the web view focus on press and
        // release if it lacks it. Returning false leaves the event to the web view's normal
        // handling, so scrolling and taps still work.
        mWvJsBridge.getWebView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                NBSEventTrace.onTouchEvent(v, event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        final Handler mHandler = new Handler();

        // Messages look like {data:{action, sense_id or playlist, refrence_url, show_control}}.
        // "play" with sense_id fetches /sense/<id> and plays that single item. "play" without
        // sense_id builds a list from the playlist array. "pauseOrResume" toggles current
        // playback, and any other action does nothing. The page gets no answer.
        mWvJsBridge.registerHandler("controlMediaPlay", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String action = getJsonElementFromCallbackString(data, "data.action").getAsString();
                        if ("play".equals(action)) {
                            JsonElement senseElement = getJsonElementFromCallbackString(data, "data.sense_id");
                            JsonElement referenceElement = getJsonElementFromCallbackString(data, "data.refrence_url");
                            // The host's own reference path wins, then the message's refrence_url,
                            // then the current URL. For example, a null host path with
                            // refrence_url "x" gives "x", and a null host path without
                            // refrence_url gives the web view URL.
                            String refrencePath = mContext.getWebViewRefrencePath() == null ? (referenceElement != null ? referenceElement.getAsString() : mContext.getWebView().getUrl()) : mContext.getWebViewRefrencePath();

                            JsonElement showMediaControlElement = getJsonElementFromCallbackString(data, "data.show_control");
                            boolean showMediaControl = false;
                            if (showMediaControlElement != null) {
                                showMediaControl = showMediaControlElement.getAsBoolean();
                            }

                            if (senseElement != null) {
                                long senseId = senseElement.getAsLong();
                                final String referencePath = refrencePath;
                                final boolean showControl = showMediaControl;
                                // Playback starts only after the sense fetch succeeds, and a null
                                // result plays nothing. The path and flag are copied into finals
                                // so the anonymous listener can use them.
                                mContext.getHttpAPIShortcuts().getDTO(String.format("/sense/%s", senseId), ChannelSenseDto.class, new HttpAPI.Listener<ChannelSenseDto>() {
                                    @Override
                                    public void onSuccess(ChannelSenseDto result, String rawData) {
                                        super.onSuccess(result, rawData);
                                        if (result != null) {
                                            PlayItemBean item = PlayItemBean.playItemWithSenseItem(result, referencePath);
                                            MediaPlaybackCenter.getInstance().stopAndPlayItem(item);
                                            showMediaPlayControl(mContext, showControl, referencePath);
                                        }
                                    }
                                });

                            } else {
                                JsonElement playlistElement = getJsonElementFromCallbackString(data, "data.playlist");
                                if (playlistElement != null) {
                                    JsonArray array = playlistElement.getAsJsonArray();
                                    ArrayList<PlayItemBean> playItems = new ArrayList<PlayItemBean>(array.size());
                                    for (int i = 0; i < array.size(); i++) {
                                        // Each entry is decoded as a MorningCardHistoryItemDto and
                                        // converted. Every item receives the same reference path
                                        // so the widget can recognise the whole list as this
                                        // page's playback.
                                        PlayItemBean playItem = PlayItemBean.playItemFromMorningCardHistoryItem(gson.fromJson(array.get(i), MorningCardHistoryItemDto.class), 0L);
                                        playItem.refrence_url = refrencePath;
                                        playItems.add(playItem);
                                    }
                                    MusicPlayList musicPlayList = new MusicPlayList(playItems, null, refrencePath, -1L, false);
                                    MediaPlaybackCenter.getInstance().playMusicList(musicPlayList);

                                    // The widget is shown only if show_control was true and the
                                    // started list belongs to this reference path.
                                    showMediaPlayControl(mContext, showMediaControl, refrencePath);

                                }
                            }
                        } else if ("pauseOrResume".equals(action)) {
                            MediaPlaybackCenter.getInstance().resumeOrPauseCurrentPlay();
                        }
                    }
                });
            }
        });

        // Answers {status:"stopped"} when nothing is loaded, and otherwise "play" or "paused" plus
        // the item's fields. Times are converted from milliseconds to seconds by multiplying by
        // 0.001, so a position of 83500 ms is reported as 83.5. Duration prefers the player's
        // value and falls back to the item's durationMsec when the player reports 0 or less.
        mWvJsBridge.registerHandler("getMediaPlayStatus", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        PlayItemBean playItemBean = MediaPlaybackCenter.getInstance().nowPlayingItem();
                        HashMap<String, Object> statusMap = new HashMap<String, Object>();
                        if (playItemBean == null) {
                            statusMap.put("status", "stopped");
                        } else {
                            statusMap.put("status", MediaPlaybackCenter.getInstance().getService().isPlaying() ? "play" : "paused");
                            statusMap.put("id", playItemBean.id);
                            statusMap.put("artist", playItemBean.artist_name);
                            statusMap.put("currentTime", MediaPlaybackCenter.getInstance().getService().getCurrentPos() * 0.001);
                            statusMap.put("channel_id", playItemBean.channelId);
                            statusMap.put("title", playItemBean.title);
                            statusMap.put("picture", playItemBean.album_art_url);
                            if (MediaPlaybackCenter.getInstance().getService().getDuration() > 0) {
                                statusMap.put("duration", MediaPlaybackCenter.getInstance().getService().getDuration() * 0.001);
                            } else {
                                statusMap.put("duration", playItemBean.durationMsec * 0.001);
                            }
                            statusMap.put("sense_id", playItemBean.senseId);
                            statusMap.put("url", playItemBean.source_url);
                        }
                        jsCallback.callback(statusMap);

                    }
                });
            }
        });

        // Adds a music toggle to the action bar for item_type "shuffle" or "sequence"
        // (case-insensitive) unless the page already has one, then shows or hides the media
        // widget. Any other item_type, "none" by default, adds no button but still reaches the
        // widget step if an action bar container exists. Without a container, the handler returns
        // before touching the widget.
        mWvJsBridge.registerHandler("showNativeMediaControl", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        JsonElement referenceElement = getJsonElementFromCallbackString(data, "data.refrence_url");
                        final String refrencePath = mContext.getWebViewRefrencePath() == null ? (referenceElement != null ? referenceElement.getAsString() : mContext.getWebView().getUrl()) : mContext.getWebViewRefrencePath();
                        JsonElement showMediaControlElement = getJsonElementFromCallbackString(data, "data.show_control");
                        boolean showMediaControl = false;
                        if (showMediaControlElement != null) {
                            showMediaControl = showMediaControlElement.getAsBoolean();
                        }

                        JsonElement naviItemTypeElement = getJsonElementFromCallbackString(data, "data.item_type");
                        String naviPlayItemType = "none";
                        if (naviItemTypeElement != null) {
                            naviPlayItemType = naviItemTypeElement.getAsString();
                        }
                        if (!naviPlayItemType.equalsIgnoreCase("shuffle") && !naviPlayItemType.equalsIgnoreCase("sequence")) {
                            LinearLayout ll = mContext.getWebViewActionBarContainer();
                            if (ll == null) {
                                return;
                            }
                        } else if (mContext.getNaviMusicPlayItemView() != null) {
                            LogUtils.i(TAG, "已经有一个音乐播放图标了" + mContext.getNaviMusicPlayItemView());
                        } else {
                            LinearLayout ll = mContext.getWebViewActionBarContainer();
                            if (ll == null) {
                                return;
                            }
                            SameMusicActionBarButton view = new SameMusicActionBarButton(ll.getContext(), naviPlayItemType);

                            final String referencePath = refrencePath;

                            // The button toggles playback. If this page's reference path is
                            // playing, it stops playback. Otherwise it dispatches the DOM event
                            // same-music-play-button-clicked so the page script decides what to
                            // start.
                            view.addPlayAction(new SameMusicActionBarButton.SameMusicActionBarButtonListener() {
                                @Override
                                public String getReferencePath() {
                                    return referencePath;
                                }

                                @Override
                                public String getTitle() {
                                    return mContext.getTitleTextView().getText().toString();
                                }

                                @Override
                                public void doPlay() {
                                    if (MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(referencePath)) {
                                        MediaPlaybackCenter.getInstance().stopPlaying();
                                        LogUtils.d(TAG, "关闭在web里面播放音乐 " + referencePath);
                                    } else {

                                        mContext.getWebView().loadUrl("javascript:var _sevt=document.createEvent('Events');_sevt.initEvent('same-music-play-button-clicked');_sevt.detail=0;document.dispatchEvent(_sevt);");
                                        LogUtils.d(TAG, "开始在web里面播放音乐 " + referencePath);
                                    }

                                }
                            });
                            LogUtils.d(TAG,"web music title = " + mContext.getTitleTextView().getText().toString());
                            // Inserted at index 0 so it sits before buttons already present,
                            // filling the container's height.
                            ll.addView(view, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        }

                        showMediaPlayControl(mContext, showMediaControl, refrencePath);
                    }
                });
            }
        });

        // Reads data.url on the bridge's thread, then downloads it and saves it to the album
        // asynchronously. The page is answered {result:true} on success or {result:false, error}
        // on failure, where a null failure message becomes an empty string.
        mWvJsBridge.registerHandler("saveImageToAlbum", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.d(TAG, "saveIamgeToAlbum:" + data);
                JsonElement urlJE = getJsonElementFromCallbackString(data, "data.url");
                final String url = urlJE.getAsString();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageUtils.asyncLoadAndSaveToAlbum(mContext.getActivity(), url, new ImageUtils.CallbackListener<String>() {
                            @Override
                            public void onSuccess(String result) {
                                if (jsCallback != null) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("result", true);
                                    jsCallback.callback(map);
                                }
                            }

                            @Override
                            public void onFail(String msg) {
                                if (jsCallback != null) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("result", false);
                                    map.put("error", msg == null ? "" : msg);
                                    jsCallback.callback(map);
                                }
                            }
                        });
                    }
                });
            }
        });

        // Stores the callback and starts the auth request through WechatApi. onActivityResult
        // answers it when a result with REQUEST_CODE_REQUEST_WXAUTH arrives, sending appid, code,
        // country, lang, state, url and errCode. This handler is not posted to mHandler.
        mWvJsBridge.registerHandler("start-wxauth", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                mRequestWXAuthJSCallback = jsCallback;
                WechatApi.getInstanse().requestUserInfoByJS(mContext.getActivity());

            }
        });
        // Posts a SHOW_TIP_DIALOG ChatRoomEvent on the default EventBus, leaving subscribers to
        // decide what to show; the page receives no answer.
        mWvJsBridge.registerHandler("enter_roomlist", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i(TAG, "enter_roomlist webhandler");
                        ChatRoomEvent event = new ChatRoomEvent(ChatRoomEvent.ChatRoomEventType.SHOW_TIP_DIALOG, null);
                        EventBus.getDefault().post(event);
                    }
                });
            }
        });

        // Decodes the whole message as JsResponseDto. Only when it has data does it store the
        // callback and start sharing on the handler thread. A malformed message is logged and
        // ignored without any answer. A later share result reaches the page through
        // doRequsetShareCallback.
        mWvJsBridge.registerHandler("shareWithApp", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "shareWithApp " + data);
                JsResponseDto resultDto = null;
                try {

                    resultDto = mGson.fromJson(data, JsResponseDto.class);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (resultDto != null && resultDto.getData() != null) {
                    final JsResponseDto mJsResponseDto = resultDto;
                    mRequestShareJSCallback = jsCallback;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ShareUtils.shareByWeb(mContext, mJsResponseDto);
                        }
                    });
                }

            }
        });
        // Renders the page content with capturePicture into an ARGB_8888 bitmap and writes it as a
        // quality-100 JPEG. The file goes under the external storage screenshot folder and is
        // named by the current millisecond time. It is then shared with the link, description,
        // type and QR flag from the message. The callback is stored before parsing, so an
        // unparseable message answers {share_id:"", result:false} at once, and a write failure
        // answers false with the message's share_id.
        mWvJsBridge.registerHandler("screenshotAndShare", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "screenshotAndShare : " + data);
                mRequestShareJSCallback = jsCallback;
                JsResponseDto resultDto = null;
                try {

                    resultDto = mGson.fromJson(data, JsResponseDto.class);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (resultDto != null && resultDto.getData() != null) {
                    final JsResponseDto mJsResponseDto = resultDto;

                    if (mContext.getWebView() != null) {
                        // Posted to the web view so the capture runs on its UI thread after
                        // pending layout work.
                        mContext.getWebView().post(new Runnable() {

                            @Override
                            public void run() {
                                LogUtils.i(TAG, "threadId : " + Thread.currentThread().getId());
                                Picture snapShot = mContext.getWebView().capturePicture();

                                // The bitmap is as large as the picture, so a tall page yields a
                                // tall image held entirely in memory at four bytes per pixel.
                                Bitmap bmp = Bitmap.createBitmap(snapShot.getWidth(), snapShot.getHeight(),
                                        Bitmap.Config.ARGB_8888);

                                Canvas canvas = new Canvas(bmp);
                                snapShot.draw(canvas);
                                String saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NortaRix/screenshot/";
                                File saveDirFile = new File(saveDir);
                                if (!saveDirFile.exists()) {
                                    saveDirFile.mkdirs();
                                }

                                String saveFilePath = saveDir + System.currentTimeMillis() + ".jpg";

                                try {
                                    FileOutputStream fos = new FileOutputStream(saveFilePath);
                                    if (null != fos) {
                                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                        fos.close();
                                        ShareDto shareItem = new ShareDto();
                                        shareItem.setLink(mJsResponseDto.getData().getLink());
                                        shareItem.setTxt(mJsResponseDto.getData().getDesc());
                                        shareItem.setStyle(ShareApi.SHARE_STYLE_IMG);
                                        shareItem.setLocal_img(saveFilePath);
                                        shareItem.setHide_qrcode(mJsResponseDto.getData().isHide_qrcode());
                                        ShareUtils.shareImgWithQRCode(mContext.getActivity(), mJsResponseDto.getData().getType(), shareItem);
                                        // After a successful hand-off to the share flow, the
                                        // stored callback stays pending for the share result
                                        // instead of being answered here.
                                        return;
                                    }
                                } catch (Exception e) {
                                    doRequsetShareCallback(mJsResponseDto.getData().getShare_id(), false);
                                }
                            }
                        });
                    }

                } else {
                    doRequsetShareCallback("", false);

                }


            }

        });

        // showActionSheet and showAlertView both render through showDialogButtons, so they produce
        // the same dialog. The page learns the chosen button through a same-action-button DOM
        // event rather than the bridge callback.
        mWvJsBridge.registerHandler("showActionSheet", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "showActionSheet: " + data);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialogButtons(mContext, mWvJsBridge, data);
                    }
                });
            }
        });

        mWvJsBridge.registerHandler("showAlertView", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "showAlertView: " + data);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showDialogButtons(mContext, mWvJsBridge, data);
                    }
                });
            }
        });

        // data is a bare URL string. Anything starting with "http", which includes https, is
        // opened with an ACTION_VIEW intent by whatever activity the system resolves. Every other
        // scheme goes to SameUrlHandler.
        WebViewJavascriptBridge.WVJBHandler openUrlHandler = new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, data);
                final JsonElement urlJE = getJsonElementFromCallbackString(data, "data");
                String url = urlJE.getAsString();
                if (url.startsWith("http")) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    mContext.getActivity().startActivity(i);
                } else {
                    SameUrlHandler.handleUrl(mContext.getActivity(), Uri.parse(urlJE.getAsString()), true);
                }

            }
        };
        mWvJsBridge.registerHandler("openUrl", openUrlHandler);

        // Shared by openChannel and openProfile. Every URL goes to SameUrlHandler whatever its
        // scheme, unlike openUrl, which sends http URLs to the system.
        WebViewJavascriptBridge.WVJBHandler sameUrlHandler = new WebViewJavascriptBridge.WVJBHandler() {

            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, data);
                final JsonElement urlJE = getJsonElementFromCallbackString(data, "data");
                SameUrlHandler.handleUrl(mContext.getActivity(), Uri.parse(urlJE.getAsString()), true);
            }
        };
        mWvJsBridge.registerHandler("openChannel", sameUrlHandler);
        mWvJsBridge.registerHandler("openProfile", sameUrlHandler);

        // The activity is captured before finishing so the URL can still be opened from it. For
        // the splash page finishWebViewPage keeps the activity; for other pages it finishes it.
        mWvJsBridge.registerHandler("openUrlAndFinish", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, data);
                final JsonElement urlJE = getJsonElementFromCallbackString(data, "data");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Activity a = mContext.getActivity();
                        finishWebViewPage(mContext);
                        if (a != null) {
                            SameUrlHandler.handleUrl(a, Uri.parse(urlJE.getAsString()), true);
                        }
                    }
                });

            }
        });

        // data.order_id is read as a string and then parsed to a long, so both "123" and 123 give
        // 123.
        mWvJsBridge.registerHandler("payOrder", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, data);
                JsonElement je = getJsonElementFromCallbackString(data, "data.order_id");
                PaymentLogic.startPay(mContext, Long.parseLong(je.getAsString()));
            }
        });

        // Stores the decoded address as the address extra on the result intent, then finishes the
        // activity so the opener receives it in its result.
        mWvJsBridge.registerHandler("addressChoosen", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, data);
                AddressDto address = getDataFromCallbackString(data, AddressDto.class);
                mContext.getWebViewResultIntent().putExtra("address", address);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mContext.getActivity().finish();
                    }
                });
            }
        });

        // Decodes data into a WebViewActionButtonDto; addActionButton replaces any existing button
        // with the same non-zero id.
        mWvJsBridge.registerHandler("setActionButton", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, data);
                final WebViewActionButtonDto button = getDataFromCallbackString(data, WebViewActionButtonDto.class);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addActionButton(mContext, mWvJsBridge, button);
                    }
                });
            }
        });

        // data is the numeric id of the button to remove; removeActionButton ignores 0.
        mWvJsBridge.registerHandler("removeActionButton", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, data);
                JsonElement idJE = getJsonElementFromCallbackString(data, "data");
                final int id = idJE.getAsInt();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeActionButton(mContext, mWvJsBridge, id);
                    }
                });
            }
        });

        // Records the reload mode on the result intent, using "previous" when data is missing or
        // JSON null. The opening page reads it in onActivityResult under
        // REQUEST_CODE_START_NEW_WEBVIEW, where "all" and "previous" both trigger a reload.
        mWvJsBridge.registerHandler("setWebViewAutoReload", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, data);
                JsonElement idJE = getJsonElementFromCallbackString(data, "data");
                String reloadMode = idJE == null || idJE.isJsonNull() ? "previous" : idJE.getAsString();
                mContext.getWebViewResultIntent().putExtra("auto_reload", reloadMode);
            }
        });

        // Takes the same comma-separated colour list as the URL's app-theme marker; a null or
        // empty list is ignored.
        mWvJsBridge.registerHandler("setTheme", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, data);
                JsonElement themeJE = getJsonElementFromCallbackString(data, "data");
                String theme = themeJE == null || themeJE.isJsonNull() ? null : themeJE.getAsString();
                if (!StringUtils.isEmpty(theme)) {
                    final String themeCopy = theme;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setTheme(mContext, themeCopy);
                        }
                    });

                }
            }
        });

        // Opens RadioSelectSongActivity with channel_id and the whole decoded request; no result
        // is awaited and the page gets no answer.
        mWvJsBridge.registerHandler("requestSong", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "requestSong, data :" + data);
                final RadioRequestDto requestRadio = getDataFromCallbackString(data, RadioRequestDto.class);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebViewCommonHandlers.requestRadioSongAction(mContext, requestRadio);
                    }
                });
            }
        });

        // A null, JSON null or empty title is ignored, so the current title stays.
        mWvJsBridge.registerHandler("setNaviTitle", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "setNaviTitle, data :" + data);
                JsonElement titlejo = getJsonElementFromCallbackString(data, "data");
                String title = titlejo != null && !titlejo.isJsonNull() ? titlejo.getAsString() : null;
                if (StringUtils.isNotEmpty(title)) {
                    final String mTitle = title;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setNaviTitle(mContext, mTitle);
                        }
                    });

                }
            }
        });

        // Acts only when both data.count and data.id are present and not JSON null. The count for
        // that id is handed to LocalActionsHelper.setAppearanceCount.
        mWvJsBridge.registerHandler("setActionAppearanceCount", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "setActionAppearanceCount, data :" + data);
                JsonElement countje = getJsonElementFromCallbackString(data, "data.count");
                if (countje != null && !countje.isJsonNull()) {
                    JsonElement idje = getJsonElementFromCallbackString(data, "data.id");
                    if (idje != null && !idje.isJsonNull()) {
                        LocalActionsHelper.setAppearanceCount(idje.getAsString(), countje.getAsInt());
                    }
                }
            }
        });

        // Same checks as setActionAppearanceCount, but the count goes to
        // LocalActionsHelper.addAppearanceCount instead.
        mWvJsBridge.registerHandler("addActionAppearanceCount", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "addActionAppearanceCount, data :" + data);
                JsonElement countje = getJsonElementFromCallbackString(data, "data.count");
                if (countje != null && !countje.isJsonNull()) {
                    JsonElement idje = getJsonElementFromCallbackString(data, "data.id");
                    if (idje != null && !idje.isJsonNull()) {
                        LocalActionsHelper.addAppearanceCount(idje.getAsString(), countje.getAsInt());
                    }
                }
            }
        });

        // Closes this page, then opens IconOrderActivity. The intent carries optional channel
        // fields: fixed, channel_icon, channel_id and channel_name. When data.icon exists, it also
        // carries an IconInfoDto built from icon_id, icon_url and price. Each channel field is
        // optional, but the icon object must hold all three keys.
        mWvJsBridge.registerHandler("icon_buy", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "icon_buy, data :" + data);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishWebViewPage(mContext);
                        Intent iconIntent = new Intent(mContext.getActivity(), IconOrderActivity.class);
                        if (data != null) {
                            JsonElement channelInfo = getJsonElementFromCallbackString(data, "data.channel");
                            JsonElement iconInfo = getJsonElementFromCallbackString(data, "data.icon");
                            if (channelInfo != null) {
                                JsonElement fixed = channelInfo.getAsJsonObject().get("fixed");
                                if (fixed != null) {
                                    iconIntent.putExtra("fixed", fixed.getAsBoolean());
                                }

                                JsonElement avatar = channelInfo.getAsJsonObject().get("channel_icon");
                                if (avatar != null) {
                                    iconIntent.putExtra("channel_icon", avatar.getAsString());
                                }

                                JsonElement channelId = channelInfo.getAsJsonObject().get("channel_id");
                                if (channelId != null) {
                                    // Stored as the decimal text of the long, so both 42 and "42"
                                    // become "42".
                                    iconIntent.putExtra("channel_id", String.valueOf(channelId.getAsLong()));
                                }

                                JsonElement channelName = channelInfo.getAsJsonObject().get("channel_name");
                                if (channelName != null) {
                                    iconIntent.putExtra("channel_name", channelName.getAsString());
                                }
                            }

                            if (iconInfo != null) {
                                IconInfoDto iconData = new IconInfoDto();
                                iconData.id = iconInfo.getAsJsonObject().get("icon_id").getAsInt();
                                iconData.icon_url = iconInfo.getAsJsonObject().get("icon_url").getAsString();
                                iconData.price = iconInfo.getAsJsonObject().get("price").getAsFloat();
                                iconIntent.putExtra("icon_data", iconData);
                            }
                        }

                        mContext.getActivity().startActivity(iconIntent);
                    }
                });

            }
        });

        // Closes this page, then opens IconShopActivity with channel_id (as decimal text) and
        // channel_name when the message has them.
        mWvJsBridge.registerHandler("icon_shop", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "icon_shop, data :" + data);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishWebViewPage(mContext);
                        Intent iconIntent = new Intent(mContext.getActivity(), IconShopActivity.class);
                        if (data != null) {
                            JsonElement channelId = getJsonElementFromCallbackString(data, "data.channel_id");
                            JsonElement channelName = getJsonElementFromCallbackString(data, "data.channel_name");
                            if (channelId != null) {
                                iconIntent.putExtra("channel_id", String.valueOf(channelId.getAsLong()));
                            }
                            if (channelName != null) {
                                iconIntent.putExtra("channel_name", channelName.getAsString());
                            }
                        }

                        mContext.getActivity().startActivity(iconIntent);
                    }
                });

            }
        });

        // Posts the close so it runs on the handler thread after the current bridge call returns.
        mWvJsBridge.registerHandler("finish", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "finish, data :" + data);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishWebViewPage(mContext);
                    }
                });

            }
        });

        // Logs in with data.user and data.token, or with nulls when data.user is missing; the
        // token is read only when a user is present. It sends an analytics event whose title comes
        // from data.loginType: "login" and "register" map to fixed labels, other values pass
        // through as given, and a missing type uses a web-login label. It sets login_called so
        // beforeFinishWebView restarts the home screen, then republishes the window settings.
        mWvJsBridge.registerHandler("login", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "login, data :" + data);
                final JsonElement oje = getJsonElementFromCallbackString(data, "data.user");
                final JsonElement loginTypeJE = getJsonElementFromCallbackString(data, "data.loginType");

                final LoginUserDto u = oje == null || oje.isJsonNull() ? null : mGson.fromJson(oje, LoginUserDto.class);
                String token = null;
                if (u != null) {
                    token = getJsonElementFromCallbackString(data, "data.token").getAsString();
                }
                SameApplication.sameApp.doLogin(token, u);
                if (loginTypeJE != null && !loginTypeJE.isJsonNull()) {
                    String eventTitle = loginTypeJE.getAsString();
                    if ("login".equalsIgnoreCase(eventTitle)) {
                        eventTitle = "登入";
                    } else if ("register".equalsIgnoreCase(eventTitle)) {
                        eventTitle = "注册";
                    }
                    SameAnalyticHelper.sendEvent(true, "app", eventTitle);
                } else {
                    SameAnalyticHelper.sendEvent(true, "app", "网页登入");
                }
                mContext.getWebViewResultIntent().putExtra("login_called", true);
                if (mContext.getWebView() != null) {
                    putSameSettingsToWebView(mContext.getWebView(), mContext);
                }
            }
        });

        // Lets the page issue HTTP calls that carry the app's headers; data holds url and optional
        // params, headers and method. The method defaults to POST when params exist and GET
        // otherwise. Any unrecognised name falls back to GET. The page is answered {text, headers,
        // status} on success or {error} on failure.
        mWvJsBridge.registerHandler("request", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "request, data :" + data);
                JsonObject dataJsonObject = getJsonElementFromCallbackString(data, "data").getAsJsonObject();
                final String url = dataJsonObject.get("url").getAsString();
                LogUtils.i(TAG, "webview request: " + url);
                JsonElement paramsJsonElement = dataJsonObject.has("params") ? dataJsonObject.get("params") : null;
                // JSON null params are treated as absent, so {params:null} with no method still
                // becomes a GET.
                if (paramsJsonElement != null && paramsJsonElement.isJsonNull()) {
                    paramsJsonElement = null;
                }
                JsonObject headers = dataJsonObject.has("headers") ? dataJsonObject.get("headers").getAsJsonObject() : null;
                String method = dataJsonObject.has("method") ? dataJsonObject.get("method").getAsString() : null;

                if (method == null) {
                    method = paramsJsonElement != null ? "POST" : "GET";
                } else {
                    method = method.toUpperCase();
                }

                // Headers are layered in this order, later ones overriding earlier ones:
                // Accept-Encoding, then the app headers for the URL, then a generated request id,
                // then the page's own headers.
                Map<String, String> allHeaders = new HashMap<>();
                allHeaders.put("Accept-Encoding", "UTF-8");
                for (Map.Entry<String, String> e : HttpAPI.getHeaders(url).entrySet()) {
                    allHeaders.put(e.getKey(), e.getValue());
                }
                // Each request gets a random UUID id unless the app headers already supplied a
                // non-empty one; the page's headers below can still replace it.
                if (allHeaders.get("X-Same-Request-ID") == null || StringUtils.isEmpty(allHeaders.get("X-Same-Request-ID"))) {
                    String requestUUID = UUID.randomUUID().toString();
                    allHeaders.put("X-Same-Request-ID", requestUUID);

                }
                if (headers != null) {
                    for (Map.Entry<String, JsonElement> e : headers.entrySet()) {
                        allHeaders.put(e.getKey(), e.getValue().getAsString());
                    }
                }

                // method was upper-cased above when given, so "patch" maps to PATCH, while a name
                // outside this list such as "TRACE" stays GET.
                int methodValue = Request.Method.GET;
                if ("POST".equalsIgnoreCase(method)) {
                    methodValue = Request.Method.POST;
                } else if ("PUT".equalsIgnoreCase(method)) {
                    methodValue = Request.Method.PUT;
                } else if ("DELETE".equalsIgnoreCase(method)) {
                    methodValue = Request.Method.DELETE;
                } else if ("OPTIONS".equalsIgnoreCase(method)) {
                    methodValue = Request.Method.OPTIONS;
                } else if ("PATCH".equalsIgnoreCase(method)) {
                    methodValue = Request.Method.PATCH;
                } else if ("HEAD".equalsIgnoreCase(method)) {
                    methodValue = Request.Method.HEAD;
                }
                // For app API URLs, the request is sent to the address returned by
                // resolveSameApiHostWithURL while the Host header carries the host of the real
                // URL. Other URLs are sent unchanged.
                String realURL = Urls.getRealUrl(url);
                String resolvedUrl = realURL;
                if (allHeaders != null && Urls.isSameApiURL(realURL)) {
                    allHeaders.put("Host", Uri.parse(realURL).getHost());
                    resolvedUrl = Urls.getInstance().resolveSameApiHostWithURL(realURL);
                }

                // Inside the listener, request is the listener's own field, which the
                // WebViewStringRequest constructor fills. Through it the response headers and
                // status recorded by parseNetworkResponse can be returned to the page.
                WebViewStringRequest request = new WebViewStringRequest(methodValue, resolvedUrl,
                        new WebViewStringRequest.WebViewStringRequestListener() {
                            @Override
                            public void onResponse(String response) {
                                LogUtils.i(TAG, "webview request done:" + url + " " + response);
                                if (jsCallback != null) {
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("text", response);
                                    map.put("headers", request.responseHeaders);
                                    map.put("status", request.responseStatus);
                                    jsCallback.callback(map);
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // The error text is the Volley message or a fixed fallback. It is
                                // replaced by the response body whenever the server sent one, so a
                                // 400 with body {"code":1} answers error "{\"code\":1}".
                                HashMap<String, String> data = new HashMap<>();
                                data.put("error", StringUtils.isEmpty(error.getMessage()) ? "请求出错" : error.getMessage());

                                String response = "<EMPTY>";
                                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                                    response = new String(error.networkResponse.data);
                                    data.put("error", response);
                                }
                                LogUtils.e(TAG, "Webview request error:" + url + " " + error.getLocalizedMessage() + " " + response);
                                if (jsCallback != null) {
                                    jsCallback.callback(data);
                                }
                                // The body is decoded again as UTF-8 for the API error log, and is
                                // empty text when no response body exists.
                                String responseBody = null;
                                if (error != null) {
                                    try {
                                        if (error.networkResponse != null && error.networkResponse.data != null) {
                                            responseBody = new String(error.networkResponse.data, "UTF-8");
                                        } else {
                                            responseBody = "";
                                        }

                                    } catch (UnsupportedEncodingException e) {
                                        // ignore
                                    }
                                }

                                if (error != null) {
                                    LogUtils.logApiError(request, error.networkResponse, responseBody, error.getLocalizedMessage());
                                } else {
                                    LogUtils.logApiError(request, null, responseBody, error.getLocalizedMessage());
                                }
                            }
                        });

                // A string primitive becomes the raw body. An object becomes multipart when any
                // value is itself an object, and form fields otherwise. So
                // {"a":"1","f":{"path":"/x.jpg"}} sends a text part a and a file part f, while
                // {"a":"1"} is form-encoded as a=1.
                boolean isMultiPart = false;
                if (paramsJsonElement != null) {
                    if (paramsJsonElement.isJsonPrimitive()) {
                        // getAsString on a number primitive returns its text, so params 5 sends
                        // the body "5"; getBody encodes it as UTF-8.
                        String rawBody = paramsJsonElement.getAsString();
                        request.requestRawBody = rawBody;
                    } else {
                        JsonObject paramsJsonObject = paramsJsonElement.getAsJsonObject();

                        // Any object-valued param is treated as a file to upload
                        for (Map.Entry<String, JsonElement> entry : paramsJsonObject.entrySet()) {
                            if (entry.getValue().isJsonObject()) {
                                isMultiPart = true;
                                break;
                            }
                        }

                        if (isMultiPart) {
                            request.multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                            Charset requestUTF8Charset = null;

                            for (Map.Entry<String, JsonElement> e : paramsJsonObject.entrySet()) {
                                AbstractContentBody body = null;
                                if (e.getValue().isJsonObject()) {
                                    JsonObject file = e.getValue().getAsJsonObject();
                                    // A file part needs path. file_name defaults to the file's own
                                    // name and mime_type to application/octet-stream. A missing
                                    // file is logged and skipped, and the remaining parts are
                                    // still sent.
                                    File f = new File(file.get("path").getAsString());
                                    if (f.exists()) {
                                        String fileName = file.has("file_name") ? file.get("file_name").getAsString() : f.getName();
                                        String mimeType = file.has("mime_type") ? file.get("mime_type").getAsString() : "application/octet-stream";
                                        body = new FileBody(f, fileName, mimeType, (String) null);
                                    } else {
                                        LogUtils.e(TAG, "file not exists: " + f.getAbsolutePath());
                                        continue;
                                    }
                                } else {
                                    String value = e.getValue().getAsString();
                                    // The UTF-8 charset is looked up once and reused for later
                                    // fields. If the lookup fails, string fields get no body and
                                    // are skipped with the log below.
                                    if (requestUTF8Charset == null) {
                                        try {
                                            requestUTF8Charset = Charset.forName("utf-8");
                                        } catch (Exception ex) {
                                            LogUtils.e(TAG, "cannot get charset utf-8", ex);
                                        }
                                    }
                                    if (requestUTF8Charset != null) {
                                        try {
                                            body = new StringBody(value, requestUTF8Charset);
                                        } catch (UnsupportedEncodingException ex) {
                                            LogUtils.e(TAG, "cannot create utf-8 string body", ex);
                                            // When the UTF-8 constructor throws, the field is
                                            // retried with StringBody's default charset before
                                            // giving up on it.
                                            try {
                                                body = new StringBody(value);
                                            } catch (UnsupportedEncodingException e1) {
                                                LogUtils.e(TAG, "cannot create string body", e1);
                                            }
                                        }
                                    }
                                }

                                if (body != null) {
                                    request.multiPartEntity.addPart(e.getKey(), body);
                                } else {
                                    LogUtils.e(TAG, "cannot get field body for: " + e.getKey());
                                }
                            }
                        } else {
                            // Form values go through getAsString, so numbers and booleans are sent
                            // as text. The Content-Type header is set explicitly because the
                            // merged headers are handed to the request below.
                            request.requestParams = new HashMap<>();
                            for (Map.Entry<String, JsonElement> e : paramsJsonObject.entrySet()) {
                                request.requestParams.put(e.getKey(), e.getValue().getAsString());
                            }
                            allHeaders.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                        }
                    }
                }
                // Multipart uploads get the larger timeout value, 300000, against 120000 for every
                // other request.
                if(isMultiPart){
                    HttpAPI.setRequestTimeout(request, isMultiPart, "300000");
                }else {
                    HttpAPI.setRequestTimeout(request, isMultiPart, "120000");

                }


                // Assigned after the body decisions so the form Content-Type added above is
                // included; getHeaders merges these over Volley's own headers.
                request.reqeustHeaders = allHeaders;

                // Queued through HttpAPI; the page is answered later from the listener, never from
                // this method.
                HttpAPI.addRequest(request, null);

            }
        });

        mWvJsBridge.registerHandler("handleResponse", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        LogUtils.i(TAG, "handleResponse: " + data);
                        JsonElement json = WebViewCommonHandlers.getJsonElementFromCallbackString(data, "data.response");
                        String url = null;
                        if (getJsonElementFromCallbackString(data, "data.url") != null) {
                            url = WebViewCommonHandlers.getJsonElementFromCallbackString(data, "data.url").getAsString();
                        }

                        if (!StringUtils.isEmpty(url)) {

                            JsonObject root = null;

                            if (json != null) {
                                root = json.getAsJsonObject();
                            }

                            if (root == null) {
                                ToastUtil.showToast(SameApplication.getAppContext(), "请求失败，请稍后重试", Toast.LENGTH_LONG);
                            } else {
                                int code = 0;
                                String detail = null;
                                if (root != null && root.has("code")) {
                                    code = root.get("code").getAsInt();
                                }
                                if (code != 0) {
                                    if (root.has("detail")) {
                                        detail = root.get("detail").getAsString();
                                    } else if (root.has("error")) {
                                        ApiV3ResponseError apiError = gson.fromJson(root.getAsJsonObject("error"), ApiV3ResponseError.class);
                                        detail = apiError.message;
                                    }
                                }
                                if (StringUtils.isNotEmpty(detail)) {
                                    ToastUtil.showToast(SameApplication.getAppContext(), detail, Toast.LENGTH_LONG);
                                }
                                RemoteActionEvent remoteActionEvent = new RemoteActionEvent();
                                if (root.has("actions") && remoteActionEvent != null) {
                                    remoteActionEvent.mData = gson.fromJson(root.get("actions").getAsJsonObject(), RemoteActionDto.class);
                                    if (remoteActionEvent.mData != null && TextUtils.isEmpty(remoteActionEvent.mData.id)) {
                                        remoteActionEvent.mData.id = Uri.parse(url).getPath();
                                    }
                                    if (remoteActionEvent.mData != null) {
                                        EventBus.getDefault().post(remoteActionEvent);
                                    }
                                }
                            }
                        }

                    }
                });
            }
        });

        mWvJsBridge.registerHandler("requestMedia", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                // Starts a picker by data.type and keeps the callback for the result. photo opens
                // camera or gallery with the no_* options from data and is answered by
                // onRequestedCameraOrGalleryImage. music, movie and channel open search or choose
                // activities that onActivityResult answers under their request codes. audio uses
                // the separate recording callback, and an unknown type clears the stored callback
                // without answering.
                String type = getJsonElementFromCallbackString(data, "data.type").getAsString();
                if (type != null) {
                    mRequestMediaJSCallback = jsCallback;
                    if ("photo".equals(type)) {
                        ChannelPostingConfigDto posting = getDataFromCallbackString(data, ChannelPostingConfigDto.class);
                        Abstract.ImageRequestOptions imageOptions = new Abstract.ImageRequestOptions();
                        if (posting != null) {
                            imageOptions.noBackCamera = posting.no_back_camera;
                            imageOptions.noFrontCamera = posting.no_front_camera;
                            imageOptions.noGallery = posting.no_gallery;
                            imageOptions.noCrop = posting.no_crop;
                            imageOptions.noFilter = posting.no_filter;
                        }
                        Abstract.requestCameraOrGalleryImage(mContext.getActivity(), imageOptions);
                    } else if ("music".equals(type)) {
                        SearchMusicActivity.startForResult(mContext.getActivity(), REQUEST_CODE_REQUEST_MUSIC, SearchMusicActivity.prepareIntent(mContext.getActivity()).putExtra("channel_id", 995L));
                    } else if ("movie".equals(type)) {
                        SearchMovieActivity.startForResult(mContext.getActivity(), REQUEST_CODE_REQUEST_MOVIE, SearchMovieActivity.prepareIntent(mContext.getActivity()));
                    } else if ("channel".equals(type)) {
						ChooseChannelActivity.startForResult(mContext.getActivity(), REQUEST_CODE_REQUEST_CHANNEL, ChooseChannelActivity.prepareIntent(mContext.getActivity()));
					} else if ("audio".equals(type)) {
                        mRequestMediaJSCallback = null;
                        requestRecordAudio(mContext, data, jsCallback);
                    } else {
                        mRequestMediaJSCallback = null;
                    }
                }
            }
        });

        // Only "profile_updated" is acted on. It clears the local profile-empty flag and, when
        // data.data.user_id equals the logged-in user's id, refetches the profile; a missing
        // user_id counts as 0. Other names are ignored, and the page gets no answer.
        mWvJsBridge.registerHandler("sendNotification", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "sendNotification, data :" + data);
                final String name = getJsonElementFromCallbackString(data, "data.name").getAsString();
                JsonElement jeData = getJsonElementFromCallbackString(data, "data.data");

                if ("profile_updated".equals(name)) {
                    LocalUserInfoUtils.getSharedInstance().setProfileEmpty(false);
                    if (jeData != null) {
                        LogUtils.i(TAG, "检查需要更新当前用户profile: " + jeData.toString());
                        int userId = 0;
                        JsonObject jobject = jeData.getAsJsonObject();
                        if (jobject.has("user_id")) {
                            userId = jobject.get("user_id").getAsInt();
                        }
                        if (userId == LocalUserInfoUtils.getUserInfo().getUserId()) {
                            LogUtils.i(TAG, "确实需要更新当前用户profile " + userId);
                            LocalUserInfoUtils.getSharedInstance().fetchProfile();
                        }
                    }
                }
            }
        });

        // Answers a map holding only the requested keys this code knows, push_token and device_id,
        // matched case-insensitively and stored under the key exactly as sent. Unknown keys and
        // null values are left out, so ["device_id","foo"] answers with only device_id.
        mWvJsBridge.registerHandler("getConfigs", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, "getConfigs, data :" + data);
                JsonArray keys = getJsonElementFromCallbackString(data, "data.keys").getAsJsonArray();
                final HashMap<String, Object> result = new HashMap<String, Object>();
                for (int i = keys.size() - 1; i > -1; i--) {
                    String key = keys.get(i).getAsString();
                    String value = null;
                    if ("push_token".equalsIgnoreCase(key)) {
                        value = VersionUtils.getPushToken();
                    } else if ("device_id".equalsIgnoreCase(key)) {
                        value = SameApplication.getDeviceId_2();
                    }

                    if (value != null) {
                        result.put(key, value);
                    }
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        jsCallback.callback(result);
                    }
                });
            }
        });

        // Answers with a recent enough fix or waits for one. data.accuracy and data.age default to
        // 1000 and 300 when missing or not above 0.001. The passive provider is ignored. With no
        // LocationManager or no other enabled provider, it answers an error object at once.
        mWvJsBridge.registerHandler("requestLocation", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                LogUtils.i(TAG, data);
                mRequestLocationJSCallback = jsCallback;
                if (mRequestLocationJSCallback != null) {
                    WebViewRequestLocationDto dto = getDataFromCallbackString(data, WebViewRequestLocationDto.class);
                    if (dto == null) {
                        dto = new WebViewRequestLocationDto();
                    }
                    if (dto.accuracy <= 0.001f) {
                        dto.accuracy = 1000;
                    }
                    if (dto.age <= 0.001f) {
                        dto.age = 5 * 60;
                    }
                    // age is turned into milliseconds, so 300 seconds becomes 300000 ms. The value
                    // serves both as the staleness limit below and as the minimum time between
                    // updates.
                    long age = (long) (dto.age * 1000);
                    LocationManager mLocationManager = mContext.getActivity() == null ? null : (LocationManager) mContext.getActivity().getSystemService(Context.LOCATION_SERVICE);
                    if (mLocationManager == null) {
                        mRequestLocationJSCallback.callback(new WebViewRequestLocationResultDto("无法定位"));
                        mRequestLocationJSCallback = null;
                    } else {
                        List<String> providers = mLocationManager.getProviders(true);
                        if (providers != null && providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                            providers.remove(LocationManager.PASSIVE_PROVIDER);
                        }
                        if (providers != null && providers.size() > 0) {
                            final LocationManager manager = mLocationManager;
                            Criteria criteria = new Criteria();
                            criteria.setAccuracy(Criteria.ACCURACY_FINE);
                            criteria.setAltitudeRequired(false);//不要求海拔
                            criteria.setBearingRequired(false);//不要求方位
                            criteria.setCostAllowed(true);//允许有花费
                            criteria.setPowerRequirement(Criteria.POWER_LOW);//低功耗
                            String provider = mLocationManager.getBestProvider(criteria, true);
                            LogUtils.d(TAG, "provider:" + provider);
                            Location location = mLocationManager.getLastKnownLocation(provider);
                            // A last fix is fresh when its time plus age is later than now; with
                            // age 300000 ms, a fix taken four minutes ago is returned at once.
                            if (location != null && (location.getTime() + age) > System.currentTimeMillis()) {
                                mRequestLocationJSCallback.callback(new WebViewRequestLocationResultDto(location));
                                mRequestLocationJSCallback = null;
                            } else {
                                // The page and listener are remembered so beforeFinishWebView can
                                // unregister the updates if the page closes before a fix arrives;
                                // accuracy is passed as the minimum distance in metres.
                                requestLocationWebView = new WeakReference<>(mContext);
                                manager.requestLocationUpdates(provider, age, dto.accuracy,
                                        requestLocationListener = new LocationListener() {
                                            @Override
                                            public void onLocationChanged(Location location) {
                                                if (mRequestLocationJSCallback != null) {
                                                    mRequestLocationJSCallback.callback(new WebViewRequestLocationResultDto(location));
                                                    mRequestLocationJSCallback = null;
                                                }

                                                // Updates stop after the first fix, whether or not a
                                                // callback was still waiting, so one request yields
                                                // at most one answer.
                                                manager.removeUpdates(this);
                                            }

                                            @Override
                                            public void onStatusChanged(String provider, int status, Bundle extras) {

                                            }

                                            @Override
                                            public void onProviderEnabled(String provider) {

                                            }

                                            @Override
                                            public void onProviderDisabled(String provider) {

                                            }
                                        });
                            }
                        } else {
                            mRequestLocationJSCallback.callback(new WebViewRequestLocationResultDto("无法定位"));
                            mRequestLocationJSCallback = null;
                        }

                    }

                }
            }
        });

        // data.title is shown as a long toast, and an empty title shows nothing.
        mWvJsBridge.registerHandler("showTSMessage", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                String message = getJsonElementFromCallbackString(data, "data.title").getAsString();
                if (StringUtils.isNotEmpty(message)) {
                    ToastUtil.showToast(mContext.getActivity(), message, Toast.LENGTH_LONG);
                }

            }
        });

        // Shows the host's blocking state on the handler thread; the page gets no answer.
        mWvJsBridge.registerHandler("showBlocking", new WebViewJavascriptBridge.WVJBHandler() {

            @Override
            public void handle(String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mContext.showBlocking();
                    }
                });
            }
        });

        // Passes the optional data.message with a null title to the host; a missing message passes
        // null.
        mWvJsBridge.registerHandler("hideBlocking", new WebViewJavascriptBridge.WVJBHandler() {

            @Override
            public void handle(final String data, WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String message = null;
                        JsonElement messageElement = getJsonElementFromCallbackString(data, "data.message");
                        if (messageElement != null) {
                            message = messageElement.getAsString();
                        }
                        mContext.hideBlocking(null, message);
                    }
                });
            }
        });

        // Decodes data.room into a chat room. If decoding throws, the empty room built first
        // stays; that room, like a missing data.room, has no room_id, so the page is answered with
        // an error. With a room_id, the chat service resets the current room and shows it, and no
        // success answer is sent.
        mWvJsBridge.registerHandler("showChatroom", new WebViewJavascriptBridge.WVJBHandler() {
            @Override
            public void handle(final String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatroomDtoCluster.Chatroom room = new ChatroomDtoCluster().new Chatroom();
                        try {
                            Gson gson = GsonHelper.getGson();
                            room = gson.fromJson(getJsonElementFromCallbackString(data, "data.room"), ChatroomDtoCluster.Chatroom.class);
                        } catch (Exception ex) {

                        }

                        if (room != null && StringUtils.isNotEmpty(room.room_id)) {
                            LogUtils.i(TAG, "web打开聊天室 " + room.room_id);
                            ChatServiceManager.getInstance().resetCurrentChatroomAndShow(room, mContext.getActivity());
                        } else {
                            if (jsCallback != null) {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("error", "房间信息有误");
                                jsCallback.callback(map);
                            }
                        }

                    }
                });
            }
        });

    }

    /**
     * Opens the song picker without awaiting a result.
     */
    private static void requestRadioSongAction(WebViewPage context, RadioRequestDto requestRadio) {

        Intent i = new Intent(context.getActivity(), RadioSelectSongActivity.class);
        i.putExtra("channel_id", requestRadio.channel_id);
        i.putExtra("radio_request", requestRadio);
        context.getActivity().startActivity(i);

    }

    /**
     * Removes every child whose tag equals the id as decimal text. It scans from the end so
     * removals do not shift indices still to be visited. Id 0 is a no-op, so a button added with
     * id 0 never replaces an earlier one.
     */
    static void removeActionButton(WebViewPage mContext, WebViewJavascriptBridge mWvJsBridge, int id) {
        if (id != 0) {
            LinearLayout ll = mContext.getWebViewActionBarContainer();
            if (ll != null) {
                for (int i = ll.getChildCount() - 1; i > -1; i--) {
                    View v = ll.getChildAt(i);
                    if (Integer.toString(id).equals(v.getTag())) {
                        ll.removeViewAt(i);
                    }
                }
            }
        }
    }

    /**
     * Shows the widget only when the page asked for it and current playback belongs to
     * refrencePath, pointing the widget at that path. In every other case the widget is hidden. A
     * host without a widget view is left untouched.
     */
    static void showMediaPlayControl(WebViewPage mContext, boolean showMediaControl, String refrencePath) {
        MusicWidgetView widgetView = mContext.getMediaWidgetView();
        if (widgetView != null) {
            LogUtils.d(TAG, " showMediaPlayControl " + showMediaControl + " refrencePath: " + refrencePath + " now playing: " + MediaPlaybackCenter.getInstance().nowPlayingReferencePath());
            if (showMediaControl && MediaPlaybackCenter.getInstance().isPlayingWithRefrencePath(refrencePath)) {
                widgetView.setRefrencePath(refrencePath);
                widgetView.setVisibility(View.VISIBLE);
                LogUtils.i(TAG, "音乐 widgetView " + widgetView.toString());
            } else {
                widgetView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Only logs when the host has no title view.
     */
    static void setNaviTitle(WebViewPage mContext, String title) {
        TextView titleTv = mContext.getTitleTextView();
        if (titleTv != null) {
            titleTv.setText(title);
        } else {
            LogUtils.i(TAG, "找不到titleView, Cannot setNaviTitle");
        }
    }

    /**
     * Builds a text button for the action bar and replaces any existing button with the same
     * non-zero id. An id of 0 becomes childCount+1, so with two children present it becomes 3. The
     * text colour copies the first view of theme part 1, taking its text colour or its solid
     * background, and otherwise uses the app's text_blue.
     */
    static void addActionButton(final WebViewPage mContext, WebViewJavascriptBridge mWvJsBridge, WebViewActionButtonDto button) {
        if (button != null) {
            removeActionButton(mContext, mWvJsBridge, button.id);
            LinearLayout ll = mContext.getWebViewActionBarContainer();
            if (ll != null) {
                TextView tv = new TextView(ll.getContext());
                tv.setText(button.title);
                // The id is assigned after the removal above, so a generated id never removes an
                // existing button.
                if (button.id == 0) {
                    button.id = ll.getChildCount() + 1;
                }
                tv.setTag(Integer.toString(button.id));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag is read at click time and inserted unquoted into the script, so
                        // the page receives the id as a number in the same-action-button event.
                        String id = (String) v.getTag();
                        if (mContext != null && mContext.getWebView() != null) {
                            mContext.getWebView().loadUrl(
                                    String.format("javascript:var _sevt=document.createEvent('Events');_sevt.initEvent('same-action-button');_sevt.detail=%s;document.dispatchEvent(_sevt);",
                                            id));
                        }
                    }
                });
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                List<View> themePart1 = mContext.getNativeViews(1);
                int color = mContext.getActivity().getResources().getColor(R.color.text_blue);
                if (themePart1 != null && themePart1.size() >= 1) {
                    View v = themePart1.get(0);
                    if (v instanceof TextView) {
                        color = ((TextView) v).getTextColors().getDefaultColor();
                    } else if (v.getBackground() instanceof ColorDrawable) {
                        color = ((ColorDrawable) v.getBackground()).getColor();
                    }
                }

                tv.setTextColor(color);
                tv.setGravity(Gravity.CENTER);
                // 3 dp of horizontal padding is converted to pixels for the current screen
                // density.
                int padding = (int) Utils.convertDpToPixel(3f);
                tv.setPadding(padding, 0, padding, 0);
                ll.addView(tv, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Shows a dialog from {data:{title, desc, options:[{title, id}]}}. With desc, title is the
     * dialog title and desc the message; without desc, the title becomes the message and no title
     * is shown. Each option's click fires same-action-button with a quoted detail: the option's
     * id, or its index when it has none. So [{title:"A"},{title:"B",id:"x"}] sends '0' and 'x'. No
     * options gives a null button array.
     */
    static void showDialogButtons(final WebViewPage mContext, WebViewJavascriptBridge mWvJsBridge, String data) {
        JsResponseDto resultDto = null;
        try {

            resultDto = mGson.fromJson(data, JsResponseDto.class);

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (resultDto != null && resultDto.getData() != null) {


            JsonElement options = getJsonElementFromCallbackString(data, "data.options");
            final String title = resultDto.getData().getTitle();
            final String desc = resultDto.getData().getDesc();
            final String id = resultDto.getData().getId() == null ? null : resultDto.getData().getId();
            DialogUtils.DialogButton[] buttons = null;
            if (options != null && options.isJsonArray()) {
                buttons = new DialogUtils.DialogButton[options.getAsJsonArray().size()];
                for (int i = 0; i < options.getAsJsonArray().size(); i++) {
                    final JsonElement btn = options.getAsJsonArray().get(i);
                    // Each option is serialised and parsed again to reuse the path lookup, and
                    // every option must carry a title.
                    final String btnTitle = WebViewCommonHandlers.getJsonElementFromCallbackString(btn.toString(), "title").getAsString();
                    final JsonElement titleElement = WebViewCommonHandlers.getJsonElementFromCallbackString(btn.toString(), "id");
                    final String btnId = "" + i;
                    final String btnDetail = (titleElement != null) ? titleElement.getAsString() : btnId;
                    buttons[i] = new DialogUtils.DialogButton() {

                        @Override
                        public String getTitle() {
                            return btnTitle;
                        }

                        @Override
                        public void onClick(Dialog dialog) {
                            if (mContext != null && mContext.getWebView() != null) {
                                LogUtils.i(TAG, "Click dialog button:" + btnDetail);
                                mContext.getWebView().loadUrl(
                                        String.format("javascript:var _sevt=document.createEvent('Events');_sevt.initEvent('same-action-button');_sevt.detail='%s';document.dispatchEvent(_sevt);",
                                                btnDetail));
                            }
                        }
                    };
                }
            }
            DialogUtils.showDialog(mContext.getActivity(), true, true, desc == null ? null : title, desc == null ? title : desc, buttons);
        }
    }

    /**
     * Decodes the message's data member into clazz; the result is null when the root is not an
     * object or has no data.
     */
    static <T> T getDataFromCallbackString(String string, Class<T> clazz) {
        JsonElement root = getJsonRootElementFromCallbackString(string);
        return getDataFromCallbackRootElement(root, clazz);
    }

    /**
     * root must not be null. A JSON null data member decodes to null through Gson.
     */
    static <T> T getDataFromCallbackRootElement(JsonElement root, Class<T> clazz) {
        T result = null;
        if (root.isJsonObject()) {
            JsonObject rootObject = root.getAsJsonObject();
            if (rootObject.has("data")) {
                JsonElement data = rootObject.get("data");
                result = gson.fromJson(data, clazz);
            }
        }

        return result;
    }

    /**
     * An empty path makes the lookup return the whole parsed message.
     */
    static JsonElement getJsonRootElementFromCallbackString(String string) {
        return getJsonElementFromCallbackString(string, null);
    }

    /**
     * Walks a dot-separated path through nested objects, so "data.url" on {"data":{"url":"u"}}
     * gives the primitive "u". It returns null for an empty string, when a step meets a
     * non-object, or when a key is missing, and an empty path returns the root. A key holding JSON
     * null returns JsonNull rather than null, which is why callers also test isJsonNull.
     */
    static JsonElement getJsonElementFromCallbackString(String string, String path) {
        JsonElement result = null;
        if (!StringUtils.isEmpty(string)) {
            String[] paths = StringUtils.isEmpty(path) ? new String[0] : path.split("\\.");
            result = new JsonParser().parse(string);

            for (int i = 0; i < paths.length; i++) {
                if (!result.isJsonObject()) {
                    return null;
                }
                JsonObject object = result.getAsJsonObject();
                String name = paths[i];
                if (!object.has(name)) {
                    return null;
                } else {
                    result = object.get(name);
                }
            }
        }
        return result;
    }

    /**
     * The single pending recording. While recordAudioJSCallback is set, new recording requests are
     * refused until onActivityResult answers it or beforeFinishWebView clears it for the page that
     * owns it.
     */
    static WeakReference<WebViewPage> recordAudioWebView;
    static WebViewJavascriptBridge.WVJBResponseCallback recordAudioJSCallback;

    /**
     * Reads min_duration and max_duration, defaulting to 1 and 15*60 = 900, and passes them
     * unchanged to AudioRecordActivity. The check and launch are posted to a Handler on the
     * calling thread's looper. While a recording callback is pending, a new request is answered
     * with null at once.
     */
    private static void requestRecordAudio(final WebViewPage mContext, String data, final WebViewJavascriptBridge.WVJBResponseCallback jsCallback) {
        JsonElement minDurationJE = getJsonElementFromCallbackString(data, "data.min_duration");
        final int minDuration = minDurationJE == null || minDurationJE.isJsonNull() ? 1 : minDurationJE.getAsInt();

        JsonElement maxDurationJE = getJsonElementFromCallbackString(data, "data.max_duration");
        final int maxDuration = maxDurationJE == null || maxDurationJE.isJsonNull() ? 15 * 60 : maxDurationJE.getAsInt();

        new Handler().post(new Runnable() {

            @Override
            public void run() {
                if (recordAudioJSCallback != null) {
                    LogUtils.e(TAG, "已经在用webview录音了，不能再录音。");
                    jsCallback.callback(null);
                } else {
                    recordAudioJSCallback = jsCallback;
                    recordAudioWebView = new WeakReference<>(mContext);
                    Intent i = new Intent(mContext.getActivity(), AudioRecordActivity.class);
                    i.putExtra("min_duration", minDuration);
                    i.putExtra("max_duration", maxDuration);
                    startActivityForResult(mContext, i, REQUEST_CODE_RECORD_AUDIO);
                }
            }
        });
    }

    /**
     * Routes results for this class's request codes to the stored callbacks. It returns true when
     * the result was consumed and false for unknown codes. Music, movie and channel results clear
     * the media callback even on cancel, without answering it. A share or auth result with no
     * pending callback returns false so the host can handle it.
     */
    public static boolean onActivityResult(final WebViewPage mContext, int request, int result, Intent data) {
        boolean handled = false;
        if (request == REQUEST_CODE_REQUEST_SHARE) {
            if (mRequestShareJSCallback == null) {

            } else {
                // Without a share_resp extra the result is left unhandled. result is reported true
                // only when errCode is 0.
                BaseJSRespDto resp = data == null ? null : (BaseJSRespDto) data.getSerializableExtra("share_resp");
                if (resp == null) {
                    handled = false;
                } else {
                    LogUtils.d(TAG, "REQUEST_CODE_REQUEST_SHARE resp:" + GsonHelper.getGson().toJson(resp));
                    handled = doRequsetShareCallback(resp.id, (resp.errCode == 0));
                }
            }
        } else if (request == REQUEST_CODE_REQUEST_WXAUTH) {
            if (mRequestWXAuthJSCallback == null) {
                //不做什么
            } else {
                WXJSRespDto resp = (WXJSRespDto) data.getSerializableExtra("wx_resp");
                LogUtils.d(TAG, "REQUEST_CODE_REQUEST_WXAUTH resp:" + resp);
                handled = true;
                Map<String, Object> wxResp = new HashMap<String, Object>();
                wxResp.put("appid", resp.appid);
                wxResp.put("code", resp.code);
                wxResp.put("country", resp.country);
                wxResp.put("lang", resp.lang);
                wxResp.put("state", resp.state);
                wxResp.put("url", resp.url);
                wxResp.put("errCode", resp.errCode);
                mRequestWXAuthJSCallback.callback(wxResp);
                mRequestWXAuthJSCallback = null;
            }
        } else if (request == REQUEST_CODE_START_NEW_WEBVIEW) {
            // When the child sets "all", this page marks "all" too so its own opener also reloads,
            // then reloads itself; "previous" reloads only this page. Pages whose URL already has
            // auto-reload skip the reload here, since onStart reloads such pages.
            String reloadMode = data != null ? data.getStringExtra("auto_reload") : null;
            if ("all".equals(reloadMode) || "previous".equals(reloadMode)) {
                if ("all".equals(reloadMode)) {
                    mContext.getWebViewResultIntent().putExtra("auto_reload", "all");
                }
                if (!WebViewCommonHandlers.isAutoRefresh(mContext)) {
                    mContext.reloadWebView();
                }
            }
            handled = true;
        } else if (request == REQUEST_CODE_RECORD_AUDIO) {
            if (recordAudioJSCallback != null) {
                if (result != Activity.RESULT_OK) {
                    recordAudioJSCallback.callback(null);
                    recordAudioJSCallback = null;
                    recordAudioWebView = null;
                    handled = true;
                } else {
                    // A successful recording carries audio_path, a waveform file path and a meta
                    // JSON string. Failing to read the waveform or decode the meta answers null
                    // and frees the recording slot.
                    String audioPath = data.getStringExtra("audio_path");
                    String rawWf = "";
                    try {
                        rawWf = FileUtils.readTextFile(new File(data.getStringExtra("waveform")));
                    } catch (IOException ex) {
                        LogUtils.e(TAG, "cannot read waveform file", ex);
                        ToastUtil.showToast(mContext.getActivity(), "咦，波形文件没找到", Toast.LENGTH_SHORT);
                        recordAudioJSCallback.callback(null);
                        recordAudioJSCallback = null;
                        recordAudioWebView = null;
                        return true;
                    }
                    SenseAudioMetaDto meta = WebViewCommonHandlers.mGson.fromJson(data.getStringExtra("meta"), SenseAudioMetaDto.class);
                    if (meta == null) {
                        ToastUtil.showToast(mContext.getActivity(), "咦，音频属性丢失了", Toast.LENGTH_SHORT);
                        recordAudioJSCallback.callback(null);
                        recordAudioJSCallback = null;
                        recordAudioWebView = null;
                        handled = true;
                    } else {
                        SenseAudioWaveformDto wf = WebViewCommonHandlers.mGson.fromJson(rawWf, SenseAudioWaveformDto.class);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("sample_rate", meta.sample_rate);
                        map.put("duration", meta.duration);
                        map.put("url", Uri.fromFile(new File(audioPath)).toString());
                        map.put("path", audioPath);
                        map.put("waveform", String.format("[%s]", wf.samples));
                        recordAudioJSCallback.callback(map);
                        recordAudioJSCallback = null;
                        recordAudioWebView = null;
                        handled = true;
                    }
                }
            }
        } else if (REQUEST_CODE_REQUEST_MUSIC == request) {
            if (result == Activity.RESULT_OK) {
                if (mRequestMediaJSCallback != null) {
                    SearchMusicItemDto musicItemDto = (SearchMusicItemDto) data.getSerializableExtra("choose_music");
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("album_art_url", musicItemDto.getAlbum_art_url());
                    resultMap.put("album", musicItemDto.getAlbum());
                    resultMap.put("artist", musicItemDto.getArtist());
                    resultMap.put("id", musicItemDto.getId());
                    resultMap.put("name", musicItemDto.getTitle());
                    resultMap.put("source_url", musicItemDto.getSource_url());
                    mRequestMediaJSCallback.callback(resultMap);
                }
            }
            mRequestMediaJSCallback = null;
            handled = true;
        } else if (REQUEST_CODE_REQUEST_MOVIE == request) {
            if (result == Activity.RESULT_OK) {
                if (mRequestMediaJSCallback != null) {
                    SearchMovieResultDto resultMovie = (SearchMovieResultDto) data.getSerializableExtra("choose_movie");
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("episode", resultMovie.getEpisode());
                    resultMap.put("id", resultMovie.getId());
                    resultMap.put("img", resultMovie.getImg());
                    resultMap.put("sub_title", resultMovie.getSub_title());
                    resultMap.put("title", resultMovie.getTitle());
                    resultMap.put("type", "movie");
                    resultMap.put("url", resultMovie.getUrl());
                    resultMap.put("year", resultMovie.getYear());
                    mRequestMediaJSCallback.callback(resultMap);
                }
            }
            mRequestMediaJSCallback = null;
            handled = true;
        } else if (REQUEST_CODE_REQUEST_CHANNEL == request) {
            if (result == Activity.RESULT_OK) {
                if (mRequestMediaJSCallback != null) {
                    String channelId = data.getStringExtra("channel_id");
                    String channelAvatar = data.getStringExtra("channel_icon");
                    String channelName = data.getStringExtra("channel_name");
                    String channelDescription = data.getStringExtra("channel_description");
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("description", channelDescription);
                    resultMap.put("id", channelId);
                    resultMap.put("name", channelName);
                    resultMap.put("icon", channelAvatar);
                    mRequestMediaJSCallback.callback(resultMap);
                }
            }
            mRequestMediaJSCallback = null;
            handled = true;
        } else if (request == REQUEST_CODE_SHARE_LINK_CONTACT) {
            if (data != null && result == Activity.RESULT_OK) {
                // getLongExtra returns 0 when the extra is absent, and the boxed value is unboxed
                // for the comparison with 0.
                Long userid = data.getLongExtra("user_id", 0L);
                if (userid != 0) {
                    JsResponseDto jsResponse = (JsResponseDto) data.getSerializableExtra("jsResponseDto");
                    if (mContext.getActivity() instanceof ChannelInfoActivity) {//频道主页分享
                        ChannelInfoActivity cia = (ChannelInfoActivity) mContext.getActivity();
                        if (cia.getChannelDetail() != null && jsResponse != null) {
                            Abstract.showShareLinkToContactPopupWindow(mContext, userid, cia.getChannelDetail().getIcon(),
                                    cia.getChannelDetail().getName(),
                                    jsResponse.getData());
                            return true;
                        }
                    }
                    if (jsResponse != null) {
                        Abstract.showShareLinkToContactPopupWindow(mContext, userid, null, null, jsResponse.getData());
                    }
                } else {
                    EventBus.getDefault().post(new ShareResultEvent(false, "选择联系人失败"));
                }
            } else {
                EventBus.getDefault().post(new ShareResultEvent(false, "选择联系人失败"));
            }
            handled = true;
        }

        return handled;
    }

    /**
     * Answers the photo request from requestMedia. On RESULT_OK with a pending callback and a
     * parsable image, it sends cropStr, url, path and key. url is the image path plus
     * "?t=<millis>", so it differs on every pick. path is a JPEG copy in the drafts folder, or the
     * image URI's path if saving fails. key is "<millis>__c<crop>__w<width>_h<height>.jpg", ending
     * "_w640_h480.jpg" for a 640x480 bitmap. Any OK result clears the callback; a non-OK result
     * returns false and keeps it.
     */
    public static boolean onRequestedCameraOrGalleryImage(Activity mContext, int request, int result, Intent data) {
        boolean handled = true;
        LogUtils.d(TAG, "onRequestedCameraOrGalleryImage");
        if (result == Activity.RESULT_OK) {

            if (mRequestMediaJSCallback != null) {

                Abstract.ChooseImageDataBean imageDataBean = Abstract.parseImageData(mContext, data);
                if (imageDataBean != null) {
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("cropStr", imageDataBean.cropInfo);
                    resultMap.put("url", imageDataBean.imagePath + "?t=" + System.currentTimeMillis());
                    // The bitmap is copied and measured for the key before release() is called on
                    // the bean below.
                    String path = putBitmapToDraftWebviewFolder(UUID.randomUUID().toString(), "photo.jpg", imageDataBean.bitmap);
                    if (TextUtils.isEmpty(path)) {
                        path = Uri.parse(imageDataBean.imagePath).getPath();
                    }
                    resultMap.put("path", path);
                    resultMap.put("key", String.format("%s__c%s__w%d_h%d.jpg", System.currentTimeMillis(), imageDataBean.cropInfo, imageDataBean.bitmap.getWidth(), imageDataBean.bitmap.getHeight()));
                    mRequestMediaJSCallback.callback(resultMap);
                    imageDataBean.release();
                }

            }
            mRequestMediaJSCallback = null;
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Decoded from the requestLocation message. accuracy is in metres and age in seconds, and
     * values not above 0.001 are replaced by defaults.
     */
    public static class WebViewRequestLocationDto {
        public float accuracy;
        public double age;
    }

    /**
     * Reply object for requestLocation. Fields a fix lacks stay 0, and the error constructor
     * leaves every number 0 with only error set. Both accuracy fields receive the single value
     * Location.getAccuracy reports.
     */
    static public class WebViewRequestLocationResultDto {
        public long timestamp;
        public double verticalAccuracy;
        public double horizontalAccuracy;
        public double course;
        public double speed;
        public double altitude;
        public double longitude;
        public double latitude;

        public String error;

        public WebViewRequestLocationResultDto(Location location) {
            timestamp = location.getTime();
            if (location.hasAccuracy()) {
                horizontalAccuracy = verticalAccuracy = location.getAccuracy();
            }
            if (location.hasBearing()) {
                course = location.getBearing();
            }
            if (location.hasSpeed()) {
                speed = location.getSpeed();
            }
            if (location.hasAltitude()) {
                altitude = location.getAltitude();
            }

            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }

        public WebViewRequestLocationResultDto(String errorMessage) {
            error = errorMessage;
        }
    }


    /**
     * Volley StringRequest carrying at most one body: a multipart entity wins over a raw UTF-8
     * string, which wins over form params. It merges the page's headers over Volley's own and
     * records response headers and status for the page's answer.
     */
    public static class WebViewStringRequest extends StringRequest {
        /**
         * Appended to Content-Type so StringRequest decodes the response body as UTF-8.
         */
        protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";
        private MultipartEntity multiPartEntity = null;

        public Map<String, String> requestParams;
        public Map<String, String> reqeustHeaders;
        public String requestRawBody;
        public Map<String, String> responseHeaders;
        public int responseStatus;

        /**
         * The listener is both the success and error listener, and its request field is filled by
         * the request's constructor.
         */
        public abstract static class WebViewStringRequestListener implements Response.Listener<String>, Response.ErrorListener {
            public WebViewStringRequest request;
        }


        /**
         * Normalises Content-Type before StringRequest decodes the body. "application/json"
         * becomes "application/json;charset=UTF-8" and a missing header becomes "charset=UTF-8". A
         * header already containing "UTF-8", matched case-sensitively, is left as it is. Failures
         * while editing the headers are ignored.
         */
        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                //force charset to UTF-8
                String contentType = response.headers.get("Content-Type");
                if (contentType == null) {
                    contentType = TYPE_UTF8_CHARSET;
                    response.headers.put("Content-Type", contentType);
                } else if (!contentType.contains("UTF-8")) {
                    contentType = contentType + ";" + TYPE_UTF8_CHARSET;
                    response.headers.put("Content-Type", contentType);
                }
            } catch (Exception ex) {
                // ignore
            }
            // Recorded after normalising, so the page sees the adjusted Content-Type along with
            // the status code.
            responseHeaders = response.headers;
            responseStatus = response.statusCode;
            return super.parseNetworkResponse(response);
        }

        public WebViewStringRequest(int method, String url,
                                    WebViewStringRequestListener listener) {
            super(method, url, listener, listener);
            listener.request = this;
        }

        @Override
        protected Map<String, String> getParams() {
            // Returns an empty map rather than null, so Volley's default body is empty when no
            // form params were set.
            return requestParams != null ? requestParams : new HashMap<String, String>();
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // The defaults are copied before merging so Volley's map is not modified, and page and
            // app headers override them.
            Map<String, String> allHeaders = super.getHeaders();
            if (allHeaders == null) {
                allHeaders = new HashMap<String, String>();
            } else {
                allHeaders = new HashMap<>(allHeaders);
            }
            if (reqeustHeaders != null) {
                for (Map.Entry<String, String> e : reqeustHeaders.entrySet()) {
                    allHeaders.put(e.getKey(), e.getValue());
                }
            }
            return allHeaders;
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // The whole multipart entity, files included, is written into memory. A write failure
            // sends an empty body rather than failing the request.
            if (multiPartEntity != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    multiPartEntity.writeTo(bos);
                } catch (IOException e) {
                    LogUtils.e(TAG, "IOException writing to ByteArrayOutputStream", e);
                    return new byte[0];
                }
                LogUtils.i(TAG, "post multipart size: " + bos.size());
                return bos.toByteArray();
            } else if (requestRawBody != null) {
                byte[] bs;
                try {
                    // The raw body is always UTF-8 encoded, falling back to the platform charset
                    // only if UTF-8 is unavailable.
                    bs = requestRawBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtils.e(TAG, "cannot find utf-8 encoding", e);
                    return requestRawBody.getBytes();
                }
                return bs;
            }
            return super.getBody();
        }

        @Override
        public String getBodyContentType() {
            // The multipart content type includes the boundary the body was written with, so the
            // two must come from the same entity.
            if (multiPartEntity != null) {
                String value = multiPartEntity.getContentType().getValue();
                LogUtils.i(TAG, "multipart content-type: " + value);
                return value;
            }
            return super.getBodyContentType();
        }

    }

    /**
     * Adjusts web page dialogs and permissions. alert() becomes a short toast and is confirmed at
     * once, so the script continues without a modal dialog. Console messages are returned as not
     * consumed. Geolocation prompts are decided by the origin check below.
     */
    public static class SameWebViewChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Toast.makeText(SameApplication.sameApp, message, Toast.LENGTH_SHORT).show();
            result.confirm();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return false;
        }

        /**
         * Granted for official URLs or hosts and denied for every other origin, and the answer is
         * not remembered either way.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            LogUtils.i(TAG, "onGeolocationPermissionsShowPrompt: " + origin);
            // 针对本app请求定位信息，将其设置为允许访问，不保存相关的访问参数，即每次访问都会询问
            if (HttpAPI.isOfficalHTTPUrl(origin) || HttpAPI.isOfficalHost(origin)) {
                callback.invoke(origin, true, false);
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * drafts/webview under the app's internal files directory, created on demand by
     * putBitmapToDraftWebviewFolder. It is built when the class loads, so SameApplication.sameApp
     * must already be set before this class is first used.
     */
    public static File DRAFT_WEBVIEW_FOLDER = new File(SameApplication.sameApp.getFilesDir().getAbsolutePath() + "/drafts/webview");

    /**
     * Save bitmap to application's private folder and return it's abs path.
     * This is useful when passing bitmap to webview js
     */
    public static String putBitmapToDraftWebviewFolder(String randomId, String fileID, Bitmap bitmap) {
        String outFilePath = null;

        // A null bitmap returns null without touching the folder, and a recycled bitmap also
        // returns null because outFile stays unset.
        if (bitmap != null) {

            File outFile = null;
            BufferedOutputStream out = null;
            try {
                if (!bitmap.isRecycled()) {
                    if (!DRAFT_WEBVIEW_FOLDER.exists()) {
                        DRAFT_WEBVIEW_FOLDER.mkdirs();
                    }
                    // The name wraps the id in brackets and appends "[]", so randomId "abc" with
                    // "photo.jpg" gives "[abc]photo.jpg[]", which does not end in .jpg.
                    outFile = new File(DRAFT_WEBVIEW_FOLDER.getAbsolutePath() + "/" + "[" + randomId + "]" + fileID + "[]");
                    out = new BufferedOutputStream(new FileOutputStream(outFile), 2048);
                    // Written as JPEG at quality 90 through a 2048-byte buffer.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LogUtils.e(TAG, "file not found exception when cache bitmap to file", e);
                outFile = null;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(TAG, "exception when cache bitmap to file", e);
                outFile = null;
            } finally {
                // Flushed and closed even after a failure. In that case outFile was set to null,
                // so null is returned even if a partial file remains on disk.
                if (out != null) {
                    try {
                        out.flush();
                    } catch (IOException e) {
                        // ignore
                    }
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }

            if (outFile != null) {
                outFilePath = outFile.getAbsolutePath();
            }

        }

        return outFilePath;

    }


}
