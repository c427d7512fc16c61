/*
 * Base activity for every page: it builds the custom action bar, exposes an HTTP helper, and
 * forwards picked images and payment broadcasts to overridable callbacks. onCreate runs in a fixed
 * order: parse the intent, build the action bar, then register the payment receiver. Subclasses
 * can therefore use fields parsed in onParseIntent inside getBaseTitle. The alarm receiver is
 * registered only between onResume and onPause. The payment receiver lives from onCreate to
 * onDestroy.
 */
package com.nortarix.android.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.nortarix.android.R;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.tencent.TencentApi;

/**
 * 所有页面的基类：自定义 actionbar、HTTP 快捷方式、选图回调、频道闹钟和支付结果广播
 */
public class BaseActivity extends Activity implements Abstract.Page {

    /**
     * 最近一个在前台的页面，相对包名的类名
     */
    public static String LastTopActivity;

    /**
     * 子类的成员变量在构造时就会用到，所以在这里直接创建
     */
    protected HttpAPI.HttpAPIShortcuts mHttp = new HttpAPI.HttpAPIShortcuts(this);

    /**
     * Root of the inflated custom action bar. It stays null when the window has no action bar, so
     * every getBase…View getter then returns null.
     */
    private View mActionBarView;

    private final BroadcastReceiver mPayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras read as 0, so an intent carrying only an action still reaches
            // onPayDoneResult, with orderId 0 and paymentId 0.
            onPayDoneResult(intent.getAction(), intent.getLongExtra("order_id", 0),
                    intent.getLongExtra("payment_id", 0));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initActionBar, because getBaseTitle overrides may read values that
        // onParseIntent takes from the intent.
        onParseIntent();
        initActionBar();
        IntentFilter payFilter = new IntentFilter();
        payFilter.addAction("com.nortarix.android.PAY_SUCCEED");
        payFilter.addAction("com.nortarix.android.PAY_FAILED");
        payFilter.addAction("com.nortarix.android.PAY_PENDING");
        // From API 33 the receiver is registered as not exported, so it takes only broadcasts sent
        // inside the app. Older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mPayReceiver, payFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPayReceiver, payFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the class name relative to the package, e.g. package com.nortarix.android and
        // class com.nortarix.android.activity.ChatMsgActivity give "activity.ChatMsgActivity".
        LastTopActivity = getClass().getName().substring(getPackageName().length() + 1);
        IntentFilter alarmFilter = new IntentFilter("com.nortarix.android.ACTION_RECEIVE_ALARM");
        // Priority orders this receiver against other receivers of the same ordered broadcast. The
        // receiver object is static and shared by all pages, so it is registered for whichever
        // page is resumed.
        alarmFilter.setPriority(100);
        registerReceiver(Abstract.mReceiver, alarmFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so a paused page stops getting alarm broadcasts
        // and the shared receiver is never left registered twice.
        unregisterReceiver(Abstract.mReceiver);
    }

    @Override
    protected void onDestroy() {
        // Undoes the onCreate registration. Pending HTTP requests are cancelled before super so
        // their callbacks do not reach a destroyed page.
        unregisterReceiver(mPayReceiver);
        mHttp.cancelAll();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes first to the Tencent SDK and then to the shared Abstract handler,
        // whatever the request code. Subclasses that call super get this before their own
        // handling.
        TencentApi.getInstance().onActivityResultData(requestCode, resultCode, data);
        Abstract.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * 解析启动参数，在 actionbar 之前调用
     */
    protected void onParseIntent() {
    }

    /**
     * 默认的 actionbar：左边返回，中间标题，右边文字和图标
     */
    protected void initActionBar() {
        ActionBar actionBar = getActionBar();
        // Without an action bar, mActionBarView stays null and no title or back button is set up.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.layout_base_action_bar);
        mActionBarView = actionBar.getCustomView();
        // The title comes from getBaseTitle, so subclasses can replace the label without touching
        // the layout.
        getBaseTitleTextView().setText(getBaseTitle());
        getBaseLeftTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    protected String getBaseTitle() {
        // Returns an empty string instead of null when the activity has no title.
        return getTitle() == null ? "" : getTitle().toString();
    }

    private View findActionBarView(int id) {
        // Looks ids up only inside the custom bar view, and returns null until initActionBar has
        // inflated it.
        return mActionBarView == null ? null : mActionBarView.findViewById(id);
    }

    public TextView getBaseLeftTextView() {
        return (TextView) findActionBarView(R.id.action_bar_left_tv);
    }

    public TextView getBaseTitleTextView() {
        return (TextView) findActionBarView(R.id.action_bar_title_tv);
    }

    public TextView getBaseRightTextView() {
        return (TextView) findActionBarView(R.id.action_bar_right_tv);
    }

    public ImageView getBaseRightImageView() {
        return (ImageView) findActionBarView(R.id.action_bar_right_iv);
    }

    public ImageView getBaseRightImageView2() {
        return (ImageView) findActionBarView(R.id.action_bar_right_iv2);
    }

    public EditText getBaseEditText() {
        return (EditText) findActionBarView(R.id.action_bar_search_et);
    }

    public RequestQueue getRequestQueue() {
        // All pages share the single RequestManager queue instead of keeping their own.
        return RequestManager.getInstance().getRequestQueue();
    }

    @Override
    public HttpAPI.HttpAPIShortcuts getHttpAPIShortcuts() {
        return mHttp;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public void requestCameraOrGalleryImage(Abstract.ImageRequestOptions options) {
        // Delegates to Abstract. The result is expected back through
        // onRequestedCameraOrGalleryImage on this activity.
        Abstract.requestCameraOrGalleryImage(this, options);
    }

    /**
     * 选图（和裁剪）完成的回调，需要图片的页面覆盖它
     */
    public void onRequestedCameraOrGalleryImage(String fullImagePath, String cropInfo,
                                                Bitmap fullBm, Bitmap thumbnailBitmap,
                                                Abstract.ImageRequestOptions options) {
    }

    /**
     * 支付结果广播的回调，返回是否已处理
     */
    protected boolean onPayDoneResult(String action, long orderId, long paymentId) {
        return false;
    }
}
