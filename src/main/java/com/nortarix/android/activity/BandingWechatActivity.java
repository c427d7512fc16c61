/*
 * Lets the user link or unlink a WeChat account, with the screen mode taken from the WeChat
 * account cached locally for the user. In bind mode a tap only starts authorization through
 * WechatApi. The result comes back later as a WXRespEvent over EventBus, and onEventMainThread
 * turns a successful one into a /wechat/bind request that carries the auth code. The account the
 * server returns is cached, and updateUI then switches the screen to unbind mode; unbinding posts
 * /wechat/unbind and removes the cached account. EventBus registration in onCreate and
 * unregistration in onDestroy bound when auth results can reach this screen.
 */
package com.nortarix.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ProfileUserInfoDto;
import com.nortarix.android.bean.WechatUserDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.service.socket.WXRespEvent;
import com.nortarix.android.tencent.WechatApi;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import de.greenrobot.event.EventBus;

/**
 * 1. 用户首次进入绑定界面，第一次调用接口.
 * 2. 获取了token之后，第二次调用接口.
 */
public class BandingWechatActivity extends BaseTintActivity implements View.OnClickListener {
    private static final String TAG = BandingWechatActivity.class.getSimpleName();
    private ImageView mWechatDetailIv;
    private TextView mWechatBindTv;
    /**
     * Mirrors whether the local cache holds a WeChat account. Only updateUI sets it, and onClick
     * uses it to choose between unbinding and starting authorization.
     */
    private boolean mIsBanded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banding_wechat);
        // initUI must run before updateUI, since updateUI writes into the views it looks up.
        initUI();
        updateUI();
        // Subscribes this activity so the WXRespEvent posted after authorization is delivered to
        // onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getTintColor() {
        return getResources().getColor(R.color.action_bar_binding_wechat_bg);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        this.getBaseLeftTextView().setTextColor(getResources().getColor(R.color.white));
    }

    private void initUI() {
        mWechatDetailIv = (ImageView) findViewById(R.id.banding_wechat_detail_iv);
        mWechatBindTv = (TextView) findViewById(R.id.banding_wechat_commit_tv);
        mWechatBindTv.setOnClickListener(this);
    }

    /**
     * Derives the whole screen state from the cache: a non-null account means bound. It runs at
     * creation and after each successful bind or unbind, so the flag and views follow the cache.
     */
    private void updateUI() {
        WechatUserDto tempWechat = LocalUserInfoUtils.getSharedInstance().getWechat();
        mIsBanded = (tempWechat != null);

        if (mIsBanded) {
            mWechatDetailIv.setImageResource(R.drawable.wechat_unbind_bg);
            mWechatBindTv.setText(getString(R.string.unbanding));
        } else {
            mWechatDetailIv.setImageResource(R.drawable.wechat_bind_bg);
            mWechatBindTv.setText(getString(R.string.banding_wechat));
        }
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.banding_wechat);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        if (v.getId() == R.id.banding_wechat_commit_tv) {
            if (mIsBanded) {
                unBandingWechat();
            } else {
                // Opens WeChat authorization only; no request is sent here, and the outcome
                // arrives through onEventMainThread.
                WechatApi.getInstanse().banding(this);
            }
        }
    }

    /**
     * Second step of binding: posts the auth code together with the app id, and expects the
     * updated profile in return.
     */
    private void bandingWechat(String code) {
        mHttp.postDTOBlocking(
            "/wechat/bind",
            HttpAPI.map(
                "code", code,
                // 微信平台申请的 appId
                "appid", "YOUR_WECHAT_APP_ID"
            ),
            ProfileUserInfoDto.class,
            new HttpAPI.Listener<ProfileUserInfoDto>() {
                @Override
                public void onSuccess(ProfileUserInfoDto data, String message) {
                    super.onSuccess(data, message);
                    // The account is cached and the screen flipped only when every link from user
                    // down to wechat is present; otherwise nothing changes and no message is
                    // shown.
                    if (data.getUser() != null &&
                        data.getUser().third_party_accounts != null &&
                        data.getUser().third_party_accounts.wechat != null) {

                        LocalUserInfoUtils.getSharedInstance().setWechat(data.getUser().third_party_accounts.wechat);
                        updateUI();
                    }
                }

                @Override
                public void onFail(int status, String message) {
                    super.onFail(status, message);
                    LogUtils.d(TAG, String.format("unband fail:status %d , message %s", status, message));
                    // Falls back to the generic binding-error text when the server gives no
                    // message.
                    String showMsg = StringUtils.isEmpty(message) ? getString(R.string.errcode_wx_banding_unknown) : message;
                    ToastUtil.showToast(BandingWechatActivity.this, showMsg, Toast.LENGTH_SHORT);
                }
            }
        );
    }

    /**
     * Posts with no body, and on success drops the cached account without reading the response.
     */
    private void unBandingWechat() {
        mHttp.postDTOBlocking(
                "/wechat/unbind",
                null,
                BaseDto.class,
                new HttpAPI.Listener<BaseDto>() {
                    @Override
                    public void onSuccess(BaseDto obj, String msg) {
                        super.onSuccess(obj, msg);
                        LocalUserInfoUtils.getSharedInstance().removeWechat();
                        updateUI();
                    }

                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                        LogUtils.d(TAG, String.format("unband fail:status %d , message %s", status, message));
                        // With an empty server message the failure is only logged, not shown.
                        if(StringUtils.isNotEmpty(message)) {
                            ToastUtil.showToast(BandingWechatActivity.this, message, Toast.LENGTH_SHORT);
                        }
                    }
                }
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus finds this method by its name, which is why it looks unused. Only WX_SEND_BIND
     * events are handled, and their response is cast to SendAuth.Resp.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(WXRespEvent e) {
        if (e.type == WXRespEvent.WXRespType.WX_SEND_BIND) {
            SendAuth.Resp resp = (SendAuth.Resp) e.resp;
            // Denied and cancelled each get their own message. ERR_OK binds only if a code came
            // back; for example, ERR_OK with an empty code falls to the generic error below.
            if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                // 用户拒绝授权
                ToastUtil.showToast(this, R.string.errcode_wx_banding_deny, Toast.LENGTH_SHORT);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                // 用户取消了微信验证
                ToastUtil.showToast(this, R.string.errcode_wx_banding_cancel, Toast.LENGTH_SHORT);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_OK
              && !StringUtils.isEmpty(resp.code)) {
                // 2. 获取了token之后，第二次调用接口.
                bandingWechat(resp.code);
            } else {
                ToastUtil.showToast(this, R.string.errcode_wx_banding_unknown, Toast.LENGTH_SHORT);
            }
        }

    }
}
