package com.nortarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.activity.NewHomepageActivity;

import stubs.Backend;

/** The start with a session stored from an earlier log-in. */
@RunWith(RobolectricTestRunner.class)
public class StartLoggedInTest {

    @Test
    public void aStoredSessionStaysOnTheLoggedInHome() throws Exception {
        Backend backend = AppRun.backend();
        Backend.User user = backend.addUser("小明", "+86-13800000000", null, "secret");
        RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
                .putString("token", user.token).putLong("user_id", user.id).commit();

        Activity screen = StartTest.launch();
        assertEquals(NewHomepageActivity.class, screen.getClass());
        assertFalse(screen.isFinishing());
        assertTrue("the home asked for the user's channels with the session's token",
                backend.calls.stream().anyMatch(c -> c.path.startsWith("/user/" + user.id + "/channels") && user.token.equals(c.token)));
    }

}
