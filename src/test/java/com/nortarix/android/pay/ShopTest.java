/*
 * Covers four purchase paths against PayRoutes, each starting with a new user from PayRun.login. A
 * product is bought with the wallet from PaymentOrderCreateActivity. A channel icon is bought
 * through IconShopActivity and IconOrderActivity using the payment dialog's wallet option, and
 * another icon is taken with a coupon. Finally, the icon museum list is checked for its ordering.
 * Each flow polls with PayRun.settleUntil, then asserts on backend state such as order status,
 * balance, channel icon or channel booking.
 */
package com.nortarix.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelStateActivity;
import com.nortarix.android.activity.IconMuseumActivity;
import com.nortarix.android.activity.IconOrderActivity;
import com.nortarix.android.activity.IconShopActivity;
import com.nortarix.android.activity.PaymentOrderCreateActivity;
import com.nortarix.android.bean.IconInfoDto;
import com.nortarix.android.bean.ProductInfoDto;
import com.nortarix.android.newhttp.HttpUtils_2;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.PayRoutes;

/** Buying: a product of a product sense, a channel icon, the icon museum. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void buyAProductWithTheWallet() throws Exception {
        Backend.User me = PayRun.login("小红");
        Backend.User seller = Backend.get().addUser("店主", null, "shop@example.com", "secret");
        PayRoutes.setBalance(me, 3000);
        ProductInfoDto product = new ProductInfoDto();
        // addProduct returns the id the backend assigned. The DTO repeats the title, price and
        // stock given to the backend, so the order screen and the backend describe the same
        // product.
        product.id = PayRoutes.addProduct(seller, "手工皂", 1999, 5);
        product.title = "手工皂";
        product.price = 1999;
        product.count_remaining = 5;
        // as the product sense's pay button opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentOrderCreateActivity.class)
                .putExtra("product", product).putExtra("channel_id", 77L);
        Activity order = Robolectric.buildActivity(PaymentOrderCreateActivity.class, intent).setup().get();
        order.findViewById(R.id.pay_method_same_ll).performClick();
        order.findViewById(R.id.submit_btn).performClick();
        // The wait covers both the order status and the booking, so neither assertion below runs
        // before its request has been handled.
        PayRun.settleUntil(() -> "paid".equals(PayRoutes.orderStatus(me, product.id))
                && ChannelRoutes.isBooked(me.id, HttpUtils_2.MY_PRODUCT_ORDERS_CHANNEL_ID));
        assertEquals("paid", PayRoutes.orderStatus(me, product.id));
        // A price of 1999 taken from 3000 leaves 1001.
        assertEquals(3000 - 1999, PayRoutes.balance(me));
        // the app subscribes the buyer to his product orders' channel
        assertTrue(ChannelRoutes.isBooked(me.id, HttpUtils_2.MY_PRODUCT_ORDERS_CHANNEL_ID));
    }

    @Test
    public void buyAChannelIconWithTheWallet() throws Exception {
        Backend.User me = PayRun.login("小蓝");
        PayRoutes.setBalance(me, 1500);
        // as the channel's state page opens the shop
        IconShopActivity.startWithChannelInfo(RuntimeEnvironment.getApplication(), "我的频道", "88", true);
        Activity shop = AppRun.followStartedActivity();
        RecyclerView icons = (RecyclerView) shop.findViewById(R.id.icon_shop_rv);
        // Waits for more than two icons so that position 2 exists before it is tapped.
        PayRun.settleUntil(() -> icons.getAdapter().getItemCount() > 2);
        // A touch tap at position 2 is expected to select the icon whose confirm panel then shows
        // its name.
        PayRun.tap(icons, 2);
        PayRun.settleUntil(() -> shop.findViewById(R.id.icon_shop_confirm_bg).getVisibility() == View.VISIBLE);
        assertTrue(AppRun.texts(shop.findViewById(R.id.icon_shop_confirm_bg)).contains("猫"));
        shop.findViewById(R.id.icon_shop_icon_confirm).performClick();
        Activity order = AppRun.followStartedActivity();
        order.findViewById(R.id.icon_order_pay).performClick();
        PayRun.settleUntil(() -> PayRun.dialogTexts().contains("选择支付方式"));
        // The wallet option shows the 1500 balance as 15.00 yuan, consistent with hundredths. The
        // first argument prints all dialog texts if the check fails.
        assertTrue(PayRun.dialogTexts().toString(), PayRun.dialogTexts().contains("余额支付（15.00元）"));
        PayRun.click(ShadowDialog.getLatestDialog(), "余额支付");
        // After paying, the app moves on to ChannelStateActivity, and channel 88 must now carry
        // icon 101.
        assertEquals(ChannelStateActivity.class, PayRun.next().getClass());
        assertEquals(101, PayRoutes.channelIcon(88));
    }

    @Test
    public void getAChannelIconWithACoupon() throws Exception {
        PayRun.login("小绿");
        // The coupon is tied to icon 202, the same id given to the icon passed to the order screen
        // below.
        PayRoutes.addCoupon("SPRING2016", 202);
        IconInfoDto rain = new IconInfoDto();
        rain.id = 202;
        rain.price = 12f;
        // as the shop opens the order for the icon picked
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IconOrderActivity.class)
                .putExtra("fixed", true).putExtra("channel_id", "99").putExtra("channel_name", "雨天频道")
                .putExtra("icon_data", rain);
        Activity order = Robolectric.buildActivity(IconOrderActivity.class, intent).setup().get();
        order.findViewById(R.id.icon_order_coupon_ll).performClick();
        ((EditText) order.findViewById(R.id.icon_coupon_dialog_et)).setText("SPRING2016");
        // Submitting the coupon alone completes the order. No payment dialog is involved, and the
        // next screen is expected to be the channel state page.
        order.findViewById(R.id.icon_coupon_dialog_tv).performClick();
        assertEquals(ChannelStateActivity.class, PayRun.next().getClass());
        assertEquals(202, PayRoutes.channelIcon(99));
    }

    @Test
    public void theIconMuseumShowsTheStoresIconsNewestFirst() throws Exception {
        PayRun.login("小紫");
        Activity museum = Robolectric.buildActivity(IconMuseumActivity.class).setup().get();
        ListView list = (ListView) museum.findViewById(R.id.icon_museum_lv);
        // At least two rows must be loaded before the positions of two texts can be compared.
        PayRun.settleUntil(() -> list.getCount() > 1);
        AppRun.settle(100);
        List<String> texts = AppRun.texts(list);
        // indexOf returns -1 for a missing text. Requiring the first index to be at least 0
        // ensures that text is present. If the second text is missing, its -1 makes the comparison
        // fail as well.
        assertTrue(texts.toString(), texts.indexOf("雨") >= 0 && texts.indexOf("雨") < texts.indexOf("晴"));
    }
}
