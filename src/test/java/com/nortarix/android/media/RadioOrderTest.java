/*
 * Walks through ordering a song for another user on radio channel 77 and paying for it.
 * RadioSelectSongActivity is started with the friend as target, and a song is chosen by a round
 * trip through SearchMusicActivity whose result is fed back by hand. The pay button then opens a
 * payment dialog. Between ordering and paying, the test checks the backend's order record and the
 * channel's upcoming list. After the wallet option is tapped, it checks the order status, the
 * balance and the upcoming list again.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.RadioSelectSongActivity;
import com.nortarix.android.activity.SearchMusicActivity;
import com.nortarix.android.bean.RadioUserDto;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import stubs.Backend;
import stubs.MediaRoutes;
import stubs.PayRoutes;

/** Order a song on a paid radio for someone: the order stays unpaid until it is paid from the wallet, then goes on air. */
@RunWith(RobolectricTestRunner.class)
public class RadioOrderTest {

    private Backend b;
    private Backend.User me;

    @Before
    public void setUp() {
        b = AppRun.backend();
        me = MediaRun.start(b);
    }

    @Test
    public void anOrderForSomeoneWaitsForPaymentAndIsScheduledOncePaidFromTheWallet() throws Exception {
        // The balance starts at 250 and the test expects 150 after paying, so the order is
        // expected to cost 100 units against the ¥1.0 shown on the page.
        PayRoutes.setBalance(me, 250);
        MediaRoutes.addSong("晴天", "周杰伦", "叶惠美");
        MediaRoutes.addSong("稻香", "周杰伦", "魔杰座");
        Backend.User friend = b.addUser("小红", "+86-13900000000", null, "secret");
        RadioUserDto to = new RadioUserDto();
        to.id = friend.id;
        to.username = friend.username;
        // 电台页上点了她的头像，选“为TA点歌”
        RadioSelectSongActivity.startWithUser(Robolectric.buildActivity(Activity.class).setup().get(), to, 77);
        Activity order = AppRun.followStartedActivity();
        // The price label depends on data loaded from the backend, so the test waits up to 3 s for
        // it before acting.
        MediaRun.settleUntil(() -> AppRun.texts(order.getWindow().getDecorView()).contains("支付 ¥1.0 元"), 3000);

        order.findViewById(R.id.radio_choose_song_tv).performClick();
        // The pending request intent is captured before following the started activity, because
        // receiveResult below must be given the same intent that started the search.
        Intent searchIntent = shadowOf(order).getNextStartedActivityForResult().intent;
        Activity search = AppRun.followStartedActivity();
        assertTrue(search instanceof SearchMusicActivity);
        ((EditText) search.findViewById(R.id.search_et)).setText("稻香");
        search.findViewById(R.id.search_btn).performClick();
        ListView results = ((SwipeRefreshListView) search.findViewById(R.id.search_result_lv)).getRefreshableView();
        MediaRun.settleUntil(() -> AppRun.texts(results).contains("稻香"), 3000);
        results.performItemClick(results.getChildAt(0), 0, 0);
        // The search screen's result is not delivered by itself here. The result intent it set on
        // the item click is therefore handed to the order screen explicitly.
        shadowOf(order).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());

        order.findViewById(R.id.radio_pay_tv).performClick();
        assertTrue(MediaRun.settleUntil(() -> ShadowDialog.getLatestDialog() != null
                && AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("微信支付"), 3000));
        // The order already exists before payment. It names the friend and is still valid_unpaid,
        // and the upcoming list shows no requested session yet.
        JsonObject placed = MediaRoutes.orders().get(0);
        assertEquals(friend.id, placed.get("friend_id").getAsLong());
        assertEquals("valid_unpaid", placed.get("status").getAsString());
        assertFalse(MediaRun.call(b, me, "GET", "/radio/77/upcoming").contains("\"is_requested\":true"));

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The wallet option's text begins with a fixed prefix and goes on with more text, so it is
        // looked up by prefix rather than by its full text.
        MediaRun.clickText(dialog, AppRun.texts(dialog).stream().filter(t -> t.startsWith("余额支付")).findFirst().get());
        // Paying moves the order to valid_paid_shipped. From then on, the upcoming list is
        // expected to contain a requested session.
        assertTrue(MediaRun.settleUntil(() -> "valid_paid_shipped".equals(MediaRoutes.orders().get(0).get("status").getAsString()), 3000));
        assertEquals(150, PayRoutes.balance(me));
        assertTrue(MediaRun.call(b, me, "GET", "/radio/77/upcoming").contains("\"is_requested\":true"));
    }
}
