package com.nortarix.android.chat;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.nortarix.android.AppRun;

import stubs.Backend;
import stubs.ChatRoutes;

/** After a log-in the chat service asks for the socket server and logs in on it. */
@RunWith(RobolectricTestRunner.class)
public class ChatConnectTest {

    @Test
    public void logInConnectsTheChatSocket() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");

        ChatRun.login(b, me);

        assertTrue("the socket stand-in has the user logged in", ChatRun.until(() -> ChatRoutes.online(me.id)));
        assertTrue(b.calls.stream().anyMatch(c -> c.path.equals("/imagent/server") && me.token.equals(c.token)));
    }
}
