/*
 * Checks the conversation list on the home screen's chat tab. Each test seeds users and messages
 * in the stub Backend and ChatRoutes, logs in through ChatRun.login, and opens the tab with
 * chatTab. The list fills asynchronously, so each check polls with ChatRun.until instead of
 * asserting once. The tests reach the ListView only through catalogs, which runs ChatRun.texts
 * over the list before returning it. dot and every direct read of a row go through catalogs.
 */
package com.nortarix.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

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

/** The recent conversations on the home's 消息 tab. */
@RunWith(RobolectricTestRunner.class)
public class ChatCatalogTest {

    /** The home, once its start screen is gone, with its 消息 tab open. */
    private static Activity chatTab() {
        // setup() takes the activity through create, start and resume. The tab click is made only
        // after isLoaded reports true, and the assertion fails the test if that never happens.
        NewHomepageActivity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        assertTrue(ChatRun.until(home::isLoaded));
        home.findViewById(R.id.home_tab_chat_tv).performClick();
        return home;
    }

    private static ListView catalogs(Activity home) {
        ListView lv = (ListView) home.findViewById(R.id.home_catalog_lv);
        ChatRun.texts(lv);
        return lv;
    }

    /**
     * The round_shape view in row 0 is the unread marker. The tests expect it to be VISIBLE while
     * the conversation is unread and GONE once the chat has been opened.
     */
    private static int dot(Activity home) {
        return catalogs(home).getChildAt(0).findViewById(R.id.round_shape).getVisibility();
    }

    @Test
    public void aMessageWhileAwayShowsUnreadAndOpeningTheChatReadsIt() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        // The message is sent before the log-in, so it is already waiting on the backend when the
        // list first loads.
        ChatRoutes.send(friend, me.id, false, "在吗？");
        ChatRun.login(b, me);

        Activity home = chatTab();
        assertTrue(ChatRun.until(() -> {
            List<String> texts = ChatRun.texts(catalogs(home));
            return texts.contains("小红") && texts.contains("在吗？");
        }));
        assertEquals(View.VISIBLE, dot(home));

        ListView lv = catalogs(home);
        // The tap on row 0 starts the chat screen. followStartedActivity then launches that
        // screen, and opening it is what clears the unread marker at the last assertion.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Activity chat = AppRun.followStartedActivity();
        assertEquals(ChatMsgActivity.class, chat.getClass());
        assertTrue(ChatRun.until(() -> dot(home) == View.GONE));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        // Creates 41 conversations, each with a new user. The first page holds 40 rows (see the
        // count checked below), so 41 − 40 = 1 conversation is left for the second page.
        for (int i = 0; i < 41; i++) {
            ChatRoutes.send(me, b.addUser("朋友" + i, null, "f" + i + "@example.com", "secret").id, false, "你好" + i);
        }
        ChatRun.login(b, me);
        Activity home = chatTab();
        assertTrue(ChatRun.until(() -> catalogs(home).getCount() == 40));

        ListView lv = catalogs(home);
        // Selects index 39, the last row of the first page. The next line calls catalogs only to
        // run ChatRun.texts over the list again after the selection moved. Firing
        // SCROLL_STATE_IDLE on the list's scroll listener then stands for the user stopping at the
        // end of the list.
        lv.setSelection(39);
        catalogs(home);
        shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

        assertTrue(ChatRun.until(() -> catalogs(home).getCount() == 41));
    }

    @Test
    public void longPressDeletesAConversation() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRoutes.send(me, friend.id, false, "你好");
        ChatRun.login(b, me);
        Activity home = chatTab();
        assertTrue(ChatRun.until(() -> catalogs(home).getCount() == 1));

        ListView lv = catalogs(home);
        // Calls the long-click listener directly instead of simulating a press. The dialog's
        // button is then found by the text of R.string.delete_msg.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, 0);
        ChatRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.delete_msg));

        // The count is checked right after the tap and again once the /imcatalog/del call with tid
        // "P:" plus the friend's id is recorded. This shows the row goes at once and does not come
        // back after the server call.
        assertEquals(0, catalogs(home).getCount());
        assertTrue(ChatRun.until(() -> b.calls.stream().anyMatch(c -> c.path.equals("/imcatalog/del") && ("P:" + friend.id).equals(c.param("tid")))));
        assertEquals(0, catalogs(home).getCount());
    }
}
