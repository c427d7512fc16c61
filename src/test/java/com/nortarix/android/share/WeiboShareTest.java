/*
 * Shares a text post to Weibo with Weibo's package installed; the post's channel icon is an
 * uploaded picture. The test expects the "新浪微博" button to start EditWeiboShareTxtActivity, whose
 * action bar right button sends the status. It then waits for the share report and checks three
 * things: shareTo "3", the newest status in AsyncWeiboRunner.TIMELINE, and that the editor is
 * finishing.
 */
package com.nortarix.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Map;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.Gson;
import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.EditWeiboShareTxtActivity;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.utils.ShareUtils;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;

import stubs.Backend;
import stubs.ShareRoutes;

/** Sharing a post to Weibo: sign-in, the edited text, the status posted. */
@RunWith(RobolectricTestRunner.class)
public class WeiboShareTest {

    @Test
    public void aTextPostIsPostedToWeiboAfterSigningIn() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000007", null, "secret");
        AppRun.loginAs(me);
        ShareTest.install("com.sina.weibo");
        ChannelSenseDto post = new Gson().fromJson("{id:'21',txt:'今天读完了一本书',user:{id:5,username:'阿花'},"
                + "channel:{id:15,name:'读书',cate:1,icon:'" + ShareTest.picture(b, "i") + "'}}", ChannelSenseDto.class);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        ShareUtils.shareSenseByDialog(screen, post, null);
        ShareTest.click(ShadowDialog.getLatestDialog(), "新浪微博");
        ShareTest.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity editor = AppRun.followStartedActivity();
        assertEquals(EditWeiboShareTxtActivity.class, editor.getClass());
        // The right text view in the editor's custom action bar is the send action.
        editor.getActionBar().getCustomView().findViewById(R.id.action_bar_right_tv).performClick();
        ShareTest.waitFor(() -> !ShareRoutes.sharesOf(me.id).isEmpty());

        List<Map<String, String>> reports = ShareRoutes.sharesOf(me.id);
        assertEquals(1, reports.size());
        assertEquals("3", reports.get(0).get("shareTo"));
        // TIMELINE holds each posted status as a JSON string, so its last entry is the newest.
        String posted = new JSONObject(AsyncWeiboRunner.TIMELINE.get(AsyncWeiboRunner.TIMELINE.size() - 1)).getString("text");
        // The posted text is also the failure message, and it must hold both the post text and a
        // link under b.url() + "/s/".
        assertTrue(posted, posted.contains("今天读完了一本书") && posted.contains(b.url() + "/s/"));
        assertTrue(editor.isFinishing());
    }
}
