/*
 * Shows one hongbao and picks which of two fragments to display for it. onCreate sets the layout.
 * Then parseIntent either takes the packet directly from a serialized extra or fetches it by UUID
 * through doRequest; with neither, the activity finishes. Both paths end in ensureHongbaoAction,
 * which copies the optional URL extra onto the packet and fills a default errorMessage for states
 * other than ready. It then shows the unpacking fragment if the current user is not yet a
 * recipient, or the info fragment otherwise. Each replace method makes one of the two layout
 * containers visible and hides the other.
 */
package com.nortarix.android.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.nortarix.android.R;
import com.nortarix.android.bean.HongbaoStatusDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;

/**
 * 拆红包Activity
 */
public class HongbaoActivity extends BaseActivity {


    private static final String TAG = HongbaoActivity.class.getSimpleName();

    /**
     * Key for a serialized HongbaoInfoDto. HongbaoUnpackingFragment reads its arguments with its
     * own EXTRA_HONGBAO constant, which holds the same string, so the two values must stay equal.
     */
    public static final String EXTRA_HONGBAO = "hongbao_data";

    /**
     * Key for the packet UUID string, read only when no packet object is passed.
     */
    public static final String EXTRA_HONGBAO_UUID = "hongbao_uuid";

    /**
     * Read with getSerializableExtra and cast to String, so the sender must put a String under
     * this key.
     */
    public static final String EXTRA_HONGBAO_URL = "hongbao_url";

    /**
     * Parsed URL that ensureHongbaoAction copies onto the packet; the unpacking fragment later
     * reads its chatroom_id query parameter.
     */
    private Uri mHongbaoURi;

    private String mHongbaoUuid;

    private Dialog mLoadingDlg;



    @Override
    protected void initActionBar() {
        super.initActionBar();
        // Hides the action bar for the unpacking screen; HongbaoInfoFragment shows it again when
        // it loads.
        if(getActionBar() != null) getActionBar().hide();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hongbao);
        // The translucent status flag exists from API 19, so older versions keep the normal status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Must run after setContentView, because the replace methods look up the two content
        // containers in this layout.
        parseIntent();

    }

    /**
     * Loads the packet by mHongbaoUuid. On failure the activity just closes; on success the packet
     * inside the response goes through the same decision as a packet supplied by the intent.
     */
    private void doRequest() {
        mHttp.getDTOBlocking(String.format(":v3_base_url:/hongbao/%s", mHongbaoUuid), HongbaoStatusDto.class, new HttpAPI.Listener<HongbaoStatusDto>() {


            @Override
            public void onFail(int status, String message) {
                super.onFail(status, message);
                LogUtils.i(TAG, "获取红包出错 " + message);
                finish();
            }

            @Override
            public void onSuccess(HongbaoStatusDto result, String message) {
                super.onSuccess(result, message);
                ensureHongbaoAction(result.hongbao);
            }




        });
    }


    private void parseIntent() {

        LogUtils.i(TAG, "parsse Intent. Intent has extra hongbao: " + getIntent().hasExtra(EXTRA_HONGBAO));
        HongbaoStatusDto.HongbaoInfoDto hongbao = null;
        // A packet object in the intent takes priority; the UUID is read only when this extra is
        // absent or null.
        if(getIntent().hasExtra(EXTRA_HONGBAO)) {
            hongbao = (HongbaoStatusDto.HongbaoInfoDto) getIntent().getSerializableExtra(EXTRA_HONGBAO);
        }

        if(getIntent().hasExtra(EXTRA_HONGBAO_URL)) {
            mHongbaoURi = Uri.parse((String)getIntent().getSerializableExtra(EXTRA_HONGBAO_URL));
        }

        if(hongbao != null) {
            ensureHongbaoAction(hongbao);
        } else {
            mHongbaoUuid = getIntent().getStringExtra(EXTRA_HONGBAO_UUID);
            if(!TextUtils.isEmpty(mHongbaoUuid)) {
                doRequest();
            } else {
                // There is neither a packet nor a non-empty UUID, so there is nothing to show.
                finish();
            }
        }

    }




    /**
     * 确定红包做哪些处理
     *
     */
    private void ensureHongbaoAction(HongbaoStatusDto.HongbaoInfoDto hongbao) {

        // The URL from the intent overrides any hongbaoUri the packet already carries.
        if(mHongbaoURi != null) {
            hongbao.hongbaoUri = mHongbaoURi;
        }

        // errorMessage is filled only when it is empty. "finished" gets the sold-out text, any
        // other state that is not "ready" (case-insensitive) gets the generic error text, and
        // "ready" is left as is. For example, state "expired" with no message ends up with the
        // generic text.
        if("finished".equals(hongbao.state)) {
            if(StringUtils.isEmpty(hongbao.errorMessage))
                hongbao.errorMessage = "手慢了，红包派完了";
        } else if(!"ready".equalsIgnoreCase(hongbao.state)) {

            if(StringUtils.isEmpty(hongbao.errorMessage)) {
                hongbao.errorMessage = "红包出错了";
            }
        }

        // The screen depends only on whether the user already received a share. A finished packet
        // the user never got still opens the unpacking screen, which then shows errorMessage.
        boolean recipientsCotainsMe = hongbao.isRecipientsContainsCurrentUser();

        if(!recipientsCotainsMe) {
            replaceHongbaoUnpackingFragment(hongbao);
        } else {
            // 展示info fragment
            replaceHongbaoInfoFragment(hongbao);
        }
    }






    /**
     * The packet is handed over as a serialized argument. commitAllowingStateLoss lets this run
     * from a network callback even after the activity state has been saved, without throwing.
     */
    private void replaceHongbaoUnpackingFragment(HongbaoStatusDto.HongbaoInfoDto dto) {
        if (dto == null) {
            LogUtils.i(TAG, "红包信息为null，无法replaceHongbaoUnpackingFragment");
            return;
        }
        Bundle args = new Bundle();
        args.putSerializable(HongbaoActivity.EXTRA_HONGBAO, dto);

        findViewById(R.id.content_info_ft).setVisibility(View.GONE);
        findViewById(R.id.content_unpacking_ft).setVisibility(View.VISIBLE);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_unpacking_ft,
                        HongbaoUnpackingFragment.newInstance(args),
                        HongbaoUnpackingFragment.TAG)
                .commitAllowingStateLoss();
    }


    /**
     * Same as the unpacking replace, but with a fade animation. HongbaoUnpackingFragment has its
     * own copy of this switch for use after a claim.
     */
    private void replaceHongbaoInfoFragment(HongbaoStatusDto.HongbaoInfoDto dto) {
        if (dto == null) {
            LogUtils.i(TAG, "红包信息为null，replaceHongbaoInfoFragment");
            return;
        }
        Bundle args = new Bundle();
        args.putSerializable(HongbaoActivity.EXTRA_HONGBAO, dto);

        findViewById(R.id.content_info_ft).setVisibility(View.VISIBLE);
        findViewById(R.id.content_unpacking_ft).setVisibility(View.GONE);
        getFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.content_info_ft,
                        HongbaoInfoFragment.newInstance(args),
                        HongbaoInfoFragment.TAG)
                .commitAllowingStateLoss();
    }

}
