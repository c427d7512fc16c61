/*
 * Checks profile screens against a stub backend seeded through its route helpers. The profile
 * helper opens another user's page by passing his id as a string extra. The tests cover the home's
 * me tab and its avatar link to settings, and another user's header counts and posts. They also
 * cover blocking and reporting that user from the action bar menu, the blacklist with its unblock
 * button, and the liked posts reached from settings.
 */
package com.nortarix.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;
import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.BlackListManageActivity;
import com.nortarix.android.activity.IAgreeActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.activity.SettingsActivity;
import com.nortarix.android.activity.UserInfoActivity;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.ProfileRoutes;

/** Profile pages: one's own, reached from the home, and another user's, with what one does about him: block, report, unblock. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePageTest {

    /**
     * The id goes in as a String extra "user_id", so the long id is converted. setup runs the
     * activity's create, start and resume before it is returned.
     */
    private Activity profile(Backend.User other) {
        Intent intent = new Intent().putExtra("user_id", String.valueOf(other.id));
        return Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
    }

    @Test
    public void theMeTabShowsMyProfileAndItsAvatarOpensTheSettings() throws Exception {
        Backend b = AppRun.backend();
        ProfileRun.login(b, "小明", null);
        Activity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        AppRun.settle(2500);
        home.findViewById(R.id.home_tab_me_tv).performClick();
        View content = home.findViewById(R.id.home_content);
        ProfileRun.settleUntil(() -> AppRun.texts(content).contains("小明"));
        assertTrue(AppRun.texts(content).contains("小明"));

        home.findViewById(R.id.user_photo).performClick();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void anotherUsersProfileShowsHimAndHisPostsAndBlockingHimHidesIt() throws Exception {
        Backend b = AppRun.backend();
        ProfileRun.login(b, "小明", null);
        Backend.User other = b.addUser("阿强", null, null, "x");
        // Two posts in two separate channels, so both header counts are expected to read "2".
        ChannelRoutes.addSense(ChannelRoutes.addChannel(other, "爬山", 1, "").get("id").getAsLong(), other, "今天去爬山", null);
        ChannelRoutes.addSense(ChannelRoutes.addChannel(other, "吃饭", 1, "").get("id").getAsLong(), other, "山下的面馆", null);
        Activity profile = profile(other);
        // the header counts his posts and the channels he wrote in
        TextView posts = (TextView) profile.findViewById(R.id.content_num);
        TextView channels = (TextView) profile.findViewById(R.id.channel_num);
        // The wait covers the name, the post text and the post count; the channel count is
        // asserted afterwards without a wait of its own.
        ProfileRun.settleUntil(() -> AppRun.texts(profile.getWindow().getDecorView()).containsAll(Arrays.asList("阿强", "山下的面馆"))
                && posts.getText().toString().equals("2"));
        assertTrue(AppRun.texts(profile.getWindow().getDecorView()).containsAll(Arrays.asList("阿强", "山下的面馆")));
        assertEquals("2", posts.getText().toString());
        assertEquals("2", channels.getText().toString());

        profile.findViewById(R.id.action_bar_right_iv).performClick();
        // Blocking is a menu entry followed by a confirm entry, both found by their string
        // resources.
        ProfileRun.tap(profile.getString(R.string.blacklist));
        ProfileRun.tap(profile.getString(R.string.black_user_yes));
        View blocked = profile.findViewById(R.id.hate_user_result);
        ProfileRun.settleUntil(() -> blocked.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, blocked.getVisibility());
        // A blocked user's page shows the result view and hides the fragment holding the profile.
        assertEquals(View.GONE, profile.findViewById(R.id.user_info_fragment).getVisibility());
    }

    @Test
    public void reportingAUserSendsTheChosenReason() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = ProfileRun.login(b, "小明", null);
        Backend.User other = b.addUser("阿强", null, null, "x");
        Activity profile = profile(other);

        profile.findViewById(R.id.action_bar_right_iv).performClick();
        ProfileRun.tap(profile.getString(R.string.report_user));
        // The reason picked in the menu is expected in the report as "reason", with the mode
        // "abuse", the reporter's id and the reported user's id.
        ProfileRun.tap("骚扰谩骂");
        ProfileRun.settleUntil(() -> !ProfileRoutes.reports.isEmpty());

        // The newest report is taken, in case the list already holds earlier ones.
        JsonObject report = ProfileRoutes.reports.get(ProfileRoutes.reports.size() - 1);
        assertEquals(me.id, report.get("reporter").getAsLong());
        assertEquals(other.id, report.get("user_id").getAsLong());
        assertEquals("abuse", report.get("mode").getAsString());
        assertEquals("骚扰谩骂", report.get("reason").getAsString());
    }

    @Test
    public void aBlockedUserIsListedAndUnblocked() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = ProfileRun.login(b, "小明", null);
        Backend.User other = b.addUser("阿强", null, null, "x");
        // The block is made directly on the backend, so the blacklist screen should list one user
        // once it loads.
        ProfileRun.post(b, me, "/hate/" + other.id);
        Activity blackList = Robolectric.buildActivity(BlackListManageActivity.class).setup().get();
        // getRefreshableView gives the inner ListView, whose adapter count is the number of
        // blocked users.
        ListView list = ((SwipeRefreshListView) blackList.findViewById(R.id.swipe_lv)).getRefreshableView();
        ProfileRun.settleUntil(() -> list.getAdapter().getCount() == 1);
        assertTrue(AppRun.texts(list).contains("阿强"));

        // The unblock button sits in the first row; after it is clicked, the list is expected to
        // be empty.
        list.getChildAt(0).findViewById(R.id.unblack_user_tv).performClick();
        ProfileRun.settleUntil(() -> list.getAdapter().getCount() == 0);

        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void thePostsILikedAreListedFromTheSettings() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = ProfileRun.login(b, "小明", null);
        Backend.User other = b.addUser("阿强", null, null, "x");
        long channel = ChannelRoutes.addChannel(other, "爬山", 1, "").get("id").getAsLong();
        String liked = ChannelRoutes.addSense(channel, other, "山顶的日出", null).get("id").getAsString();
        ChannelRoutes.addSense(channel, other, "下山了", null);
        // Only one of the two posts is liked through the backend, so the liked list must show it
        // and leave out the other.
        ProfileRun.post(b, me, "/sense/" + liked + "/like/create");

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.i_agree_tv).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(IAgreeActivity.class.getName(), next.getComponent().getClassName());
        // The liked posts screen is built from the intent settings started, so it gets whatever
        // extras settings put in it.
        Activity agree = Robolectric.buildActivity(IAgreeActivity.class, next).setup().get();
        ProfileRun.settleUntil(() -> AppRun.texts(agree.getWindow().getDecorView()).contains("山顶的日出"));

        assertTrue(AppRun.texts(agree.getWindow().getDecorView()).contains("山顶的日出"));
        assertFalse(AppRun.texts(agree.getWindow().getDecorView()).contains("下山了"));
    }
}
