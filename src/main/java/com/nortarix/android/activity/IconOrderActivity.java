/*
 * Payment screen for buying an icon for one of the user's channels. The starting icon and channel
 * come from intent extras. Tapping the icon or the channel opens a picker activity for a result,
 * and each result replaces the selection, discards any order already created, and re-renders.
 * Paying takes two steps: the first step posts a buy request and stores the returned order, and
 * its success handler calls payIcon again to start payment with that order's ids. The payment
 * outcome arrives through onPayDoneResult. A coupon code can instead be posted to a convert
 * endpoint, whose success is treated like a completed payment. Paying, the coupon dialog and the
 * preview all need both a channel id and an icon.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.IconBuyDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.PaymentLogic;

import java.io.Serializable;
import java.util.HashMap;

public class IconOrderActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = IconShopActivity.class.getSimpleName();

    /**
     * Serializable so it can travel in the "icon_data" extra, both into this screen and back from
     * the icon picker.
     */
    public interface IconData extends Serializable {
        public String getIconUrl();
        public int getIconId();
        public float getPrice();
    }

    /**
     * Passed to startActivityForResult and also as a "requestCode" extra to the picker.
     * onActivityResult uses them to tell which selection came back.
     */
    public static final int REQUEST_CHANNEL = 1001;
    public static final int REQUEST_ICON = 1002;

    private IconData mIconData;
    private NetworkImageView mIconView;
    /**
     * When true, taps on the channel row are ignored, so the channel from the intent cannot
     * change.
     */
    private boolean mFixedChannel;
    private String mChannelIcon;
    private String mChannelId;
    private String mChannelName;
    /**
     * The order created by the buy request. Null means no order exists yet, so the next pay tap
     * creates one first.
     */
    private IconBuyDto mIconBuyDto;
    private View mIconChannelLayout;
    private TextView mIconChannelTextView;
    private View mIconChannelLineView;
    private View mPreviewView;
    private TextView mIconPayTextView;
    private View mCouponView;
    private View mPreviewLayout;
    private NetworkImageView mPreviewImageView;
    private TextView mPreviewTextView;
    private View mPreviewContainerView;
    private View mCouponLayout;
    private EditText mCouponEditText;
    private TextView mCouponConfirmView;

    @Override
    protected String getBaseTitle() {
        return "ICON支付";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiy_icon_order);

        Intent i = getIntent();
        mIconData = (IconData) i.getSerializableExtra("icon_data");
        mChannelIcon = i.getStringExtra("channel_icon");
        mChannelId = i.getStringExtra("channel_id");
        mChannelName = i.getStringExtra("channel_name");
        // A missing extra counts as not fixed, so the channel can be chosen.
        mFixedChannel = i.getBooleanExtra("fixed", false);

        mIconView = (NetworkImageView) findViewById(R.id.icon_order_icon);
        mIconChannelLayout = findViewById(R.id.icon_order_channel_ll);
        mIconChannelTextView = (TextView) findViewById(R.id.icon_order_channel_tv);
        mIconChannelLineView = findViewById(R.id.icon_order_channel_line);
        mPreviewView = findViewById(R.id.icon_order_preview);
        mIconPayTextView = (TextView) findViewById(R.id.icon_order_pay);
        mCouponView = findViewById(R.id.icon_order_coupon_ll);
        mPreviewLayout = findViewById(R.id.icon_order_preview_bg);
        mPreviewImageView = (NetworkImageView) findViewById(R.id.icon_order_preview_iv);
        mPreviewTextView = (TextView) findViewById(R.id.icon_order_preview_tv);
        mPreviewContainerView = findViewById(R.id.icon_order_preview_layout);
        mCouponLayout = findViewById(R.id.icon_order_coupon_bg);
        mCouponEditText = (EditText) findViewById(R.id.icon_coupon_dialog_et);
        mCouponConfirmView = (TextView) findViewById(R.id.icon_coupon_dialog_tv);

        mIconView.setDefaultImageResId(R.drawable.channel_default_icon);

        View couponView = findViewById(R.id.icon_order_coupon_rl);
        couponView.setOnClickListener(this);
        mIconView.setOnClickListener(this);
        mIconChannelLayout.setOnClickListener(this);
        mPreviewView.setOnClickListener(this);
        mIconPayTextView.setOnClickListener(this);
        mCouponView.setOnClickListener(this);
        mPreviewLayout.setOnClickListener(this);
        mCouponLayout.setOnClickListener(this);
        mCouponConfirmView.setOnClickListener(this);

        // Layout listeners are registered before the first render so that they run on the first
        // layout pass.
        adjustLayout();
        renderUI();
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.icon_order_icon:
                // choose icon
                chooseIcon();
                break;

            case R.id.icon_order_channel_ll:
                // choose channel
                chooseChannel();
                break;

            case R.id.icon_order_preview:
                // preview icon
                previewIcon();
                break;

            case R.id.icon_order_pay:
                // buy the icon
                payIcon();
                break;

            case R.id.icon_order_coupon_ll:
                // show coupon code dialog
                showCoupon();
                break;

            case R.id.icon_order_preview_bg:
                // hide preview
                hidePreview();
                break;

            case R.id.icon_order_coupon_bg:
                hideCoupon();
                break;

            case R.id.icon_coupon_dialog_tv:
                // do coupon convert
                useCoupon();
                break;
        }
    }

    /**
     * Only RESULT_OK changes anything, so a cancelled picker leaves the current channel, icon and
     * order untouched.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHANNEL) {
            if (resultCode == RESULT_OK) {
                mChannelName = data.getStringExtra("channel_name");
                mChannelId = data.getStringExtra("channel_id");
                mChannelIcon = data.getStringExtra("channel_icon");
                // the selection changed, so a previously created order no longer applies
                mIconBuyDto = null;
                renderUI();
            }
        } else if (requestCode == REQUEST_ICON) {
            if (resultCode == RESULT_OK) {
                mIconData = (IconData) data.getSerializableExtra("icon_data");
                mIconBuyDto = null;
                renderUI();
            }
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if ChannelStateActivity is already on the back stack, the
     * activities above it, including this one, are finished.
     */
    public void paySuccess() {
        Intent i = new Intent(this, ChannelStateActivity.class);
        i.putExtra("channel_id", mChannelId);
        i.putExtra("channel_name", mChannelName);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    public void payFailed() {

    }

    @Override
    protected boolean onPayDoneResult(String action, long orderId, long paymentId) {
        // Returning true marks the two known pay actions as handled. Any other action goes to the
        // base class.
        if ("com.nortarix.android.PAY_SUCCEED".equals(action)) {
            paySuccess();
            return true;
        } else if ("com.nortarix.android.PAY_FAILED".equals(action)) {
            payFailed();
            return true;
        }
        return super.onPayDoneResult(action, orderId, paymentId);
    }

    private void chooseIcon() {
        Intent i = new Intent(this, IconShopActivity.class);
        i.putExtra("requestCode", REQUEST_ICON);
        startActivityForResult(i, REQUEST_ICON);
    }

    private void chooseChannel() {
        if (!mFixedChannel) {
            Intent i = new Intent(this, MyCreateChannelsActivity.class);
            i.putExtra("requestCode", REQUEST_CHANNEL);
            startActivityForResult(i, REQUEST_CHANNEL);
        }
    }

    private void previewIcon() {
        // The overlay shows the chosen icon next to the channel name. It does nothing until both a
        // channel and an icon are selected.
        if (mChannelId != null && mIconData != null) {
            mPreviewLayout.setVisibility(View.VISIBLE);
            mPreviewImageView.setImageUrl(mIconData.getIconUrl(), VolleyTool.getInstance(IconOrderActivity.this).getmImageLoader());
            mPreviewTextView.setText(mChannelName);
        }
    }

    private void hidePreview() {
        mPreviewLayout.setVisibility(View.GONE);
    }

    /**
     * Example: with channel 42 and icon 7, the first tap posts /channel/42/product/7/buy. On
     * success the order is stored and payIcon runs again, this time taking the else branch into
     * PaymentLogic.startPay. A later tap reuses the stored order, and onFail leaves it null so the
     * next tap retries the buy.
     */
    private void payIcon() {
        if (canPay()) {
            if (mIconBuyDto == null) {
                String url = String.format("/channel/%s/product/%d/buy",mChannelId,mIconData.getIconId());
                mHttp.postDTOBlocking(url, null, IconBuyDto.class, new HttpAPI.Listener<IconBuyDto>() {
                    @Override
                    public void onSuccess(IconBuyDto iconBuyDto, String url) {
                        super.onSuccess(iconBuyDto, url);
                        mIconBuyDto = iconBuyDto;
                        payIcon();

                    }

                    @Override
                    public void onFail(int code, String url) {
                        super.onFail(code, url);
                    }
                });
            } else {
                PaymentLogic.startPay(IconOrderActivity.this,mIconBuyDto.order_id,mIconBuyDto.payment_id);
            }
        }
    }

    /**
     * Clears any earlier code, focuses the field and asks for the soft keyboard. Does nothing
     * until a channel and icon are chosen.
     */
    private void showCoupon() {
        if (canPay()) {
            mCouponLayout.setVisibility(View.VISIBLE);
            mCouponEditText.setText("");
            mCouponEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(mCouponEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideCoupon() {
        mCouponLayout.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCouponEditText.getWindowToken(), 0);
    }

    private void useCoupon() {
        String coupon = mCouponEditText.getText().toString();
        // An empty code is ignored and the dialog stays open. The grey confirm colour set in
        // adjustLayout signals this.
        if (coupon.length() != 0) {
            hideCoupon();
            // Posts the code as parameter "code" to the convert endpoint for the same channel and
            // icon. No order is created, and success goes straight to paySuccess.
            String url = String.format("/channel/%s/product/%d/convert", mChannelId, mIconData.getIconId());
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("code", coupon);
            mHttp.postDTOBlocking(url, parameters, BaseDto.class, new HttpAPI.Listener<BaseDto>() {
                @Override
                public void onSuccess(BaseDto baseDto, String url) {
                    super.onSuccess(baseDto, url);
                    paySuccess();
                }

                @Override
                public void onFail(int code, String url) {
                    super.onFail(code, url);
                    payFailed();
                }
            });
        }
    }

    private void renderUI() {
        renderChannelName();
        renderChannelIcon();
        updatePayButton();
    }

    /**
     * A chosen icon takes precedence over the channel's current icon. If both are null, the
     * default image set in onCreate stays.
     */
    private void renderChannelIcon() {
        String channelIcon = mChannelIcon;
        if (mIconData != null) {
            channelIcon = mIconData.getIconUrl();
        }
        if (channelIcon != null) {
            mIconView.setImageUrl(channelIcon, VolleyTool.getInstance(this).getmImageLoader());
        }
    }

    private void renderChannelName() {
        if (mChannelName != null) {
            mIconChannelTextView.setText(mChannelName);
            // A selected channel shows in blue with its underline visible. With no channel, an
            // orange prompt appears and the underline is hidden but still takes up its space.
            mIconChannelTextView.setTextColor(0xff0093ff);
            mIconChannelLineView.setVisibility(View.VISIBLE);
        } else {
            mIconChannelTextView.setText(R.string.icon_order_choose_channel);
            mIconChannelTextView.setTextColor(0xffff9421);
            mIconChannelLineView.setVisibility(View.INVISIBLE);
        }
    }

    private void updatePayButton() {
        if (canPay()) {
            mIconPayTextView.setBackgroundResource(R.drawable.icon_order_pay_enable_bg);
        } else {
            mIconPayTextView.setBackgroundResource(R.drawable.icon_order_pay_disable_bg);
        }

        String buttonText;
        if (mIconData != null) {
            // A price of 6.0 becomes a two-line label, "支付" followed by "6.00 元".
            buttonText = String.format("支付\n%.2f 元", mIconData.getPrice());
            mIconPayTextView.setText(buttonText);
        } else {
            buttonText = "支付";
            mIconPayTextView.setText(buttonText);
        }
    }

    /**
     * The single condition behind the pay button state, payIcon, showCoupon and, in effect,
     * previewIcon.
     */
    private boolean canPay() {
        return mChannelId != null && mIconData != null;
    }

    private void adjustLayout() {
        final ScrollView scrollview = (ScrollView) findViewById(R.id.icon_order_scrollview);
        final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Runs once: the listener removes itself first, because otherwise each layout pass would
        // add delta to the margin again. If the content area is 1800 px tall and the scroll view
        // 1500 px, the coupon row's top margin grows by 300, moving it down to fill the gap.
        scrollview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int delta = contentView.getHeight() - scrollview.getHeight();
                if (delta > 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCouponView.getLayoutParams();
                    params.topMargin += delta;
                    mCouponView.setLayoutParams(params);
                }
            }
        });
        // Puts the preview container's top edge at the preview button's bottom edge. A button with
        // top 400 and height 120 gives a top margin of 520. It also removes itself after the first
        // layout.
        mPreviewView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mPreviewView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int top = mPreviewView.getTop() + mPreviewView.getHeight();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPreviewContainerView.getLayoutParams();
                params.topMargin = top;
                mPreviewContainerView.setLayoutParams(params);
            }
        });
        mCouponEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The confirm text turns grey while the field is empty and orange once something
                // is typed, matching useCoupon ignoring empty codes.
                if (s.length() == 0) {
                    mCouponConfirmView.setTextColor(0xffb3b3b3);
                } else {
                    mCouponConfirmView.setTextColor(getResources().getColor(R.color.default_orange));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
