/*
 * Runs the logged-out home screen with WeChat sign-in: a three-image welcome carousel with
 * indicator dots, and a second pager that switches between a register panel and a login panel.
 * onCreate registers with EventBus, builds both pagers, and shows a force-logout dialog when the
 * intent carries a "reason". When a WeChat auth response arrives as a WXRespEvent,
 * onEventMainThread either shows an error toast or posts the returned code to /wechat/auth. On
 * success it builds a LoginUserDto from the reply, logs in, and opens
 * RegisterAfterBandingWXActivity or NewHomepageActivity.
 */
package com.nortarix.android.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.adapter.SimpleFragmentPagerAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.LoginUserDto;
import com.nortarix.android.bean.ThirdPartyAccountsDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.WXRespEvent;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.SameAnalyticHelper;
import com.nortarix.android.utils.ServerConfigUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.SameViewPager;
import com.nortarix.android.widget.chart.Utils;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 未登录的首页
 */
public class HomepageNotLoginWXActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG = HomepageNotLoginWXActivity.class.getSimpleName();
    private List<Fragment> mFragmentList;
    private LoginBottomFragment mRegistFragment;
    private LoginBottomFragment mLoginFragment;
    private ViewPager mLoginPager;
    private TextView mLoginTv;
    private TextView mRegistTv;
    /**
     * Loading dialog that showLoginDialog creates lazily; it is null until that method is first
     * called.
     */
    private Dialog mLoginDialog;

    SameViewPager mViewPager;
    LinearLayout mViewDotContainerLl;
    private List<View> mPageViews;
    /**
     * Number of carousel pages. It sizes mDotViews, the image loop and the adapter count, and must
     * not exceed the length of mImageRes or the loop throws.
     */
    private static final int PAGE_NUM = 3;
    private View[] mDotViews;
    /**
     * Index of the dot currently drawn as focused; onPageSelected un-highlights it before moving
     * the highlight.
     */
    private int mCurrentItem;
    private int[] mImageRes = {
            R.drawable.login_wx_welcome_item_01,
            R.drawable.login_wx_welcome_item_02,
            R.drawable.login_wx_welcome_item_03,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage_not_login_wx);
        // Registered here and unregistered in onDestroy, so WXRespEvents are received only while
        // the activity exists.
        EventBus.getDefault().register(this);

        initUI();
        initViewPager();
        String reason = getIntent().getStringExtra("reason");
        if (StringUtils.isNotEmpty(reason)) {
            showForceLogoutDialog(reason);
        }
        SameApplication.sameApp.fetchIP(false);
    }

    private void initUI() {
        mLoginTv = (TextView) findViewById(R.id.login_tv);
        mRegistTv = (TextView) findViewById(R.id.regist_tv);

        mLoginTv.setOnClickListener(this);
        mRegistTv.setOnClickListener(this);

        // List order fixes the pages: the register panel is at index 0 and the login panel at
        // index 1. onClick and onPageSelected both rely on this order.
        mRegistFragment = new RegistBottomFragment();
        mLoginFragment = new LoginBottomFragment();
        mFragmentList = new ArrayList<Fragment>();
        mFragmentList.add(mRegistFragment);
        mFragmentList.add(mLoginFragment);

        PagerAdapter adapter = new SimpleFragmentPagerAdapter(
                getFragmentManager(), mFragmentList);

        mLoginPager = (ViewPager) findViewById(R.id.pager);
        mLoginPager.setAdapter(adapter);
        mLoginPager.setOffscreenPageLimit(2);
        mLoginPager
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageScrolled(int position,
                                               float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                        // The selected page's label gets R.color.text_blue and the other gets
                        // R.color.text_cc. Page 0 highlights the register label and page 1 the
                        // login label.
                        if (position == 0) {
                            mLoginTv.setTextColor(getResources().getColor(
                                    R.color.text_cc));
                            mRegistTv.setTextColor(getResources().getColor(
                                    R.color.text_blue));
                        } else if (position == 1) {
                            mLoginTv.setTextColor(getResources().getColor(
                                    R.color.text_blue));
                            mRegistTv.setTextColor(getResources().getColor(
                                    R.color.text_cc));
                        }

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

        mLoginPager.setCurrentItem(0);
    }

    private void initViewPager() {
        mViewPager = (SameViewPager) findViewById(R.id.no_login_wx_viewpager);
        mViewDotContainerLl = (LinearLayout) findViewById(R.id.no_login_wx_viewpager_dots);
        mDotViews = new View[PAGE_NUM];
        mPageViews = new ArrayList<View>();

        for (int i = 0; i < PAGE_NUM; i++) {
            View dotView = new View(this);
            mDotViews[i] = dotView;

            // Each dot is 7dp square with 3dp margins on both sides, so neighbouring dots sit 6dp
            // apart. Dot 0 starts focused to match the carousel's first page.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (int)Utils.convertDpToPixel(7), (int)Utils.convertDpToPixel(7));
            params.leftMargin = params.rightMargin =(int)Utils.convertDpToPixel(3);
            mViewDotContainerLl.addView(dotView, params);
            if (i == 0) {
                dotView.setBackgroundResource(R.drawable.dot_focused);
                mCurrentItem = 0;
            } else {
                dotView.setBackgroundResource(R.drawable.dot_normal_gray2);
            }

            // Page views are built once here and reused; the adapter adds and removes these same
            // instances instead of creating new ones.
            ImageView view = new ImageView(this);
            view.setImageResource(mImageRes[i]);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mPageViews.add(view);
        }

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Example: swiping from page 0 to page 2 resets dot 0 to the normal drawable,
                // focuses dot 2 and stores 2.
                mDotViews[mCurrentItem].setBackgroundResource(R.drawable.dot_normal_gray2);
                mDotViews[position].setBackgroundResource(R.drawable.dot_focused);
                mCurrentItem = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the page view itself as its key, so an identity
                // comparison is enough to match a key to its view.
                return arg0 == arg1;
            }
            @Override
            public int getCount() {
                return PAGE_NUM;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // Removes the stored view for that position so it has no parent when
                // instantiateItem adds it again; adding a view that already has a parent throws.
                container.removeView(mPageViews.get(position));
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }


            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mPageViews.get(position), new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                return mPageViews.get(position);
            }


        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses a loading dialog that is still showing when the activity comes back to the
        // foreground.
        hideLoginDialog();
        // The third argument evaluates to 600000; the request is issued again on every resume.
        ServerConfigUtils.requestServerConfig(this, false, 10 * 60 * 1000, null);
    }

    private void showForceLogoutDialog(String reason) {
        DialogUtils.showDialog(this, false, true, null, reason,
                new DialogUtils.DialogButton[]{new DialogUtils.DialogButton() {
                    @Override
                    public String getTitle() {
                        return "知道了";
                    }

                    @Override
                    public void onClick(Dialog dialog) {
                    }
                }});
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back press after exitApp, so the default back handling does not run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            ((SameApplication) getApplication())
                    .exitApp(HomepageNotLoginWXActivity.this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // Label clicks move the pager using the same index order as mFragmentList; the pager
        // listener then recolours the labels.
        switch (v.getId()) {
            case R.id.regist_tv:
                mLoginPager.setCurrentItem(0);
                break;

            case R.id.login_tv:
                mLoginPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK for request code 11 is acted on; every other result is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 11:

                    // The result is set before finish, so the caller of this activity receives
                    // RESULT_OK.
                    setResult(RESULT_OK);
                    finish();

                    // After request 11 succeeds, removes the saved phone number and zone code keys
                    // from the shared preferences.
                    SharedPreferences settings = PreferencesUtils
                            .getPrefs(this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.remove("key_identify_number_phone")
                            .remove("key_identify_number_zone_code")
                            .commit();
                    break;

                default:
                    break;
            }
        }
    }

    public void showLoginDialog() {
        // The first call builds the dialog through HttpAPI.createLoadingDialog and does not call
        // show here; later calls show the cached instance again.
        if (mLoginDialog == null) {
            mLoginDialog = HttpAPI.createLoadingDialog(HomepageNotLoginWXActivity.this);
        } else {
            mLoginDialog.show();
        }
    }

    public void hideLoginDialog() {
        // Does nothing when no dialog was ever created or when it is already hidden.
        if (mLoginDialog != null && mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
        }
    }

    /**
     * EventBus calls this on the main thread for each WXRespEvent posted while the activity is
     * registered. Only send-auth responses are handled; all other types are ignored.
     */
    public void onEventMainThread(WXRespEvent event) {
        if (event.type != WXRespEvent.WXRespType.WX_SEND_AUTH) {
            return;
        }
        // The loading dialog is hidden for every auth outcome, success or error, before any toast
        // or request.
        hideLoginDialog();

        SendAuth.Resp resp = (SendAuth.Resp) event.resp;
        // Denied, cancelled and any other non-OK code each end with their own toast and no
        // request; only ERR_OK continues to the server exchange.
        if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
            ToastUtil.showToast(HomepageNotLoginWXActivity.this,
                    R.string.errcode_wx_login_deny, Toast.LENGTH_SHORT);
            return;
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            ToastUtil.showToast(HomepageNotLoginWXActivity.this,
                    R.string.errcode_wx_login_cancel, Toast.LENGTH_SHORT);
            return;
        } else if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            ToastUtil.showToast(HomepageNotLoginWXActivity.this,
                    R.string.errcode_wx_login_unknown, Toast.LENGTH_SHORT);
            return;
        }

        String code = resp.code;
        // The one-time code from WeChat is sent with an app id to /wechat/auth, whose reply
        // carries the user record used for login.
        Map<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        params.put("appid", "YOUR_WX_APP_ID");
        mHttp.postDTOBlocking("/wechat/auth", params, BaseDto.class,
                new HttpAPI.Listener<BaseDto>() {
                    @Override
                    public void onSuccess(BaseDto result, String message) {

                        LoginUserDto entity = null;
                        boolean isNewUser = false;
                        try {
                            entity = new LoginUserDto();
                            // Reads the "user" object of the raw JSON reply. Unlike new_user, the
                            // fields id, avatar_url, is_staff, auth_token and username are read
                            // unconditionally, and third_party_accounts is parsed into its own DTO
                            // with the shared Gson.
                            JsonObject jo = (JsonObject) result.jsonReponse
                                    .getAsJsonObject().get("user");
                            entity.setId(jo.get("id").getAsLong());
                            entity.setAvatar(jo.get("avatar_url").getAsString());
                            entity.setIs_staff(jo.get("is_staff").getAsInt());
                            entity.setToken(jo.get("auth_token").getAsString());
                            entity.setUsername(jo.get("username").getAsString());
                            Gson gson = GsonHelper.getGson();
                            entity.setThird_party_accounts(NBSGsonInstrumentation.fromJson(gson,
                                    jo.get("third_party_accounts"),
                                    ThirdPartyAccountsDto.class));

                            // "new_user" is optional. Without it isNewUser stays false.
                            if (jo.has("new_user")) {
                                isNewUser = jo.get("new_user").getAsBoolean();
                            }
                        } catch (IllegalStateException e) {
                        }

                        // doLogin receives the token and user before the next screen starts. A
                        // new user first completes the profile.
                        if (entity != null) {
                            SameApplication.sameApp.doLogin(entity.token, entity);
                            SameAnalyticHelper.sendEvent(true,
                                    "app"
                                    , "登入");
                            LogUtils.d(TAG, "isNewUser :" + isNewUser);
                            // Example: "new_user": true opens RegisterAfterBandingWXActivity,
                            // while false opens NewHomepageActivity. Neither branch finishes this
                            // activity here.
                            if (isNewUser) {
                                RegisterAfterBandingWXActivity.start(HomepageNotLoginWXActivity.this);
                            } else {
                                NewHomepageActivity.start(HomepageNotLoginWXActivity.this);
                            }
                        }
                    }
                });
    }
}
