/*
 * Exercises the Discover tab of the logged-in home and the screens it leads to. discover() logs
 * in, builds the home, waits until its loading dialog is gone and taps the Discover tab. The tests
 * then check four things: a recommend section lists the channel carried in a sense's media, the
 * update list orders channels by their latest sense and leaves out empty ones, the banner opens a
 * theme with its channels, and search filters by name. A last test checks that the category page,
 * opened directly, lists only one kind of channel. Where a screen would be opened, the tests
 * compare the next started intent's class and channel_id extra.
 */
package com.nortarix.android.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;
import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelCateActivity;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ChannelThemeActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.activity.NewSearchActivity;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import stubs.Backend;
import stubs.ChannelRoutes;

/** Discover tab of the logged-in home: recommended sections, latest channels, themes, search. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /** The logged-in home, on its Discover tab. */
    static Activity discover(Backend.User user) {
        ChannelRun.login(user);
        NewHomepageActivity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        // 启动页盖着首页，关掉后才点得到标签
        ChannelRun.until(() -> home.getLoadingDialog() == null);
        // The tap only reaches the tab after the wait above; any test using discover() depends on
        // that order.
        home.findViewById(R.id.home_tab_found_tv).performClick();
        return home;
    }

    @Test
    public void recommendTabListsTheChannelsASectionRecommends() throws Exception {
        Backend b = AppRun.backend();
        Backend.User editor = b.addUser("编辑", "+86-13800000001", null, "x");
        Backend.User me = b.addUser("小明", "+86-13800000002", null, "x");
        JsonObject run = ChannelRoutes.addChannel(editor, "晨跑打卡", 1, "每天跑步");
        JsonObject picks = ChannelRoutes.addChannel(editor, "编辑推荐", 5, "");
        // Putting run's JSON under the sense's media.channel makes this post a recommendation of
        // run, whose id the click must later carry.
        ChannelRoutes.addSense(picks.get("id").getAsLong(), editor, "推荐一个频道", null)
                .getAsJsonObject("media").add("channel", run);

        Activity home = discover(me);
        List<String> texts = ChannelRun.untilShown(home.getWindow().getDecorView(), "编辑推荐");
        assertTrue(texts.toString(), texts.contains("编辑推荐"));
        // The rows live in the swipe-refresh wrapper's inner ListView, and header views count in
        // its positions.
        ListView list = ((SwipeRefreshListView) home.findViewById(R.id.swipe_lv)).getRefreshableView();
        // Skips the headers and one more row. With one header, row is 2. getChildAt matches
        // adapter positions only while the list is scrolled to the top.
        int row = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getChildAt(row), row, 0);
        Intent open = ChannelRun.nextIntent();
        assertEquals(ChannelInfoActivity.class.getName(), open.getComponent().getClassName());
        // getLongExtra returns the default 0 when the extra is missing, so an absent id fails this
        // equality.
        assertEquals(run.get("id").getAsLong(), open.getLongExtra("channel_id", 0));
    }

    @Test
    public void updateTabListsChannelsByTheirLatestSense() throws Exception {
        Backend b = AppRun.backend();
        Backend.User writer = b.addUser("作者", "+86-13800000003", null, "x");
        Backend.User me = b.addUser("小红", "+86-13800000004", null, "x");
        long poems = ChannelRoutes.addChannel(writer, "每日一诗", 1, "").get("id").getAsLong();
        long photos = ChannelRoutes.addChannel(writer, "随手拍", 2, "").get("id").getAsLong();
        ChannelRoutes.addChannel(writer, "空频道", 1, "");
        ChannelRoutes.addSense(poems, writer, "床前明月光", null);
        // The photo sense is added after the poem, so the newest-first order puts the photo
        // channel above the poem channel.
        ChannelRoutes.addSense(photos, writer, "一张照片", null);

        Activity home = discover(me);
        home.findViewById(R.id.button_update).performClick();

        List<String> texts = ChannelRun.untilShown(home.findViewById(R.id.found_fragment_content), "每日一诗");
        // indexOf gives -1 for a missing name, so the first check keeps an absent photo channel
        // from passing the order test.
        assertTrue(texts.toString(), texts.indexOf("随手拍") >= 0 && texts.indexOf("随手拍") < texts.indexOf("每日一诗"));
        assertTrue("a channel without senses was not updated", !texts.contains("空频道"));
    }

    @Test
    public void bannerOpensItsThemeWithTheThemesChannels() throws Exception {
        Backend b = AppRun.backend();
        Backend.User editor = b.addUser("编辑", "+86-13800000005", null, "x");
        Backend.User me = b.addUser("小刚", "+86-13800000006", null, "x");
        long films = ChannelRoutes.addChannel(editor, "夏天的电影", 4, "").get("id").getAsLong();
        long songs = ChannelRoutes.addChannel(editor, "夏天的歌", 3, "").get("id").getAsLong();
        ChannelRoutes.addTheme("夏日专题", films, songs);

        Activity home = discover(me);
        // The dot container may not exist until the header is built, and it gets children only
        // once banner pages are loaded.
        ChannelRun.until(() -> home.findViewById(R.id.dis_lv_header_dotContainer) != null
                && ((ViewGroup) home.findViewById(R.id.dis_lv_header_dotContainer)).getChildCount() > 0);
        View banner = home.findViewById(R.id.dis_lv_header_vp);
        // A down and an up at the same point 50 ms apart form a tap on the pager's current page.
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));

        Activity theme = ChannelRun.nextActivity();
        assertEquals(ChannelThemeActivity.class, theme.getClass());
        // Waiting for the second channel name, then checking both, covers each channel given to
        // addTheme.
        List<String> texts = ChannelRun.untilShown(theme.getWindow().getDecorView(), "夏天的歌");
        assertTrue(texts.toString(), texts.contains("夏天的电影") && texts.contains("夏天的歌"));
    }

    @Test
    public void searchFindsChannelsByNameAndOpensOne() throws Exception {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("作者", "+86-13800000007", null, "x");
        Backend.User me = b.addUser("小李", "+86-13800000008", null, "x");
        long cats = ChannelRoutes.addChannel(owner, "我家的猫", 2, "").get("id").getAsLong();
        ChannelRoutes.addChannel(owner, "我家的狗", 2, "");

        Activity home = discover(me);
        // The search field belongs to a Discover view that appears after the tab switch, so it is
        // polled for first.
        ChannelRun.until(() -> home.findViewById(R.id.search_keyword_et) != null);
        home.findViewById(R.id.search_keyword_et).performClick();
        Activity search = ChannelRun.nextActivity();
        assertEquals(NewSearchActivity.class, search.getClass());
        // The search input sits in the action bar's custom view, not in the activity's content.
        View bar = search.getActionBar().getCustomView();
        ((EditText) bar.findViewById(R.id.search_et)).setText("猫");

        ListView results = (ListView) search.findViewById(R.id.search_result_lv);
        List<String> texts = ChannelRun.untilShown(results, "我家的猫");
        // Only the cat channel may match the keyword; the dog channel shares its prefix but not
        // the keyword.
        assertTrue(texts.toString(), texts.contains("我家的猫") && !texts.contains("我家的狗"));
        int row = results.getHeaderViewsCount() + 1; // 在“未关注的频道”下
        results.performItemClick(results.getChildAt(row), row, 0);
        Intent open = ChannelRun.nextIntent();
        assertEquals(ChannelInfoActivity.class.getName(), open.getComponent().getClassName());
        // cats is the id returned when the cat channel was added, so this ties the opened screen
        // to the searched channel.
        assertEquals(cats, open.getLongExtra("channel_id", 0));
    }

    @Test
    public void categoryPageListsOnlyThatKindOfChannel() throws Exception {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("作者", "+86-13800000009", null, "x");
        ChannelRoutes.addChannel(owner, "老照片", 2, "");
        ChannelRoutes.addChannel(owner, "老歌", 3, "");

        // 没有页面打开分类页，按它要的参数打开
        Activity cate = Robolectric.buildActivity(ChannelCateActivity.class, new Intent().putExtra("cate", "2")).setup().get();
        // The "2" extra matches the kind passed to addChannel for the first channel; the other
        // channel, added with 3, must be absent.
        List<String> texts = ChannelRun.untilShown(cate.getWindow().getDecorView(), "老照片");
        assertTrue(texts.toString(), texts.contains("老照片") && !texts.contains("老歌"));
    }
}
