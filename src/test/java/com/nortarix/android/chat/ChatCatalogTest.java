package com.nortarix.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.NewHomepageActivity;

import stubs.Backend;
import stubs.ChatRoutes;

/** J6: the recent conversations on the home's 消息 tab. */
@RunWith(RobolectricTestRunner.class)
public class ChatCatalogTest {

    private static ListView catalogs(Activity home) {
        ListView lv = (ListView) home.findViewById(R.id.home_catalog_lv);
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 1920);
        return lv;
    }

    @Test
    public void aMessageWhileAwayShowsUnreadAndOpeningTheChatReadsIt() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRoutes.send(friend, me.id, false, "在吗？");
        ChatRun.login(b, me);
        Activity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        ChatRun.settle(2500);

        home.findViewById(R.id.home_tab_chat_tv).performClick();
        ChatRun.settle(2000);
        ListView lv = catalogs(home);
        assertTrue(AppRun.texts(lv).toString(), AppRun.texts(lv).contains("小红") && AppRun.texts(lv).contains("在吗？"));
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.round_shape).getVisibility());

        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Activity chat = AppRun.followStartedActivity();
        assertEquals(ChatMsgActivity.class, chat.getClass());
        ChatRun.settle(1500);
        lv = catalogs(home);
        assertEquals(View.GONE, lv.getChildAt(0).findViewById(R.id.round_shape).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        for (int i = 0; i < 41; i++) {
            ChatRoutes.send(me, b.addUser("朋友" + i, null, "f" + i + "@example.com", "secret").id, false, "你好" + i);
        }
        ChatRun.login(b, me);
        Activity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        home.findViewById(R.id.home_tab_chat_tv).performClick();
        ChatRun.settle(2500);
        ListView lv = catalogs(home);
        assertEquals(40, lv.getCount());

        lv.setSelection(39);
        catalogs(home);
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        ChatRun.settle(1500);

        assertEquals(41, catalogs(home).getCount());
    }

    @Test
    public void longPressDeletesAConversation() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRoutes.send(me, friend.id, false, "你好");
        ChatRun.login(b, me);
        Activity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        home.findViewById(R.id.home_tab_chat_tv).performClick();
        ChatRun.settle(2500);
        ListView lv = catalogs(home);
        assertEquals(1, lv.getCount());

        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        ChatRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.delete_msg));
        ChatRun.settle(1000);

        assertEquals(0, catalogs(home).getCount());
        assertTrue(b.calls.stream().anyMatch(c -> c.path.equals("/imcatalog/del") && ("P:" + friend.id).equals(c.param("tid"))));
    }
}
