package com.nortarix.android.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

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

/** J10: a user in a channel's page is online there, and listed among its online users. */
@RunWith(RobolectricTestRunner.class)
public class ChatPresenceTest {

    private static List<String> online(long channelId) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), OnlineAllUsersActivity.class)
                .putExtra("channel_id", String.valueOf(channelId));
        Activity a = Robolectric.buildActivity(OnlineAllUsersActivity.class, in).setup().get();
        ChatRun.settle(1000);
        return ChatRoomTest.texts(a.findViewById(R.id.online_all_users_lv));
    }

    @Test
    public void aUserOnAChannelPageIsListedOnlineUntilLeaving() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        ChatRun.login(b, me);
        ChatRun.settle(2000);

        Intent in = new Intent(RuntimeEnvironment.getApplication(), ChannelInfoActivity.class).putExtra("channel_id", 42L);
        ActivityController<ChannelInfoActivity> channel = Robolectric.buildActivity(ChannelInfoActivity.class, in).setup();
        ChatRun.settle(1500);
        assertTrue(online(42).contains("小明"));

        channel.pause().stop().destroy();
        ChatRun.settle(1500);
        assertFalse(online(42).contains("小明"));
    }
}
