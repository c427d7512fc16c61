/*
 * Checks that a message arriving while no activity of the app is built raises exactly one
 * notification, and that opening that chat removes it. NotificationManager is read through its
 * Robolectric shadow.
 */
package com.nortarix.android.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.AppRun;

import stubs.Backend;
import stubs.ChatRoutes;

/** A message that comes while no screen of the app shows is told in a notification, which reading the chat clears. */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest {

    @Test
    public void aMessageWhileTheAppIsAwayShowsANotificationThatReadingClears() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRun.login(b, me);
        // No activity is built before the message is sent, so none is showing when it arrives over
        // the socket.
        assertTrue(ChatRun.until(() -> ChatRoutes.online(me.id)));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        ChatRoutes.send(friend, me.id, false, "在吗？");

        assertTrue(ChatRun.until(() -> shadowOf(nm).getAllNotifications().size() == 1));
        // Opening the chat is the only step between the two checks, so it must be what clears the
        // notification.
        ChatMessageTest.openChat(friend);
        assertTrue(ChatRun.until(() -> shadowOf(nm).getAllNotifications().isEmpty()));
    }
}
