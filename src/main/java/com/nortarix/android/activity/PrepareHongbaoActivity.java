/*
 * Collects an amount, a message and, in chatrooms, a packet count to send a hongbao, then creates
 * it on the server and returns its uuid to the caller. The "isChatroom" extra decides the mode:
 * outside a chatroom the count row is hidden, count is fixed at 1 and the id from "catalogToUID"
 * is sent as to_uid. Text watchers keep the total label and the done button in step with the
 * inputs through isDoneBtnEnable. The done tap builds a JSON body with the amount in hundredths
 * and posts it. On success the screen finishes with RESULT_OK, carrying the message under "txt"
 * and the uuid under "hongbao".
 */
package com.nortarix.android.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.math.BigDecimal;

public class PrepareHongbaoActivity extends BaseActivity {
    private static final String TAG = PrepareHongbaoActivity.class.getSimpleName();
    /**
     * Receiver id for direct sends; stays 0 when the launching intent has no extras.
     */
    private long mCatalogID = 0;
    private String mCatalogName = "";
    
    private TextView mCatalogNameTv;
    private EditText mAmountEt;
    private TextView mTotalTv;
    private EditText mMessageEt;
    private Button mDoneBtn;

    /**
     * False unless the extras say otherwise; it switches between a group send with a count and a
     * direct send to mCatalogID.
     */
    private boolean isChatroom;
    private RelativeLayout mHongbaoNumberSection;
    private EditText mHongbaoNumberEt;

