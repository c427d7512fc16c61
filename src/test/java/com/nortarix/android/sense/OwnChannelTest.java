/*
 * Tests the channel owner's flows: creating a channel from a link, editing its description,
 * refusing a bad punch limit, dismissing a report, and listing the owner's channels. follow turns
 * the intent an activity queued into a running activity, so each test moves screen by screen the
 * way a user would. managePage reaches the manage screen through the channel state page, which
 * shows the manager entry only after the backend confirms ownership. The backend routes are seeded
 * before login and read back to check what the app sent.
 */
package com.nortarix.android.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ChannelManageActivity;
import com.nortarix.android.activity.ChannelStateActivity;
import com.nortarix.android.activity.SettingsActivity;
import com.nortarix.android.app.SameUrlHandler;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.SenseRoutes;

/** Creating a channel and managing one's own channels. */
@RunWith(RobolectricTestRunner.class)
public class OwnChannelTest {

    /**
     * follow pops the next plain start first and only then the next start for result, because each
     * get call takes the intent off the queue. If neither exists, the result-intent lookup throws.
     * The intent is passed on unchanged, so its extras reach the new activity.
     */
    private static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(from).getNextStartedActivityForResult().intent;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The owner's manage page, reached from the channel's info page. */
    private static Activity managePage(long channel) {
        // The channel id goes in as a string extra built from the long.
        Intent info = new Intent(RuntimeEnvironment.getApplication(), ChannelStateActivity.class)
                .putExtra("channel_id", "" + channel).putExtra("channel_name", "心情");
        Activity state = Robolectric.buildActivity(ChannelStateActivity.class, info).setup().get();
        // The until result is not asserted here; if the manager entry never appears, the follow
        // call or the class check below fails instead.
        SenseRun.until(() -> state.findViewById(R.id.channel_manager_ll).getVisibility() == android.view.View.VISIBLE, 5000);
        state.findViewById(R.id.channel_manager_ll).performClick();
        Activity manage = follow(state);
        assertEquals(ChannelManageActivity.class, manage.getClass());
        return manage;
    }

