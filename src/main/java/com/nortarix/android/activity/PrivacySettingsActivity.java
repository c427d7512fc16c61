/*
 * Shows a privacy screen with an avatar-download checkbox and a link to blacklist management. On
 * creation it fetches the user's current avatar-download setting from the server and sets the
 * checkbox from it. Tapping the row posts the opposite of the shown state, and only a successful
 * post triggers a re-fetch that updates the checkbox, so the box always mirrors the server rather
 * than the tap. Layout inflation in onCreate must come before the fetch, because the response
 * handler writes to the checkbox.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.AllowDownloadAvatarDto;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LocalUserInfoUtils;

import java.util.HashMap;
import java.util.Map;

public class PrivacySettingsActivity extends BaseActivity implements View.OnClickListener{
    private View mAllowDownloadAvatarRl;
    private CheckBox mAllowDownloadAvatarCb;

    private TextView mBlackListManageTv;

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacySettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_privacy_settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_settings);
        initUI();
        initProtocol();

    }

    private void initProtocol() {
        mGetAllowDownloadAvatarProtocol.request();
    }

    private void initUI() {
        mAllowDownloadAvatarRl = findViewById(R.id.allow_download_my_avatar_rl);
        mAllowDownloadAvatarRl.setOnClickListener(this);
        // Only the surrounding row gets a click listener, so a tap on this box is not handled
        // separately and its state is set by the fetch handler.
        mAllowDownloadAvatarCb = (CheckBox) findViewById(R.id.allow_download_mu_avatar_cb);

        mBlackListManageTv = (TextView) findViewById(R.id.blacklist_manage_tv);
        mBlackListManageTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.allow_download_my_avatar_rl:
                Map<String, String> params = new HashMap<>();
                // Sends the inverse of the displayed state: a checked box posts "0" and an
                // unchecked box posts "1". The checkbox is not toggled locally.
                params.put("is_download", !mAllowDownloadAvatarCb.isChecked() ? "1" : "0");
                mHttp.postEmptyDTOTransparent("/user/set/download", params, new HttpAPI.Listener<BaseDto>() {
                    @Override
                    public void onFail(int status, String message) {
                        super.onFail(status, message);
                    }

                    @Override
                    public void onSuccess(BaseDto data, String message) {
                        super.onSuccess(data, message);
                        // Re-reads the setting so the checkbox changes only after the server has
                        // accepted the change. On failure the box keeps its old state.
                        mGetAllowDownloadAvatarProtocol.request();
                    }
                });
                break;
            case R.id.blacklist_manage_tv:
                startActivity(new Intent(this, BlackListManageActivity.class));
                break;
        }
    }

    /**
     * Built while the activity is constructed, so mHttp must already be set then. The user id in
     * the URL is read once at that point.
     */
    private HttpAPI.Protocol<AllowDownloadAvatarDto> mGetAllowDownloadAvatarProtocol = mHttp.createGetDTOProtocol(String.format("/user/%s/download/allow", LocalUserInfoUtils.getUserInfo().getUserId()), AllowDownloadAvatarDto.class, new HttpAPI.Listener<AllowDownloadAvatarDto>() {
        @Override
        public void onSuccess(AllowDownloadAvatarDto data, String message) {
            super.onSuccess(data, message);
            // A value of 0 clears the box, and any other value checks it.
            if (data.getIs_download() == 0){
                mAllowDownloadAvatarCb.setChecked(false);
            }else {
                mAllowDownloadAvatarCb.setChecked(true);
            }
        }
    });
}
