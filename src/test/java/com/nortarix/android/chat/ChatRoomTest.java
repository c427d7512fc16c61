package com.nortarix.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import com.nortarix.android.activity.ChatRoomActivity;
import com.nortarix.android.activity.ChatRoomInviteWaitingActivity;
import com.nortarix.android.activity.CreateNewChatRoomActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.service.socket.ChatServiceManager;

import stubs.Backend;
import stubs.ChatRoutes;

/** J9: a chat room made on the home's 聊天室 tab, waited for, talked in and left. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

    static List<String> texts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return AppRun.texts(root);
    }

    private static Activity follow(Class<?> expected) throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) expected;
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    @Test
    public void aRoomIsCreatedOpensWhenFullAndIsLeft() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User lucy = b.addUser("Lucy", "+86-13800000002", null, "secret");
        Backend.User bob = b.addUser("Bob", "+86-13800000003", null, "secret");
        ChatRun.login(b, me);
        Activity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        ChatRun.settle(2500);

        View tab = home.findViewById(R.id.home_tab_chatroom_tv);
        assertEquals(View.VISIBLE, tab.getVisibility());
        tab.performClick();
        ((NewHomepageActivity) home).getBaseRightTextView().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.create_chat_room_ll).performClick();
        Activity create = follow(CreateNewChatRoomActivity.class);
        ((EditText) create.findViewById(R.id.chat_room_create_topic_et)).setText("周末爬山");
        create.findViewById(R.id.chat_room_create_btn).performClick();
        ChatRun.settle(1500);
        Activity waiting = follow(ChatRoomInviteWaitingActivity.class);
        long roomId = Long.parseLong(ChatServiceManager.getInstance().getCurrentRoomId());
        assertEquals(ChatRoutes.members(roomId).get(0), (Long) me.id);

        ChatRoutes.enterRoom(lucy, roomId);
        ChatRoutes.enterRoom(bob, roomId);
        ChatRun.settle(2000);
        Activity room = follow(ChatRoomActivity.class);
        ChatRun.settle(1500);
        assertTrue(waiting.isFinishing());

        ChatRoutes.send(lucy, roomId, true, "大家好");
        ((EditText) room.findViewById(R.id.chat_input_et)).setText("你们好");
        room.findViewById(R.id.chat_send_tv).performClick();
        ChatRun.settle(2000);
        List<String> shown = texts(room.findViewById(R.id.chat_msg_lv));
        assertTrue(shown.toString(), shown.contains("大家好") && shown.contains("你们好"));

        room.getActionBar().getCustomView().findViewById(R.id.action_bar_right_two_iv).performClick();
        ChatRun.settle(1500);
        assertTrue(room.isFinishing());
        assertFalse(ChatRoutes.members(roomId).contains(me.id));
    }
}
