/*
 * Covers channel screens against a seeded backend. Each test adds users, channels and senses
 * through ChannelRoutes, stores a session with ChannelRun.login, and then builds or follows the
 * activities under test. ChannelRun.until and untilShown advance the main looper between checks,
 * which lets network answers land before assertions run. The first test opens a channel from the
 * home list and finds a friend's sense. The second goes from the channel page to its info page,
 * where it toggles the subscription and shares to WeChat. The third shows the owner a "(+1)" for
 * one new subscriber.
 */
package com.nortarix.android.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ChannelStateActivity;
import com.nortarix.android.activity.CreateChannelSuccessActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.wxapi.WXEntryActivity;

import stubs.Backend;
import stubs.ChannelRoutes;

/** A channel opened from the home's subscribed list: its senses, its info page, subscribing. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPageTest {

    @Test
    public void subscribedChannelOpensFromHomeAndShowsItsSenses() throws Exception {
        // Each test takes its backend from AppRun and seeds it before any screen is built, so the
        // first requests already see the data.
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13900000001", null, "x");
        Backend.User friend = b.addUser("阿花", "+86-13900000002", null, "x");
        JsonObject diary = ChannelRoutes.addChannel(me, "我的日记", 1, "");
        // The sense is written by the friend into my channel, so the channel page must show
        // others' posts, not just the owner's.
        ChannelRoutes.addSense(diary.get("id").getAsLong(), friend, "今天天气很好", null);

        ChannelRun.login(me);
        Activity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        ListView channels = (ListView) home.findViewById(R.id.home_channel_lv);
        // The owner's own channel is listed without any separate book call.
        assertTrue(ChannelRun.untilShown(channels, "我的日记").contains("我的日记"));
        // Position 0 and child 0 coincide only because the diary is the only row and the list is
        // not scrolled.
        channels.performItemClick(channels.getChildAt(0), 0, 0);

        Activity channel = ChannelRun.nextActivity();
        assertEquals(ChannelInfoActivity.class, channel.getClass());
        List<String> texts = ChannelRun.untilShown(channel.getWindow().getDecorView(), "今天天气很好");
        assertTrue(texts.toString(), texts.contains("今天天气很好"));
    }

    @Test
    public void infoPageSubscribesUnsubscribesAndShares() throws Exception {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("主人", "+86-13900000003", null, "x");
        Backend.User me = b.addUser("访客", "+86-13900000004", null, "x");
        long id = ChannelRoutes.addChannel(owner, "读书会", 1, "一起读书").get("id").getAsLong();

        ChannelRun.login(me);
        Activity channel = Robolectric.buildActivity(ChannelInfoActivity.class,
                new Intent().putExtra("channel_id", id)).setup().get();
        // Waiting for the channel name means the page has its data before the more-action tap.
        ChannelRun.untilShown(channel.getWindow().getDecorView(), "读书会");
        channel.getWindow().getDecorView().findViewById(R.id.more_action_ll).performClick();
        Activity info = ChannelRun.nextActivity();
        assertEquals(ChannelStateActivity.class, info.getClass());
        assertTrue(ChannelRun.untilShown(info.getWindow().getDecorView(), "一起读书").contains("一起读书"));

        TextView book = (TextView) info.findViewById(R.id.book_channel_tv);
        book.performClick();
        // Two waits are needed: first for the backend to record the subscription, then for the
        // button to switch to its unsubscribe label.
        ChannelRun.until(() -> ChannelRoutes.isBooked(me.id, id));
        ChannelRun.until(() -> info.getString(R.string.btn_un_book_channel).equals(book.getText().toString()));
        assertEquals(info.getString(R.string.btn_un_book_channel), book.getText().toString());
        book.performClick();
        // The second tap undoes the subscription; only the backend state is checked this time.
        ChannelRun.until(() -> !ChannelRoutes.isBooked(me.id, id));
        assertFalse(ChannelRoutes.isBooked(me.id, id));

        info.findViewById(R.id.channel_share_rl).performClick();
        Activity share = ChannelRun.nextActivity();
        assertEquals(CreateChannelSuccessActivity.class, share.getClass());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // Without an installed WeChat package the share tap would have no WeChat target to open;
        // unlike the login test, no ApplicationInfo is needed here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        share.findViewById(R.id.share_to_wechat_iv).performClick();
        // nextIntent takes the intent off the queue without building WXEntryActivity, so only its
        // target class is compared.
        Intent sent = ChannelRun.nextIntent();
        assertEquals("the channel's card went to WeChat", WXEntryActivity.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void ownerSeesTodaysNewSubscribersOnTheInfoPage() throws Exception {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("摄影师", "+86-13900000005", null, "x");
        Backend.User fan = b.addUser("粉丝", "+86-13900000006", null, "x");
        long id = ChannelRoutes.addChannel(owner, "街头摄影", 2, "").get("id").getAsLong();
        // The subscription is made in the backend before the owner logs in, so it has to come from
        // the info page's own request.
        ChannelRoutes.book(fan.id, id);

        ChannelRun.login(owner);
        Activity info = Robolectric.buildActivity(ChannelStateActivity.class, new Intent()
                .putExtra("channel_id", String.valueOf(id)).putExtra("channel_name", "街头摄影")).setup().get();
        TextView settings = (TextView) info.getWindow().getDecorView().findViewById(R.id.action_bar_right_tv);
        // Waits for any "+" first, then demands the exact form: the settings label followed by
        // "(+1)" for one new subscriber.
        ChannelRun.until(() -> settings.getText().toString().contains("+"));
        assertEquals(info.getString(R.string.tv_channel_settings) + "(+1)", settings.getText().toString());
    }
}
