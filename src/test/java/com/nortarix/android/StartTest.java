/*
 * Checks where the launcher activity leads on a fresh install and when the backend requires a
 * newer version. launch builds NewHomepageActivity and lets 2.5 s of app time pass. If an activity
 * was started, it follows that one and gives it another 2.5 s; StartLoggedInTest uses launch too.
 */
package com.nortarix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.activity.HomepageNotLoginWXActivity;
import com.nortarix.android.activity.NewHomepageActivity;

import stubs.Backend;

/** The program's start from its launcher, with the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static Activity launch() throws Exception {
        Activity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        AppRun.settle(2500);
        Activity next = AppRun.followStartedActivity();
        if (next != null) {
            AppRun.settle(2500);
            return next;
        }
        return home;
    }

    @Test
    public void freshInstallShowsTheNotLoggedInHome() throws Exception {
        AppRun.backend();
        Activity screen = launch();
        // With no session stored, the home hands off to the not-logged-in home, whose visible
        // texts must include the WeChat log-in label.
        assertEquals(HomepageNotLoginWXActivity.class, screen.getClass());
        assertTrue(AppRun.texts(screen.getWindow().getDecorView()).contains("微信登录"));
    }

    @Test
    public void aHigherSupportVersionShowsTheUpgradeDialog() throws Exception {
        Backend backend = AppRun.backend();
        backend.supportVersion = 9999;
        Activity screen = launch();
        // getLatestDialog is the dialog created last, so the version dialog must be the newest one
        // after launch.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains(screen.getString(R.string.dialog_title_version_too_old)));
    }
}
