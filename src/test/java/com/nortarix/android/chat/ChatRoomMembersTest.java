/*
 * Checks chat rooms entered from the home screen's room tab. enterFromList waits for the tab and
 * the room's topic, taps the first row and follows the started ChatRoomActivity. It is
 * package-private for other tests. Rooms are created and filled through ChatRoutes before log-in.
 * Checks then read the member strip, or the server-side member list after the room's manager acts.
 */
package com.nortarix.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatRoomActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.bean.ChatroomDtoCluster;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import stubs.Backend;
import stubs.ChatRoutes;

/** Entering a room from the home's 聊天室 tab; its members; the manager asks one to leave. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomMembersTest {

    /** The home's 聊天室 tab, then a tap on the room of that topic: returns the room's chat screen. */
    static Activity enterFromList(String topic) throws Exception {
        Activity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        View tab = home.findViewById(R.id.home_tab_chatroom_tv);
        // The room tab only becomes visible after loading, so it is waited for before the click.
        assertTrue(ChatRun.until(() -> tab.getVisibility() == View.VISIBLE));
        tab.performClick();
        ListView rooms = ((SwipeRefreshListView) home.findViewById(R.id.swipe_lv)).getRefreshableView();
        assertTrue(ChatRun.until(() -> ChatRun.texts(rooms).contains(topic)));
        // Taps position 0 with a null view, so the room with the topic must be the first row. Each
        // test creates only one room.
        rooms.performItemClick(null, 0, 0);
        return ChatRun.follow(ChatRoomActivity.class);
    }

    @Test
    public void aRoomEnteredFromTheListShowsItsMembers() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User lucy = b.addUser("Lucy", "+86-13800000002", null, "secret");
        // The user who creates a room is its first member. The two enterRoom calls add members
        // after the creator, in order.
        long roomId = ChatRoutes.createRoom(lucy, "读书会");
        ChatRoutes.enterRoom(b.addUser("Bob", "+86-13800000003", null, "secret"), roomId);
        ChatRoutes.enterRoom(b.addUser("Tom", "+86-13800000004", null, "secret"), roomId);
        ChatRun.login(b, me);

        Activity room = enterFromList("读书会");

        // Entering through the list must have made the logged-in user a member on the server.
        assertTrue(ChatRoutes.members(roomId).contains(me.id));
        // the member strip shows one head a member, then the invite cell
        GridView heads = (GridView) room.findViewById(R.id.chat_top_user_gridview);
        List<String> shown = new ArrayList<String>();
        // Stops at getCount() − 1 so the trailing invite cell is not read as a member. The
        // expected order is the creator, then the two who entered, then the logged-in user who
        // entered last.
        for (int i = 0; i < heads.getAdapter().getCount() - 1; i++) {
            shown.add(((ChatroomDtoCluster.ChatroomUser) heads.getAdapter().getItem(i)).name);
        }
        assertEquals("[Lucy, Bob, Tom, 小明]", shown.toString());
    }

    @Test
    public void theManagerAsksAMemberToLeave() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User lucy = b.addUser("Lucy", "+86-13800000002", null, "secret");
        // The logged-in user creates the room, so that user is the manager who can ask a member to
        // leave.
        long roomId = ChatRoutes.createRoom(me, "读书会");
        Backend.User bob = b.addUser("Bob", "+86-13800000003", null, "secret");
        ChatRoutes.enterRoom(lucy, roomId);
        ChatRoutes.enterRoom(bob, roomId);
        ChatRun.login(b, me);
        // This message is sent before entering, while the next one comes after the room is open.
        ChatRoutes.send(lucy, roomId, true, "我来了");
        Activity room = enterFromList("读书会");

        ChatRoutes.send(bob, roomId, true, "我带书");
        ListView lv = (ListView) room.findViewById(R.id.chat_msg_lv);
        // his avatar takes taps once his profile is loaded
        assertTrue(ChatRun.until(() -> ChatRun.texts(lv).contains("我带书")
                && lv.getChildAt(lv.getChildCount() - 1).findViewById(R.id.chat_avatar_rcniv).hasOnClickListeners()));
        // The last row is read only after the poll above has shown the new message and an avatar
        // click listener in that row.
        View last = lv.getChildAt(lv.getChildCount() - 1);
        assertEquals("Bob", ((TextView) last.findViewById(R.id.chat_user_name_tv)).getText().toString());
        last.findViewById(R.id.chat_avatar_rcniv).performClick();
        // The avatar tap opens a dialog, and its R.string.chat_kick_out button does the removal.
        ChatRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), room.getString(R.string.chat_kick_out));

        assertTrue(ChatRun.until(() -> !ChatRoutes.members(roomId).contains(bob.id)));
    }
}
