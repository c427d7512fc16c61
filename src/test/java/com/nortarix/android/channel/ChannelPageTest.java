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
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.wxapi.WXEntryActivity;

import stubs.Backend;
import stubs.ChannelRoutes;

/** A channel opened from the home's subscribed list: its senses, its info page, subscribing. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPageTest {

    /** A stored session, also in the app's user singleton that an earlier test of this JVM made. */
    static void login(Backend.User user) {
        AppRun.loginAs(user);
        LocalUserInfoUtils.getSharedInstance().setUserToken(user.token);
        LocalUserInfoUtils.getSharedInstance().setUserId(user.id);
    }

    @Test
    public void subscribedChannelOpensFromHomeAndShowsItsSenses() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13900000001", null, "x");
        Backend.User friend = b.addUser("阿花", "+86-13900000002", null, "x");
        JsonObject diary = ChannelRoutes.addChannel(me, "我的日记", 1, "");
        ChannelRoutes.addSense(diary.get("id").getAsLong(), friend, "今天天气很好", null);

        login(me);
        Activity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        AppRun.settle(2500);
        ListView channels = (ListView) home.findViewById(R.id.home_channel_lv);
        assertTrue(AppRun.texts(channels).contains("我的日记"));
        channels.performItemClick(channels.getChildAt(0), 0, 0);

        Activity channel = AppRun.followStartedActivity();
        assertEquals(ChannelInfoActivity.class, channel.getClass());
        AppRun.settle(2500);
        List<String> texts = AppRun.texts(channel.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("今天天气很好"));
    }

    @Test
    public void infoPageSubscribesUnsubscribesAndShares() throws Exception {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("主人", "+86-13900000003", null, "x");
        Backend.User me = b.addUser("访客", "+86-13900000004", null, "x");
        long id = ChannelRoutes.addChannel(owner, "读书会", 1, "一起读书").get("id").getAsLong();

        login(me);
        Activity channel = Robolectric.buildActivity(ChannelInfoActivity.class,
                new Intent().putExtra("channel_id", id)).setup().get();
        AppRun.settle(2500);
        channel.getWindow().getDecorView().findViewById(R.id.more_action_ll).performClick();
        Activity info = AppRun.followStartedActivity();
        assertEquals(ChannelStateActivity.class, info.getClass());
        AppRun.settle(2500);
        assertTrue(AppRun.texts(info.getWindow().getDecorView()).contains("一起读书"));

        TextView book = (TextView) info.findViewById(R.id.book_channel_tv);
        book.performClick();
        AppRun.settle(1500);
        assertTrue(ChannelRoutes.isBooked(me.id, id));
        assertEquals(info.getString(R.string.btn_un_book_channel), book.getText().toString());
        book.performClick();
        AppRun.settle(1500);
        assertFalse(ChannelRoutes.isBooked(me.id, id));

        info.findViewById(R.id.channel_share_rl).performClick();
        Activity share = AppRun.followStartedActivity();
        assertEquals(CreateChannelSuccessActivity.class, share.getClass());
        AppRun.settle(1000);
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        share.findViewById(R.id.share_to_wechat_iv).performClick();
        AppRun.settle(2000);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("the channel's card went to WeChat", WXEntryActivity.class.getName(), sent.getComponent().getClassName());
    }

    @Test
    public void ownerSeesTodaysNewSubscribersOnTheInfoPage() throws Exception {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("摄影师", "+86-13900000005", null, "x");
        Backend.User fan = b.addUser("粉丝", "+86-13900000006", null, "x");
        long id = ChannelRoutes.addChannel(owner, "街头摄影", 2, "").get("id").getAsLong();
        ChannelRoutes.book(fan.id, id);

        login(owner);
        Activity info = Robolectric.buildActivity(ChannelStateActivity.class, new Intent()
                .putExtra("channel_id", String.valueOf(id)).putExtra("channel_name", "街头摄影")).setup().get();
        AppRun.settle(2500);
        TextView settings = (TextView) info.getWindow().getDecorView().findViewById(R.id.action_bar_right_tv);
        assertEquals(info.getString(R.string.tv_channel_settings) + "(+1)", settings.getText().toString());
    }
}
