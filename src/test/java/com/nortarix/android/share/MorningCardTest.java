/*
 * The morning-card music screen is opened with the extras of one card, with the chat app's package
 * installed. The test taps share, picks the friend target, and checks that the share entry
 * activity starts. It then checks that the backend received one share report and a share-link
 * request for punch 88.
 */
package com.nortarix.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.MorningCardPlayMusicActivity;
import com.nortarix.android.wxapi.WXEntryActivity;

import stubs.Backend;
import stubs.ShareRoutes;

/** The morning card: its song and its share. */
@RunWith(RobolectricTestRunner.class)
public class MorningCardTest {

    @Test
    public void theMorningCardSharedToAWeChatFriendIsReported() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("早起的人", "+86-13800000002", null, "secret");
        AppRun.loginAs(me);
        // ShareTest.install marks this package as present on the device for the share step.
        ShareTest.install("com.tencent.mm");
        // Autoplay is turned off, and punch_id 88 is the id the share link is later checked
        // against.
        Intent intent = MorningCardPlayMusicActivity.prepareIntent(RuntimeEnvironment.getApplication())
                .putExtra("is_auto_play", false).putExtra("title", "晨曲").putExtra("author", "某乐队")
                .putExtra("cover", ShareTest.picture(b, "cover")).putExtra("sense_id", "31").putExtra("punch_id", 88L)
                .putExtra("created_at", "1700000000");
        Activity card = Robolectric.buildActivity(MorningCardPlayMusicActivity.class, intent).setup().get();
        AppRun.settle(500);

        card.findViewById(R.id.music_share_iv).performClick();
        ShareTest.click(ShadowDialog.getLatestDialog(), "微信好友");
        // A full second of settling comes before the started activity is followed.
        AppRun.settle(1000);
        assertEquals(WXEntryActivity.class, AppRun.followStartedActivity().getClass());
        ShareTest.waitFor(() -> !ShareRoutes.sharesOf(me.id).isEmpty());

        List<Map<String, String>> reports = ShareRoutes.sharesOf(me.id);
        assertEquals(1, reports.size());
        // The report's contentType and shareTo are compared as strings, as the backend stored
        // them.
        assertEquals("4", reports.get(0).get("contentType"));
        assertEquals("1", reports.get(0).get("shareTo"));
        // Only a share-link request whose link parameter carries punch 88 and the song path passes
        // this check.
        assertTrue(b.calls.stream().anyMatch(c -> c.path.equals("/activity/share-link")
                && "https://app.example/share/punch/88/song".equals(c.param("link"))));
    }
}
