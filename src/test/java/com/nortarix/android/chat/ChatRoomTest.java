/*
 * Follows one room from creation to leaving on the home screen's room tab. The create dialog leads
 * to CreateNewChatRoomActivity, and then to the waiting screen. The room id is read from
 * ChatServiceManager's current room. Two more members entering through ChatRoutes move the app on
 * to ChatRoomActivity. After a message each way, the action-bar icon is tapped and the user must
 * be gone from the members.
 */
package com.nortarix.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

/** A chat room made on the home's 聊天室 tab, waited for, talked in and left. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

    @Test
    public void aRoomIsCreatedOpensWhenFullAndIsLeft() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User lucy = b.addUser("Lucy", "+86-13800000002", null, "secret");
        Backend.User bob = b.addUser("Bob", "+86-13800000003", null, "secret");
        ChatRun.login(b, me);
        assertTrue(ChatRun.until(() -> ChatRoutes.online(me.id)));
        NewHomepageActivity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();

        View tab = home.findViewById(R.id.home_tab_chatroom_tv);
        assertTrue("the tab shows while rooms are open", ChatRun.until(() -> tab.getVisibility() == View.VISIBLE));
        tab.performClick();
        // The home's right text view opens the dialog that holds the create-room option.
        home.getBaseRightTextView().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.create_chat_room_ll).performClick();
        Activity create = ChatRun.follow(CreateNewChatRoomActivity.class);
        ((EditText) create.findViewById(R.id.chat_room_create_topic_et)).setText("周末爬山");
        create.findViewById(R.id.chat_room_create_btn).performClick();
        Activity waiting = ChatRun.follow(ChatRoomInviteWaitingActivity.class);
        // ChatServiceManager holds the current room id as a string, and it is parsed here to query
        // ChatRoutes.
        long roomId = Long.parseLong(ChatServiceManager.getInstance().getCurrentRoomId());
        // The creator must be the first member of the new room.
        assertEquals(ChatRoutes.members(roomId).get(0), (Long) me.id);

        ChatRoutes.enterRoom(lucy, roomId);
        ChatRoutes.enterRoom(bob, roomId);
        // Once both others have entered, the waiting screen must start ChatRoomActivity and then
        // finish.
        Activity room = ChatRun.follow(ChatRoomActivity.class);
        assertTrue(ChatRun.until(waiting::isFinishing));

        ChatRoutes.send(lucy, roomId, true, "大家好");
        ((EditText) room.findViewById(R.id.chat_input_et)).setText("你们好");
        room.findViewById(R.id.chat_send_tv).performClick();
        assertTrue(ChatRun.until(() -> ChatRun.texts(room.findViewById(R.id.chat_msg_lv)).containsAll(Arrays.asList("大家好", "你们好"))));

        // The action bar's right_two icon leaves the room. The screen finishing and the server
        // dropping the user from the members are both checked.
        room.getActionBar().getCustomView().findViewById(R.id.action_bar_right_two_iv).performClick();
        assertTrue(ChatRun.until(room::isFinishing));
        assertFalse(ChatRoutes.members(roomId).contains(me.id));
    }
}
