/*
 * Checks a private chat screen opened directly with ChatMsgActivity.getStartIntent: sending typed
 * text, receiving live messages, loading history, and a service account's menu bar. openChat is
 * package-private and is reused by the media, contact and notification tests. Messages set up with
 * ChatRoutes.send before log-in reach the screen as history. Messages sent after the user is
 * online in ChatRoutes are expected to appear live.
 */
package com.nortarix.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonParser;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.db.ChatMessage;

import stubs.Backend;
import stubs.ChatRoutes;

/** A private chat between two users. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    /**
     * The screen is built straight from its start intent, so no list tap is needed to open a chat.
     */
    static Activity openChat(Backend.User with) {
        Intent in = ChatMsgActivity.getStartIntent(RuntimeEnvironment.getApplication(), with.id, false, with.username, null);
        return Robolectric.buildActivity(ChatMsgActivity.class, in).setup().get();
    }

    private static List<String> shown(Activity chat) {
        return ChatRun.texts(chat.findViewById(R.id.chat_msg_lv));
    }

    @Test
    public void typedTextIsSentAndShownAsSent() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRun.login(b, me);
        Activity chat = openChat(friend);

        ((EditText) chat.findViewById(R.id.chat_input_et)).setText("你好");
        chat.findViewById(R.id.chat_send_tv).performClick();

        assertTrue(ChatRun.until(() -> {
            List<ChatMessage> sent = ChatMessage.getAll(false, me.id, friend.id);
            // Polls the local store until exactly one message exists, marked as sent, with
            // getMid() above 0. A positive id means the server's reply came back.
            return sent.size() == 1 && sent.get(0).status == ChatMessage.MSG_SENT_SUCCESS && sent.get(0).getMid() > 0;
        }));
        assertTrue(b.calls.stream().anyMatch(c -> c.path.equals("/imuser/sendPmsg") && c.body.contains("你好")));
        // The screen's list is read once, with no polling, right after the store shows the message
        // as sent.
        assertTrue(shown(chat).contains("你好"));
    }

    @Test
    public void aMessageFromTheOtherUserAppearsLive() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRun.login(b, me);
        // The test waits for the socket log-in so that the later message can arrive while the
        // screen is open rather than as history.
        assertTrue(ChatRun.until(() -> ChatRoutes.online(me.id)));
        Activity chat = openChat(friend);

        ChatRoutes.send(friend, me.id, false, "在吗？");

        assertTrue(ChatRun.until(() -> shown(chat).contains("在吗？")));
    }

    @Test
    public void openingAChatLoadsItsHistory() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        // These three messages alternate between the two users and are all in place before the
        // log-in.
        ChatRoutes.send(me, friend.id, false, "早上好");
        ChatRoutes.send(friend, me.id, false, "早");
        ChatRoutes.send(me, friend.id, false, "吃了吗");
        ChatRun.login(b, me);

        Activity chat = openChat(friend);

        // the conversation list brings only the last message; the first comes with the history
        assertTrue(ChatRun.until(() -> shown(chat).containsAll(Arrays.asList("早上好", "早", "吃了吗"))));
    }

    @Test
    public void aServiceAccountsChatShowsItsMenuWhoseMessageOptionOpensTheSendBar() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User service = b.addUser("客服", null, null, "secret");
        // Gson's JsonParser.parse reads leniently, so the single quotes and unquoted keys here
        // parse. The menu has one entry whose option is a link carrying the service account's id.
        ChatRoutes.serviceMenu(service, new JsonParser().parse("[{title: '服务', action: {type: 'menu', options: ["
                + "{title: '留言', action: {type: 'link', url: 'same2.0://open-msg/" + service.id + "'}}]}}]").getAsJsonArray());
        ChatRun.login(b, me);
        Activity chat = openChat(service);
        View menuBar = chat.findViewById(R.id.chat_custom_bar_ll);
        View sendBar = chat.findViewById(R.id.chat_send_bar_ll);
        assertTrue(ChatRun.until(() -> menuBar.getVisibility() == View.VISIBLE));
        // While the menu bar is showing, the send bar must be hidden.
        assertEquals(View.GONE, sendBar.getVisibility());

        ChatRun.clickText(menuBar, "服务");
        // 100 ms lets the option dialog open. clickText returns whether it found the text, and the
        // assertion relies on that.
        ChatRun.settle(100);
        assertTrue(ChatRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "留言"));

        // Choosing the message option swaps the bars: the send bar shows and the menu bar is
        // hidden.
        assertEquals(View.VISIBLE, sendBar.getVisibility());
        assertEquals(View.GONE, menuBar.getVisibility());
    }
}
