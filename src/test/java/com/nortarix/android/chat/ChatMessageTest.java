package com.nortarix.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.db.ChatMessage;

import stubs.Backend;
import stubs.ChatRoutes;

/** J2, J3, J5: a private chat between two users. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {

    private static Activity openChat(Backend.User with) {
        Intent in = ChatMsgActivity.getStartIntent(RuntimeEnvironment.getApplication(), with.id, false, with.username, null);
        Activity chat = Robolectric.buildActivity(ChatMsgActivity.class, in).setup().get();
        ChatRun.settle(1500);
        return chat;
    }

    private static void layout(Activity a) {
        ListView lv = (ListView) a.findViewById(R.id.chat_msg_lv);
        lv.measure(0, 0);
        lv.layout(0, 0, 1080, 1920);
    }

    @Test
    public void typedTextIsSentAndShownAsSent() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRun.login(b, me);
        ChatRun.settle(2000);

        Activity chat = openChat(friend);
        ((EditText) chat.findViewById(R.id.chat_input_et)).setText("你好");
        chat.findViewById(R.id.chat_send_tv).performClick();
        ChatRun.settle(2000);

        assertTrue(b.calls.stream().anyMatch(c -> c.path.equals("/imuser/sendPmsg") && c.body.contains("你好")));
        ChatMessage sent = ChatMessage.getAll(false, me.id, friend.id).get(0);
        assertEquals(0, sent.status);
        assertTrue(sent.getMid() > 0);
        layout(chat);
        assertTrue(AppRun.texts(chat.findViewById(R.id.chat_msg_lv)).contains("你好"));
    }

    @Test
    public void aMessageFromTheOtherUserAppearsLive() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRun.login(b, me);
        ChatRun.settle(2000);
        Activity chat = openChat(friend);

        ChatRoutes.send(friend, me.id, false, "在吗？");
        ChatRun.settle(1500);

        layout(chat);
        assertTrue(AppRun.texts(chat.findViewById(R.id.chat_msg_lv)).contains("在吗？"));
    }

    @Test
    public void openingAChatLoadsItsHistory() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRoutes.send(me, friend.id, false, "早上好");
        ChatRoutes.send(friend, me.id, false, "早");
        ChatRoutes.send(me, friend.id, false, "吃了吗");
        ChatRun.login(b, me);
        ChatRun.settle(2000);

        Activity chat = openChat(friend);

        layout(chat);
        // the conversation list brought only the last message; the first comes with the history
        List<String> texts = AppRun.texts(chat.findViewById(R.id.chat_msg_lv));
        assertTrue(texts.toString(), texts.contains("早上好") && texts.contains("早") && texts.contains("吃了吗"));
    }
}
