/*
 * Shares one picture post through the dialog's "微信朋友圈" button, with WeChat's package installed and
 * a user logged in. The test checks that the share starts WXEntryActivity. It then waits for the
 * backend's report and expects exactly one, with shareTo "2" and sense_id "78". It reuses
 * ShareTest's helpers.
 */
package com.nortarix.android.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.Gson;
import com.nortarix.android.AppRun;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.utils.ShareUtils;
import com.nortarix.android.wxapi.WXEntryActivity;

import stubs.Backend;
import stubs.ShareRoutes;

/** A post shared to the WeChat timeline is reported as a timeline share. */
@RunWith(RobolectricTestRunner.class)
public class WeChatShareTest {

    @Test
    public void aPictureCardSharedToTheTimelineIsReportedAsTimeline() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000008", null, "secret");
        AppRun.loginAs(me);
        ShareTest.install("com.tencent.mm");
        String photo = ShareTest.picture(b, "p3");
        ChannelSenseDto post = new Gson().fromJson("{id:'78',txt:'今天的晚霞',photo:'" + photo + "',"
                + "user:{id:5,username:'阿花'},channel:{id:12,name:'晚霞',cate:2}}", ChannelSenseDto.class);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        ShareUtils.shareSenseByDialog(screen, post, null);
        ShareTest.click(ShadowDialog.getLatestDialog(), "微信朋友圈");
        // Peeking leaves the started intent queued, so AppRun.followStartedActivity can still
        // follow it.
        ShareTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(WXEntryActivity.class, AppRun.followStartedActivity().getClass());
        // The report is awaited only after the entry activity has been followed.
        ShareTest.waitFor(() -> !ShareRoutes.sharesOf(me.id).isEmpty());

        List<Map<String, String>> reports = ShareRoutes.sharesOf(me.id);
        assertEquals(1, reports.size());
        assertEquals("2", reports.get(0).get("shareTo"));
        assertEquals("78", reports.get(0).get("sense_id"));
    }
}
