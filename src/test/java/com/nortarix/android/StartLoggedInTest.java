/*
 * Checks the start for a user with a stored session. Each test sets a version field on the stub
 * backend, stores a session, launches through StartTest.launch and expects to stay on
 * NewHomepageActivity. The tests then look for the version dialogs by their title text, polling
 * because a dialog can show only after a reply arrives.
 */
package com.nortarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.activity.NewHomepageActivity;

import stubs.Backend;

/** The start with a session stored from an earlier log-in; the home checks the app's version (448) against /config. */
@RunWith(RobolectricTestRunner.class)
public class StartLoggedInTest {

    /**
     * The session is stored before launch so the home finds it when it starts; it carries the
     * token addUser gave the user.
     */
    private static Activity start(Backend backend) throws Exception {
        AppRun.loginAs(backend.addUser("小明", "+86-13800000000", null, "secret"));
        Activity screen = StartTest.launch();
        assertEquals(NewHomepageActivity.class, screen.getClass());
        return screen;
    }

    /** The shown dialog with this title, waiting for it a while. */
    private static Dialog dialog(Activity screen, int title) {
        // Up to 50 tries with 100 ms of app time settled between them, so a dialog has about 5 s
        // to appear; null means no showing dialog had that title.
        for (int i = 0; i < 50; i++) {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && AppRun.texts(d.getWindow().getDecorView()).contains(screen.getString(title))) {
                    return d;
                }
            }
            AppRun.settle(100);
        }
        return null;
    }

    @Test
    public void aStoredSessionStaysOnTheLoggedInHome() throws Exception {
        Backend backend = AppRun.backend();
        backend.latestVersion = 448;
        Activity screen = start(backend);
        // start added only one user, so the first value is that user.
        Backend.User user = backend.users.values().iterator().next();
        assertFalse(screen.isFinishing());
        assertTrue("the home asked for the user's channels with the session's token",
                backend.calls.stream().anyMatch(c -> c.path.startsWith("/user/" + user.id + "/channels") && user.token.equals(c.token)));
        // latestVersion 448 equals the app's version, so no upgrade may be offered.
        assertNull(dialog(screen, R.string.dialog_title_new_version));
    }

    @Test
    public void aHigherSupportVersionBlocksTheHome() throws Exception {
        Backend backend = AppRun.backend();
        backend.supportVersion = 500;
        Activity screen = start(backend);
        Dialog dialog = dialog(screen, R.string.dialog_title_version_too_old);
        assertNotNull(dialog);
        // supportVersion 500 is above 448, so the blocking dialog must not be dismissible.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void aHigherLatestVersionOffersTheUpgrade() throws Exception {
        Backend backend = AppRun.backend();
        backend.latestVersion = 500;
        Activity screen = start(backend);
        Dialog dialog = dialog(screen, R.string.dialog_title_new_version);
        assertNotNull(dialog);
        assertTrue(shadowOf(dialog).isCancelable());
    }
}
