/*
 * Checks that opening a chat-topic link from the home screen puts the logged-in user into an
 * existing room of that topic. The backend gets two rooms of different topics and two extra
 * members in the target room, and the user is logged in through ChatRun. SameUrlHandler then takes
 * the link, and ChatRun.follow waits for the chat room activity and starts it.
 */
package com.nortarix.android.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.nortarix.android.AppRun;
import com.nortarix.android.activity.ChatRoomActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.app.SameUrlHandler;

import stubs.Backend;
import stubs.ChatRoutes;

/** A chat room topic link enters a room of that topic. */
@RunWith(RobolectricTestRunner.class)
public class ChatTopicLinkTest {

    @Test
    public void aTopicLinkEntersARoomOfThatTopic() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User lucy = b.addUser("Lucy", "+86-13800000002", null, "secret");
        // A room of another topic, so entering the wrong room would fail the membership check on
        // roomId.
        ChatRoutes.createRoom(lucy, "电影");
        long roomId = ChatRoutes.createRoom(lucy, "读书会");
        ChatRoutes.enterRoom(b.addUser("Bob", "+86-13800000003", null, "secret"), roomId);
        ChatRoutes.enterRoom(b.addUser("Tom", "+86-13800000004", null, "secret"), roomId);
        // ChatRun.login first destroys any chat service left from an earlier test, then logs in,
        // which starts a fresh one.
        ChatRun.login(b, me);
        Activity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();

        SameUrlHandler.handleUrl(home, Uri.parse("same2.0://chattopic/" + ChatRoutes.topicId("读书会")), false);

        Activity room = ChatRun.follow(ChatRoomActivity.class);
        // Membership is read from the backend, so opening the screen alone does not pass; the app
        // must have entered that room.
        assertTrue(room != null && ChatRoutes.members(roomId).contains(me.id));
    }
}