    @Test
    public void aChannelIsCreatedFromTheCreateLinkAndOpened() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000000", null, "secret");
        AppRun.loginAs(me);
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The create-channel link is handled from the settings screen, which then has a start
        // queued for follow to pick up.
        SameUrlHandler.handleUrl(settings, Uri.parse("same2.0://create-channel"), false);
        Activity create = follow(settings);
        create.findViewById(R.id.choose_new_channel_cate_word_iv).performClick();
        SenseRun.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "创建").performClick();
        // Gives the create screen time to update after the category dialog closes, before its text
        // fields are filled.
        AppRun.settle(500);
        ((EditText) create.findViewById(R.id.create_new_channel_name_et)).setText("雨天心情");
        ((EditText) create.findViewById(R.id.create_new_channel_summary_et)).setText("下雨天的时候，来这里说说你的心情吧");
        create.findViewById(R.id.create_new_channel_tag_toggle_iv).performClick();
        ListView tags = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.channel_tags_lv);
        // The tag list fills asynchronously, so the test waits for at least one item before
        // clicking position 1.
        assertTrue(SenseRun.until(() -> tags.getAdapter().getCount() > 0, 5000));
        tags.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_send).performClick();
        create.findViewById(R.id.create_new_channel_commit_btn).performClick();

        // peek leaves the start in the queue, so follow can still take it off on the next line.
        assertTrue(SenseRun.until(() -> shadowOf(create).peekNextStartedActivity() != null, 5000));
        Activity success = follow(create);
        // The success screen gets the new channel's id as a string extra, which is parsed to read
        // the channel back from the backend.
        JsonObject channel = ChannelRoutes.channel(Long.parseLong(success.getIntent().getStringExtra("channel_id")));
        assertEquals("雨天心情", channel.get("name").getAsString());
        assertEquals(1, channel.get("cate").getAsInt());
        assertEquals("下雨天的时候，来这里说说你的心情吧", channel.get("description").getAsString());
        // Picking the item at position 1 is expected to be stored as the tag value "2".
        assertEquals("2", channel.get("tags").getAsString());
        assertEquals(me.id, channel.getAsJsonObject("user").get("id").getAsLong());

        success.findViewById(R.id.action_bar_right_tv).performClick();
        Intent open = shadowOf(success).getNextStartedActivity();
        assertEquals(ChannelInfoActivity.class.getName(), open.getComponent().getClassName());
        // The right action bar button opens the new channel; its id is passed as a long extra
        // here, unlike the string extra used on the success screen.
        assertEquals(channel.get("id").getAsLong(), open.getLongExtra("channel_id", 0));
    }

    @Test
    public void theOwnerChangesTheChannelDescription() {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("小红", "+86-13800000001", null, "secret");
        long channel = ChannelRoutes.addChannel(owner, "心情", 1, "").get("id").getAsLong();
        AppRun.loginAs(owner);

        Activity manage = managePage(channel);
        manage.findViewById(R.id.channel_settings_ll).performClick();
        Activity settings = follow(manage);
        // Lets the settings screen finish loading before its summary field is overwritten, so a
        // late load cannot replace the typed text.
        AppRun.settle(500);
        ((EditText) settings.findViewById(R.id.channel_summary_et)).setText("下雨天的时候，来这里说说你的心情吧");
        settings.findViewById(R.id.change_settings_done_btn).performClick();

        // The settings screen closes only after it has saved, so isFinishing is the signal to
        // check the backend.
        assertTrue(SenseRun.until(settings::isFinishing, 5000));
        assertEquals("下雨天的时候，来这里说说你的心情吧", ChannelRoutes.channel(channel).get("description").getAsString());
    }

    @Test
    public void aPunchLimitTooLongForANumberIsRefusedWithAToast() {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("小红", "+86-13800000001", null, "secret");
        long channel = ChannelRoutes.addChannel(owner, "早起打卡", 7, "").get("id").getAsLong();
        AppRun.loginAs(owner);

        Activity manage = managePage(channel);
        manage.findViewById(R.id.card_limit_ll).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_et)).setText("12345678901");
        dialog.findViewById(R.id.btn_send).performClick();

        assertEquals("打卡次数超出范围", ShadowToast.getTextOfLatestToast());
        // The dialog stays open after the refusal, so the owner can correct the value.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void theOwnerDismissesAReportFromTheManagePage() {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("小红", "+86-13800000001", null, "secret");
        Backend.User reader = b.addUser("小明", "+86-13800000000", null, "secret");
        long channel = ChannelRoutes.addChannel(owner, "心情", 1, "").get("id").getAsLong();
        String id = ChannelRoutes.addSense(channel, owner, "下雨了", null).get("id").getAsString();
        // The report is put straight into the backend, so the manage page finds it on load.
        SenseRoutes.report(id, reader, "spam");
        AppRun.loginAs(owner);

        Activity manage = managePage(channel);
        // The reported count is read from the TextView's text, so it is compared as the string
        // "1".
        assertTrue(SenseRun.until(() -> "1".equals(((android.widget.TextView) manage.findViewById(R.id.channel_reported_count_tv)).getText().toString()), 5000));
        manage.findViewById(R.id.reported_manage_ll).performClick();
        Activity court = follow(manage);
        assertTrue(SenseRun.until(() -> AppRun.texts(SenseRun.root(court)).contains("下雨了"), 5000));
        SenseRun.text(SenseRun.root(court), "忽略").performClick();

        assertTrue(SenseRun.until(() -> SenseRoutes.reports(channel).isEmpty(), 5000));
        assertTrue(SenseRun.until(() -> !AppRun.texts(SenseRun.root(court)).contains("下雨了"), 5000));
        // Dismissing removes only the report; the sense stays in the channel.
        assertEquals("the sense stays", 1, ChannelRoutes.senses(channel).size());
    }

    @Test
    public void theOwnersChannelsAreListedInSettingsAndOpen() {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("小红", "+86-13800000001", null, "secret");
        Backend.User other = b.addUser("小明", "+86-13800000000", null, "secret");
        long channel = ChannelRoutes.addChannel(owner, "心情", 1, "").get("id").getAsLong();
        ChannelRoutes.addChannel(other, "别人的频道", 1, "");
        AppRun.loginAs(owner);

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.my_channels_tv).performClick();
        Activity mine = follow(settings);
        // The list view is the one wrapped by the swipe-refresh widget, and its adapter is null
        // until the list is loaded.
        ListView list = ((com.nortarix.android.widget.swiperefresh.SwipeRefreshListView) mine.findViewById(R.id.swipe_lv)).getRefreshableView();
        assertTrue(SenseRun.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 5000));
        // The other user's channel must not be listed, so the count is exactly one.
        assertEquals(1, list.getAdapter().getCount());
        // The extra settle lets the rows render their names before the text is checked.
        AppRun.settle(200);
        assertTrue(AppRun.texts(SenseRun.root(mine)).contains("心情"));

        // The first row opens the owner's channel, whose id is passed as a long extra.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(channel, open.getLongExtra("channel_id", 0));
    }
}
