/*
 * Checks a sense's "more" menu and the saving of its picture, on a channel screen opened by
 * SenseRun. Each test seeds users, a channel and senses directly in the backend routes, logs in as
 * the user under test, and then clicks its way through a chain of dialogs. The menu tests re-read
 * the latest dialog after every click, and every wait goes through SenseRun.until with a 5-second
 * limit, whose result is asserted.
 */
package com.nortarix.android.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import android.app.Activity;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.SenseRoutes;

/** The "more" menu of a sense (reporting it, its channel owner folding it) and saving its picture. */
@RunWith(RobolectricTestRunner.class)
public class ModerateTest {

    /**
     * Each menu step opens a new dialog, so callers fetch this root again after every click
     * instead of keeping an old view.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void aReaderReportsASenseToTheChannelOwner() {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("小红", "+86-13800000001", null, "secret");
        Backend.User writer = b.addUser("小刚", "+86-13800000002", null, "secret");
        Backend.User me = b.addUser("小明", "+86-13800000000", null, "secret");
        long channel = ChannelRoutes.addChannel(owner, "心情", 1, "").get("id").getAsLong();
        String id = ChannelRoutes.addSense(channel, writer, "买买买 shop.example", null).get("id").getAsString();
        // The logged-in user is neither the owner nor the writer, so the menu must offer reporting
        // but not folding.
        AppRun.loginAs(me);

        Activity screen = SenseRun.openChannel(channel).get();
        screen.findViewById(R.id.more_rl).performClick();
        assertFalse("only a channel owner may fold", AppRun.texts(dialog()).contains("折叠"));
        SenseRun.text(dialog(), "举报").performClick();
        SenseRun.text(dialog(), "垃圾广告").performClick();

        assertTrue(SenseRun.until(() -> !SenseRoutes.reports(channel).isEmpty(), 5000));
        // The backend records each report as "senseId:reason", so exactly one entry with the spam
        // reason is expected.
        assertEquals(Collections.singletonList(id + ":spam"), SenseRoutes.reports(channel));
    }

    @Test
    public void theChannelOwnerFoldsASenseFromItsMenu() {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("小红", "+86-13800000001", null, "secret");
        Backend.User writer = b.addUser("小刚", "+86-13800000002", null, "secret");
        long channel = ChannelRoutes.addChannel(owner, "心情", 1, "").get("id").getAsLong();
        ChannelRoutes.addSense(channel, writer, "买买买 shop.example", null);
        AppRun.loginAs(owner);

        Activity screen = SenseRun.openChannel(channel).get();
        screen.findViewById(R.id.more_rl).performClick();
        SenseRun.text(dialog(), "折叠").performClick();
        // Folding asks for confirmation; the sense is removed only after this second click.
        SenseRun.text(dialog(), "确定").performClick();

        // Checks both sides: the backend list becomes empty, and the screen no longer shows the
        // sense's text.
        assertTrue(SenseRun.until(() -> ChannelRoutes.senses(channel).isEmpty(), 5000));
        assertTrue(SenseRun.until(() -> !AppRun.texts(SenseRun.root(screen)).contains("买买买 shop.example"), 5000));
    }

    @Test
    public void aReaderSavesAPictureItsAuthorAllows() {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("小红", "+86-13800000001", null, "secret");
        Backend.User me = b.addUser("小明", "+86-13800000000", null, "secret");
        long channel = ChannelRoutes.addChannel(owner, "晒图", 2, "").get("id").getAsLong();
        b.files.put("sunset", new byte[]{1, 2, 3});
        // The sense's picture URL points at the backend's file route, so the app downloads the
        // three bytes put there above.
        ChannelRoutes.addSense(channel, owner, "夕阳", b.url() + "/files/sunset");
        AppRun.loginAs(me);
        // External storage is reported as mounted so the app has somewhere to save the picture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Activity screen = SenseRun.openChannel(channel).get();
        screen.findViewById(R.id.photo).performLongClick();
        // The confirm dialog is opened by the long click, so the wait also covers the case where
        // no dialog exists yet.
        assertTrue(SenseRun.until(() -> ShadowDialog.getLatestDialog() != null
                && AppRun.texts(dialog()).contains("保存图片到相册？"), 5000));
        SenseRun.text(dialog(), "确定").performClick();

        assertTrue(SenseRun.until(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        // The toast holds a prefix followed by the saved path; removing the prefix leaves the
        // path, which must lie under the app's folder and point to a non-empty file.
        String saved = ShadowToast.getTextOfLatestToast().replace("图片已保存到 ", "");
        assertTrue(saved, saved.contains("/NortaRix/same/") && new File(saved).length() > 0);
    }
}
