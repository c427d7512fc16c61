/*
 * Checks channel presence. A logged-in user with a channel page open is listed among that
 * channel's users in ChatRoutes and on OnlineAllUsersActivity. Destroying the page takes the user
 * out. A page opened before the socket connects must still join once it does.
 */
package com.nortarix.android.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.OnlineAllUsersActivity;

import stubs.Backend;
import stubs.ChatRoutes;

/** A user in a channel's page is online there, and listed among its online users. */
@RunWith(RobolectricTestRunner.class)
public class ChatPresenceTest {

    @Test
    public void aUserOnAChannelPageIsListedOnlineUntilLeaving() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        ChatRun.login(b, me);
        assertTrue(ChatRun.until(() -> ChatRoutes.online(me.id)));

        // The channel page reads its id as a long extra, while OnlineAllUsersActivity below gets
        // it as the string "42".
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ChannelInfoActivity.class).putExtra("channel_id", 42L);
        // The controller is kept so the page's lifecycle can be driven to destroy later.
        ActivityController<ChannelInfoActivity> channel = Robolectric.buildActivity(ChannelInfoActivity.class, in).setup();
        assertTrue(ChatRun.until(() -> ChatRoutes.channelUsers(42).contains(me.id)));
        Intent users = new Intent(RuntimeEnvironment.getApplication(), OnlineAllUsersActivity.class).putExtra("channel_id", "42");
        Activity online = Robolectric.buildActivity(OnlineAllUsersActivity.class, users).setup().get();
        assertTrue(ChatRun.until(() -> ChatRun.texts(online.findViewById(R.id.online_all_users_lv)).contains("小明")));

        // The page is paused, stopped and destroyed in order, and the channel's user list must
        // then become empty.
        channel.pause().stop().destroy();
        assertTrue(ChatRun.until(() -> ChatRoutes.channelUsers(42).isEmpty()));
    }

    @Test
    public void aChannelPageOpenedBeforeTheChatConnectsIsOnlineOnceConnected() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        ChatRun.login(b, me);

        // the page opens at once, while the chat connection is still being made
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ChannelInfoActivity.class).putExtra("channel_id", 42L);
        // The page is built without waiting for the socket log-in. Its join has to happen after
        // the connection is made.
        Robolectric.buildActivity(ChannelInfoActivity.class, in).setup();
        assertTrue(ChatRun.until(() -> ChatRoutes.online(me.id)));
        assertTrue(ChatRun.until(() -> ChatRoutes.channelUsers(42).contains(me.id)));
    }
}
