/*
 * Builds a checkout screen for one product passed in the launching intent, where the user picks a
 * delivery address and one of three payment methods before an order is created on the server.
 * onCreate wires the views, then initProtocol loads the default address and, when a channel id is
 * given, the payment methods that channel allows. A cached balance is shown at once and replaced
 * when a fresh one arrives. Address selection runs through a web page started for result, and the
 * address it returns replaces mAddress. doSubmit checks the chosen method, posts the order with
 * the product and address ids, and on success hands the new order id and method name to
 * PaymentLogic.startRealPay.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.AddressDto;
import com.nortarix.android.bean.MyBalanceDto;
import com.nortarix.android.bean.PayMethodDto;
import com.nortarix.android.bean.ProductInfoDto;
import com.nortarix.android.bean.ProductOrderDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.http.Urls;
import com.nortarix.android.utils.PaymentLogic;
import com.nortarix.android.utils.PaymentUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;

import java.util.HashMap;
import java.util.List;

public class PaymentOrderCreateActivity extends BaseActivity {

    public static final String TAG = "PaymentOrderCreateActivity";
    /**
     * Stays -1 when the intent has no "channel_id" extra; only a positive value makes initProtocol
     * ask which payment methods the channel allows.
     */
    private long mChannelId;

    ProductInfoDto mProduct;
    AddressDto mAddress;
    /**
     * Starts as none, so doSubmit refuses to submit until the user taps one of the three method
     * rows.
     */
    PaymentLogic.PayMethod mPayMethod = PaymentLogic.PayMethod.none;
    /**
     * Request code that ties the address picker's result back to onActivityResult.
     */
    public static final int REQUEST_CODE_CHOOSE_ADDRESS = 0x1001;

    Button submit_btn;
    TextView product_name_tv;
    TextView product_price_tv;
    TextView total_price_tv;

    View pay_method_weixin_ll;
    View pay_method_alipay_ll;
    ImageView pay_method_weixin_iv;
    ImageView pay_method_alipay_iv;
    View mPayMethodSameLl;
    ImageView mPayMethodSameIv;
    TextView mPaymentSameTv;
    /**
     * Original text colors of the balance label, kept so updateMyBalanceUI can undo its red
     * highlight once the balance covers the price.
     */
    private ColorStateList mPaymentSameDefaultColors;
    View address_choose_ll;
    TextView payment_address_line1;
    TextView payment_address_line2;
    TextView express_message_tv;

    NetworkImageView product_niv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_order_create);

        // Without a product there is nothing to show or order, so the screen closes before any
        // view is bound.
        mProduct = (ProductInfoDto) getIntent().getSerializableExtra("product");
        if (mProduct == null) {
            this.finish();
            return;
        }
        mChannelId = getIntent().getLongExtra("channel_id", -1);

        submit_btn = (Button) findViewById(R.id.submit_btn);
        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                doSubmit();
            }
        });

        express_message_tv = (TextView) findViewById(R.id.express_message_tv);
        express_message_tv.setText(mProduct.getExpressMessage());

        pay_method_weixin_ll = findViewById(R.id.pay_method_weixin_ll);
        pay_method_weixin_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                mPayMethod = PaymentLogic.PayMethod.weixin;
                updatePayMethod();
            }
        });

        pay_method_alipay_ll = findViewById(R.id.pay_method_alipay_ll);
        pay_method_alipay_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                mPayMethod = PaymentLogic.PayMethod.alipay;
                updatePayMethod();
            }
        });
            
        mPayMethodSameLl = findViewById(R.id.pay_method_same_ll);
        mPayMethodSameLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                mPayMethod = PaymentLogic.PayMethod.same;
                updatePayMethod();
            }
        });


        address_choose_ll = findViewById(R.id.address_choose_ll);
        address_choose_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                Intent intent = new Intent(PaymentOrderCreateActivity.this, WebViewActivity.class);
                // The picker page receives the currently selected address id, or 0 when none is
                // set yet, so it can mark the current choice.
                intent.putExtra("url", String.format(Urls.getRealUrl(":payment:/address_choose.html?current_address_id=%s"), (mAddress == null) ? 0L : mAddress.id));
                intent.putExtra("title", getString(R.string.title_choose_address));
                startActivityForResult(intent, REQUEST_CODE_CHOOSE_ADDRESS);

            }
        });

        product_name_tv = (TextView) findViewById(R.id.product_name_tv);
        product_name_tv.setText(mProduct.title);

        product_price_tv = (TextView) findViewById(R.id.product_price_tv);
        product_price_tv.setText(mProduct.getPriceFull());

        total_price_tv = (TextView) findViewById(R.id.total_price_tv);
        total_price_tv.setText(mProduct.getPriceFull());

        pay_method_weixin_iv = (ImageView) findViewById(R.id.pay_method_weixin_iv);
        pay_method_alipay_iv = (ImageView) findViewById(R.id.pay_method_alipay_iv);
        mPayMethodSameIv = (ImageView) findViewById(R.id.pay_method_same_iv);
        // Runs before any choice is made, so all three indicators start unselected.
        updatePayMethod();

        mPaymentSameTv = (TextView) findViewById(R.id.pay_method_same_tv);
        // Must be captured before updateMyBalanceUI first recolors the label, otherwise the saved
        // default could already be red.
        mPaymentSameDefaultColors = mPaymentSameTv.getTextColors();
        // Shows the locally cached balance immediately; the fetch below replaces it when the
        // server answers, and a failed fetch leaves the cached value on screen.
        updateMyBalanceUI(PaymentUtils.getMyBalance(this));
        PaymentUtils.fetchMyBalance(this, new PaymentUtils.OnMyBalanceListener() {

            @Override
            public void onGetSuccessed(MyBalanceDto myBalanceDto) {
                updateMyBalanceUI(myBalanceDto.balance);
            }

            @Override
            public void onGetFailed(String reason) {
            }
        });

        product_niv = (NetworkImageView) findViewById(R.id.product_niv);
        product_niv.setImageUrl(mProduct.getPicture(), VolleyTool.getInstance(this).getmImageLoader());

        payment_address_line1 = (TextView) findViewById(R.id.payment_address_line1);
        payment_address_line2 = (TextView) findViewById(R.id.payment_address_line2);

        initProtocol();
        // With no address loaded yet this shows the placeholder lines until the default-address
        // request or the picker supplies one.
        updateAddress();
    }
    
    private void initProtocol() {
        // The default address is applied only if mAddress is still null, so an address the user
        // already picked is not overwritten by a late response; updateAddress runs either way.
        mHttp.getDTO(":payment:/address_get_default", 
                AddressDto.class, new HttpAPI.Listener<AddressDto>() {
            @Override
            public void onSuccess(AddressDto data, String message) {
                super.onSuccess(data, message);
                if (mAddress == null) {
                    mAddress = data;
                }
                updateAddress();
            }
        });
        // Without a positive channel id no method list is requested and all three rows keep the
        // visibility set by the layout.
        if (mChannelId > 0) {
            String url = String.format(":v3_base_url:/channels/%s/payment/methods", mChannelId);
            mHttp.getDTO(url, PayMethodDto.class, new HttpAPI.Listener<PayMethodDto>() {
                
                @Override
                public void onSuccess(PayMethodDto data, String message) {
                    super.onSuccess(data, message);
                    updateUIWithPaymethod(data);
                }
                
                @Override
                public void onFail(int code, String message) {
                    super.onFail(code, message);
                }
            });
        }
    }
    
    @Override
    protected String getBaseTitle() {
        return getString(R.string.title_payment_placeorder);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or another request code leaves the current address in place.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_ADDRESS) {
            mAddress = (AddressDto) data.getSerializableExtra("address");
            updateAddress();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets PaymentLogic react each time this screen returns to the foreground.
        PaymentLogic.onAppResume(this);
    }
    
    /**
     * Labels the balance payment row with the formatted balance and turns it red only when the
     * product price exceeds the balance. For example, price 500 with balance 300 turns it red,
     * while price 300 with balance 500, or an exact match, restores the saved default colors.
     */
    private void updateMyBalanceUI(int balance) {
        String balanceStr = PaymentUtils.formatMyBalance(balance);
        String myBalanceStr = getString(R.string.my_balance_number, balanceStr);
        if (mPaymentSameTv != null) {
            mPaymentSameTv.setText(getString(R.string.dialog_balance_pay, myBalanceStr));
            if (mProduct != null && mProduct.price > balance) {
                mPaymentSameTv.setTextColor(getResources().getColor(R.color.text_red));
            } else if (mPaymentSameDefaultColors != null) {
                mPaymentSameTv.setTextColor(mPaymentSameDefaultColors);
            }
        }
    }


    /**
     * Marks only the row matching mPayMethod as selected and the other two as unselected; with
     * none, all three show unselected.
     */
    void updatePayMethod() {
        pay_method_weixin_iv.setImageResource(mPayMethod == PaymentLogic.PayMethod.weixin ? R.drawable.payment_selected : R.drawable.payment_unselected);
        pay_method_alipay_iv.setImageResource(mPayMethod == PaymentLogic.PayMethod.alipay ? R.drawable.payment_selected : R.drawable.payment_unselected);
        mPayMethodSameIv.setImageResource(mPayMethod == PaymentLogic.PayMethod.same ? R.drawable.payment_selected : R.drawable.payment_unselected);
    }

    /**
     * Builds two display lines from mAddress: regions plus street on the first, recipient and
     * phone on the second. When no address is set, placeholder strings are shown instead.
     */
    void updateAddress() {
        if (mAddress == null) {
            payment_address_line1.setText(R.string.tv_default_address_line1);
            payment_address_line2.setText(R.string.tv_default_address_line2);

        } else {
            StringBuilder line1 = new StringBuilder();
            StringBuilder line2 = new StringBuilder();

            // Country is left out when it equals the app's default country string, so those
            // addresses start with the province.
            if (StringUtils.isNotEmpty(mAddress.country) && !mAddress.country.equals(getString(R.string.payment_default_country))) {
                if (line1.length() > 0) {
                    line1.append(" ");
                }
                line1.append(mAddress.country);
            }

            if (StringUtils.isNotEmpty(mAddress.province)) {
                if (line1.length() > 0) {
                    line1.append(" ");
                }
                line1.append(mAddress.province);
            }

            // A city that repeats the province, or a district that repeats the city, is skipped.
            // For example, province "A", city "A", district "B" and street "C" give line one "A B
            // C".
            if (StringUtils.isNotEmpty(mAddress.city) && !mAddress.city.equals(mAddress.province)) {
                if (line1.length() > 0) {
                    line1.append(" ");
                }
                line1.append(mAddress.city);
            }

            if (StringUtils.isNotEmpty(mAddress.district) && !mAddress.district.equals(mAddress.city)) {
                if (line1.length() > 0) {
                    line1.append(" ");
                }
                line1.append(mAddress.district);
            }

            // The street address is always appended after a space, whatever regions came before
            // it.
            line1.append(" ");
            line1.append(mAddress.address);

            // The second line is recipient then phone, with a separating space only when both are
            // present.
            if (StringUtils.isNotEmpty(mAddress.recipient)) {
                if (line2.length() > 0) {
                    line2.append(" ");
                }
                line2.append(mAddress.recipient);
            }

            if (StringUtils.isNotEmpty(mAddress.phone)) {
                if (line2.length() > 0) {
                    line2.append(" ");
                }
                line2.append(mAddress.phone);
            }

            payment_address_line1.setText(line1);
            payment_address_line2.setText(line2);
        }
    }

    /**
     * Validates the chosen method, locks the button, posts the order, and on success starts the
     * actual payment.
     */
    private void doSubmit() {
        // Alipay skips every check. Weixin needs its app installed and supporting the API. Same
        // passes straight through, and none is rejected with a toast.
        if (mPayMethod != PaymentLogic.PayMethod.alipay) {
            if (mPayMethod == PaymentLogic.PayMethod.weixin) {
                boolean isWXAppInstalled = PaymentLogic.getWXAPI().isWXAppInstalled();
                boolean isWXAppTooLow = !PaymentLogic.getWXAPI().isWXAppSupportAPI();
                if (!isWXAppInstalled) {
                    ToastUtil.showToast(SameApplication.sameApp, R.string.weixin_not_install, Toast.LENGTH_LONG);
                    return;
                } else if (isWXAppTooLow) {
                    ToastUtil.showToast(SameApplication.sameApp, R.string.toast_weixin_version_too_low, Toast.LENGTH_LONG);
                    return;
                }
            } else if (mPayMethod == PaymentLogic.PayMethod.none) {
                ToastUtil.showToast(SameApplication.sameApp, R.string.toast_pay_method_empty, Toast.LENGTH_LONG);
                return;
            }
        }
       
        // Disabling the button blocks duplicate orders from repeated taps. onFail re-enables it,
        // while onSuccess leaves it disabled and moves on to payment.
        submit_btn.setEnabled(false);
        submit_btn.setText(R.string.tv_buying);
        // Captured now so the request uses the method chosen at tap time, even if the user taps
        // another row while waiting.
        final String method = mPayMethod.toString();

        HashMap<String, String> params = (HashMap<String, String>) mHttp.map("product_id", Long.toString(mProduct.id));
        // address_id is sent only for an address with a positive id; otherwise the order carries
        // just product_id.
        if (mAddress != null && mAddress.id > 0) {
            params.put("address_id", Long.toString(mAddress.id));
        }

        mHttp.postDTOTransparent(":payment:/order_create", params, ProductOrderDto.class, new HttpAPI.Listener<ProductOrderDto>() {

            @Override
            public void onSuccess(ProductOrderDto data, String message) {
                super.onSuccess(data, message);
                
                // After the order exists, posts to the book endpoint of this fixed channel with no
                // listener. It then records in preferences that the channel was touched, along
                // with the time in Unix seconds.
                long nortaRixBookChannelId = 1150388L;
                
                mHttp.postEmptyDTOTransparent(
                        String.format("/channel/%s/book", nortaRixBookChannelId), 
                        null, 
                        null);
                
                SharedPreferences preferences = PreferencesUtils.getPrefs(SameApplication.sameApp);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("touched_" + nortaRixBookChannelId, true);
                editor.putLong("touched_at_" + nortaRixBookChannelId, System.currentTimeMillis() / 1000l);
                editor.apply();
                
                // Payment starts only after the order exists, using the server-issued order id and
                // the method name captured before the request.
                PaymentLogic.startRealPay(PaymentOrderCreateActivity.this, data.id, method, -1);
            }

            @Override
            public void onFail(int code, String message) {
                super.onFail(code, message);
                submit_btn.setEnabled(true);
                submit_btn.setText(R.string.tv_buy);
            }
        });
    }
    
    /**
     * Shows only the method rows whose names appear in the server's list and hides the rest. If
     * any level of the nested channel.payment.methods path is null, visibility is left unchanged.
     */
    private void updateUIWithPaymethod(PayMethodDto data) {
        if (data.channel != null && data.channel.payment != null
                && data.channel.payment.methods != null) {
            List<String> methods = data.channel.payment.methods;
            if (methods.contains(PaymentLogic.PayMethod.alipay.toString())) {
                pay_method_alipay_ll.setVisibility(View.VISIBLE);
            } else {
                pay_method_alipay_ll.setVisibility(View.GONE);
            }
            if (methods.contains(PaymentLogic.PayMethod.weixin.toString())) {
                pay_method_weixin_ll.setVisibility(View.VISIBLE);
            } else {
                pay_method_weixin_ll.setVisibility(View.GONE);
            }
            if (methods.contains(PaymentLogic.PayMethod.same.toString())) {
                mPayMethodSameLl.setVisibility(View.VISIBLE);
            } else {
                mPayMethodSameLl.setVisibility(View.GONE);
            }
        }
    }
}
