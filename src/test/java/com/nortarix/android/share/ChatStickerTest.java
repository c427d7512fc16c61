/*
 * A friend publishes a sticker that the signed-in user collects, and then the chat with that
 * friend is opened on its sticker pager. Tapping the sticker must append a message carrying that
 * sticker's id. Long-pressing it and confirming must empty the user's collection on the backend
 * and show the empty-state text.
 */
package com.nortarix.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.db.ChatMessage;

import stubs.Backend;
import stubs.PayRoutes;

/** The collected stickers in a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatStickerTest {

    @Test
    public void aCollectedStickerIsSentAndALongPressRemovesIt() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000004", null, "secret");
        Backend.User friend = b.addUser("阿花", "+86-13800000005", null, "secret");
        AppRun.loginAs(me);
        long sticker = PayRoutes.addSticker(friend, ShareTest.picture(b, "s1"));
        PayRoutes.collect(me, sticker);
        ChatMsgActivity chat = Robolectric.buildActivity(ChatMsgActivity.class,
                ChatMsgActivity.getStartIntent(RuntimeEnvironment.getApplication(), friend.id, false, friend.username, null))
                .setup().get();
        chat.findViewById(R.id.chat_sticker_switch_tv).performClick();
        ViewPager pager = (ViewPager) chat.findViewById(R.id.chat_sticker_vp);
        // The wait covers both the adapter count and the created page, since getChildAt(0) is null
        // until the pager has added its page view.
        ShareTest.waitFor(() -> pager.getAdapter().getCount() == 1 && pager.getChildCount() == 1);
        GridView grid = (GridView) pager.getChildAt(0).findViewById(R.id.sticker_pager_gv);
        assertEquals(1, grid.getAdapter().getCount());

        // The clicked view is built from the adapter at position 0 rather than taken from the
        // grid.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        ListView messages = (ListView) chat.findViewById(R.id.chat_msg_lv);
        // The last adapter item is the newest message in the chat.
        ChatMessage sent = (ChatMessage) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
        // Both ids are turned into strings, so the check holds whatever numeric type getId()
        // returns.
        assertEquals(String.valueOf(sticker), String.valueOf(sent.media.sticker.getId()));

        // The long-press listener is called directly with the grid's first child and position 0.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        ShareTest.click(ShadowDialog.getLatestDialog(), "确定");
        ShareTest.waitFor(() -> PayRoutes.collected(me).isEmpty());
        assertTrue(PayRoutes.collected(me).isEmpty());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_sticker_empty_tv).getVisibility());
    }
}