    protected HttpAPI.HttpAPIShortcuts mHttp = new HttpAPI.HttpAPIShortcuts(this);
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_hongbao);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tintManager = new SystemBarTintManager(getActivity());
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(getResources().getColor(R.color.hongbao_red));
        }
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            LogUtils.d(TAG, "Bundle: " + bundle.toString());
            mCatalogID = bundle.getLong("catalogToUID");
            mCatalogName = bundle.getString("catalogName", "");
            isChatroom = bundle.getBoolean("isChatroom", false);
        }
        mCatalogNameTv = (TextView) findViewById(R.id.hongbao_prepare_toname_tv);
        if (mCatalogName != null) {
            mCatalogNameTv.setText("准备发给" + mCatalogName);
        }
        mAmountEt = (EditText) findViewById(R.id.hongbao_amount_et);
        mAmountEt.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (mAmountEt.getText() != null && StringUtils.isNotEmpty(mAmountEt.getText().toString())) {
                        float temp = Float.valueOf(mAmountEt.getText().toString());
                        // Going through Float.toString keeps the decimal as typed, so "1.15"
                        // becomes 115 instead of the 114 that the float's exact binary value would
                        // truncate to. Digits past the second decimal are dropped: "12.509" gives
                        // 1250 and shows "¥  12.50".
                        int amount = new BigDecimal(Float.toString(temp)).movePointRight(2).intValue();

                        mTotalTv.setText(String.format("\u00A5  %.2f", amount / 100f));
                        mDoneBtn.setEnabled(isDoneBtnEnable());
                    } else {
                        mTotalTv.setText("¥ 00.00");
                        mDoneBtn.setEnabled(false);
                    }
                } catch(NumberFormatException e) {
                    ToastUtil.showToast(PrepareHongbaoActivity.this, R.string.toast_save_money_not_number, Toast.LENGTH_SHORT);
                    mAmountEt.setText("");
                }
            }
        });
        mTotalTv = (TextView) findViewById(R.id.hongbao_prepare_total_tv);
        mMessageEt = (EditText) findViewById(R.id.hongbao_message_et);
        mDoneBtn = (Button) findViewById(R.id.hongbao_prepare_done_btn);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                if (isDoneBtnEnable()) {
                    int count = 1;
                    try {
                        // In a chatroom an unparsable count leaves count at 1; outside a chatroom
                        // count is always 1.
                        count = isChatroom ? Integer.valueOf(mHongbaoNumberEt.getText().toString()) : 1;
                    } catch (Exception e) {
                        // Nothing to do.
                    }
                    // An empty message falls back to a fixed default remark, which is both sent
                    // and returned to the caller.
                    final String txt = StringUtils.isEmpty(mMessageEt.getText().toString()) ? "恭喜发财，大吉大利" : mMessageEt.getText().toString();
                    float temp = Float.valueOf(mAmountEt.getText().toString());
                    int amount = new BigDecimal(Float.toString(temp)).movePointRight(2).intValue();
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("amount", amount);
                    jsonObject.addProperty("count", count);
                    jsonObject.addProperty("remarks", txt);
                    // Only direct sends name a receiver; a chatroom packet is posted without
                    // to_uid.
                    if (!isChatroom){
                        jsonObject.addProperty("to_uid", mCatalogID);
                    }
                    Gson gson = new Gson();
                    String rawBodyJson = gson.toJson(jsonObject);
                    // Disabled during the request so a second tap cannot create another packet;
                    // onDone re-evaluates the inputs to decide whether to enable it again.
                    mDoneBtn.setEnabled(false);
                    mHttp.postDTOBlocking(":v3_base_url:/hongbao/group", HttpAPI.rawBody(rawBodyJson, "application/json"), BaseDto.class, new HttpAPI.Listener<BaseDto>() {
                        @Override
                        public void onDone() {
                            super.onDone();
                            mDoneBtn.setEnabled(isDoneBtnEnable());
                        }

                        @Override
                        public void onSuccess(BaseDto data, String message) {
                            super.onSuccess(data, message);
                            try {
                                // Expects the response JSON to hold hongbao.uuid. getAsJsonObject
                                // throws IllegalStateException when a level is not an object; that
                                // exception is caught, so the screen simply stays open.
                                String uuid = data.jsonReponse.getAsJsonObject().get("hongbao").getAsJsonObject().get("uuid").getAsString();

                                // An empty uuid also keeps the screen open with no result
                                // returned.
                                if (!StringUtils.isEmpty(uuid)) {
                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtra("txt", txt);
                                    returnIntent.putExtra("hongbao", uuid);
                                    PrepareHongbaoActivity.this.setResult(RESULT_OK, returnIntent);
                                    PrepareHongbaoActivity.this.finish();
                                }
                            } catch (IllegalStateException e) {

                            }

                        }
                    });
                }
            }
        });
        
        mHongbaoNumberSection = (RelativeLayout) findViewById(R.id.hongbao_number_section);
        // The count row appears only in chatroom mode, matching the count rule in isDoneBtnEnable.
        if (!isChatroom) {
            mHongbaoNumberSection.setVisibility(View.GONE);
        } else {
            mHongbaoNumberSection.setVisibility(View.VISIBLE);
        }

        mHongbaoNumberEt = (EditText) findViewById(R.id.hongbao_number_et);

        // Only chatroom mode watches the count field; emptying it disables the button at once.
        if (isChatroom) {
            mHongbaoNumberEt.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (mHongbaoNumberEt.getText() != null && StringUtils.isNotEmpty(mHongbaoNumberEt.getText().toString())) {
                        mDoneBtn.setEnabled(isDoneBtnEnable());
                    } else {
                        mDoneBtn.setEnabled(false);
                    }
                }
            });
        }
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * The amount must be non-empty and at least 0.01, and in chatroom mode the count must also be
     * non-empty. The mDoneBtn null check makes this return false while onCreate has not yet bound
     * the button.
     */
    private boolean isDoneBtnEnable() {
        boolean validAmount = mDoneBtn != null
                && !StringUtils.isEmpty(mAmountEt.getText().toString())
                && !(Float.valueOf(mAmountEt.getText().toString()) < 0.01f);
        boolean validCount = !isChatroom ||
                mHongbaoNumberEt.getText() != null
                        && !StringUtils.isEmpty(mHongbaoNumberEt.getText().toString());

        return validAmount && validCount;
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();
        View contentView = getActivity().getActionBar().getCustomView();
        TextView leftTv = (TextView) contentView.findViewById(R.id.action_bar_left_tv);
        leftTv.setText("返回");
        leftTv.setTextColor(Color.WHITE);
        leftTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actionbar_back_bg, 0, 0, 0);
        leftTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                getActivity().finish();
            }
        });
        View abRoot = contentView.findViewById(R.id.ab_root);
        abRoot.setBackgroundColor(getResources().getColor(R.color.hongbao_red));
        
        contentView.findViewById(R.id.ab_divide_line).setVisibility(View.GONE);
    }
}
