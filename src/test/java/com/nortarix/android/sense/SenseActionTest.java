/*
 * Each test gets a fresh stub backend from channel(), which adds an owner and a reader, creates
 * the owner's channel and signs the reader in. The test then opens that channel with
 * SenseRun.openChannel and taps the action or footer view of its one sense. It checks the result
 * by polling the backend's stored likers, replies, votes and recorded calls through
 * SenseRun.until, which lets the app run and reports whether the condition came true within the
 * wait. The fields are set only inside channel(), so every test calls it first, and some tests
 * switch the login to the owner afterwards to read notices.
 */
package com.nortarix.android.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.NoticeActivity;
import com.nortarix.android.activity.ReplyListActivity;
import com.nortarix.android.activity.SenseViewerActivity;
import com.nortarix.android.activity.VoteNoticeActivity;
import com.nortarix.android.activity.VoteUsersActivity;
import com.nortarix.android.widget.ProgressRelativeLayout;
import com.nortarix.android.widget.sense.SenseActionView;
import com.nortarix.android.widget.sense.SenseFootView;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.PayRoutes;
import stubs.SenseRoutes;

/** What a reader does with a sense in a channel: like, tip, reply, vote. */
@RunWith(RobolectricTestRunner.class)
public class SenseActionTest {

    /**
     * Every request the app sent is kept in b.calls, and tests filter that list by path to check
     * what went out and how often.
     */
    private Backend b;
    /**
     * The owner posts the senses and owns the channel, and me is the signed-in reader who does the
     * tapping.
     */
    private Backend.User owner;
    private Backend.User me;

    /**
     * Each action string becomes one {"action": ...} object under config.sense.actions, so
     * channel("x", 1, "like") yields {"actions":[{"action":"like"}]}. With no actions the config
     * is left as addChannel returned it, and the channel id comes back as a long.
     */
    private long channel(String name, int cate, String... actions) {
        b = AppRun.backend();
        owner = b.addUser("小红", "+86-13800000001", null, "secret");
        me = b.addUser("小明", "+86-13800000000", null, "secret");
        JsonObject ch = ChannelRoutes.addChannel(owner, name, cate, "");
        if (actions.length > 0) {
            // the channel's own action buttons, as its owner configured them on the server
            JsonArray list = new JsonArray();
            for (String action : actions) {
                JsonObject a = new JsonObject();
                a.addProperty("action", action);
                list.add(a);
            }
            JsonObject sense = new JsonObject();
            sense.add("actions", list);
            ch.getAsJsonObject("config").add("sense", sense);
        }
        // Sign-in comes last so that the app opens its screens as the reader, with both users
        // already on the backend.
        AppRun.loginAs(me);
        return ch.get("id").getAsLong();
    }

    /**
     * The search starts at the decor view and skips views that are not VISIBLE along with their
     * children, so get(0) throws IndexOutOfBoundsException if no action view is on screen.
     */
    private static SenseActionView action(Activity screen) {
        return SenseRun.views(SenseRun.root(screen), SenseActionView.class).get(0);
    }

    private static SenseFootView footer(Activity screen) {
        return SenseRun.views(SenseRun.root(screen), SenseFootView.class).get(0);
    }

    @Test
    public void aLikeCollectsTheStickerAndTheLikerIsListedUntilUnliked() {
        // The whole action string goes to the server as one entry, exactly as written.
        long channel = channel("晒图", 2, "[like]&&[create-sticker]");
        JsonObject sense = ChannelRoutes.addSense(channel, owner, "哈哈", null);
        // The sense is given a photo from the stub backend's files, so the like has a picture it
        // can collect.
        sense.addProperty("photo", b.url() + "/files/haha");
        String id = sense.get("id").getAsString();

        Activity screen = SenseRun.openChannel(channel).get();
        action(screen).performClick();
        // The exact liker set is compared only after the like request has landed, since the check
        // polls for up to about 5000 ms.
        assertTrue(SenseRun.until(() -> !SenseRoutes.likers(id).isEmpty(), 5000));
        assertEquals(Collections.singleton(me.id), SenseRoutes.likers(id));
        assertTrue(SenseRun.until(() -> !PayRoutes.collected(me).isEmpty(), 5000));

        // Tapping the footer only records an intent, so the viewer is built from the next started
        // intent and run through setup before its grid is read.
        footer(screen).performClick();
        SenseViewerActivity likers = Robolectric.buildActivity(SenseViewerActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        GridView lovers = (GridView) likers.findViewById(R.id.lovers_hlv);
        assertTrue(SenseRun.until(() -> lovers.getAdapter().getCount() == 1, 5000));

        // A second tap on the same action takes the like back, and the stored like count must fall
        // to 0.
        action(screen).performClick();
        assertTrue(SenseRun.until(() -> SenseRoutes.likers(id).isEmpty(), 5000));
        assertEquals(0, ChannelRoutes.sense(Long.parseLong(id)).get("likes").getAsInt());
    }

    @Test
    public void aGoldenLikeIsNeverPaidSoItIsTakenBack() {
        long channel = channel("心情", 1);
        String id = ChannelRoutes.addSense(channel, owner, "下雨了", null).get("id").getAsString();

        Activity screen = SenseRun.openChannel(channel).get();
        action(screen).performClick(); // the first time only shows how tipping works
        action(screen).performClick();
        // The footer shows 1 right after the tap, before any server reply arrives.
        assertEquals("counted at once", Collections.singletonList("1"), AppRun.texts(footer(screen)));

        // The count then falls back to 0 once the server has answered. The tip body must be
        // exactly {"amount":10}, and findFirst().get() throws if no tip request to this sense was
        // sent.
        assertTrue(SenseRun.until(() -> AppRun.texts(footer(screen)).equals(Collections.singletonList("0")), 5000));
        assertEquals("{\"amount\":10}", b.calls.stream().filter(c -> c.path.equals("/senses/" + id + "/tips")).findFirst().get().body);
        assertTrue(SenseRoutes.likers(id).isEmpty());
    }

    @Test
    public void aLikeTheServerWontTakeBackIsShownAgain() {
        long channel = channel("心情", 1);
        JsonObject sense = ChannelRoutes.addSense(channel, owner, "下雨了", null);
        JsonArray likers = new JsonArray();
        likers.add(me.id);
        sense.add("_likers", likers); // liked before the channel tipped
        // The like count is set to match the one stored liker, so the footer starts at 1.
        sense.addProperty("likes", 1);
        String id = sense.get("id").getAsString();

        Activity screen = SenseRun.openChannel(channel).get();
        action(screen).performClick(); // the first time only shows how tipping works
        action(screen).performClick();
        // The like is taken back on screen at once, before the cancel request is answered.
        assertEquals("taken back at once", Collections.singletonList("0"), AppRun.texts(footer(screen)));

        // no tip was paid, so the server refuses to cancel one and keeps the like
        assertTrue(SenseRun.until(() -> AppRun.texts(footer(screen)).equals(Collections.singletonList("1")), 5000));
        assertTrue(b.calls.stream().anyMatch(c -> c.path.equals("/senses/" + id + "/tips/actions/cancel")));
        assertEquals(Collections.singleton(me.id), SenseRoutes.likers(id));
    }

    @Test
    public void aReplyIsListedUnderTheSense() {
        long channel = channel("心情", 1, "reply");
        String id = ChannelRoutes.addSense(channel, owner, "下雨了", null).get("id").getAsString();

        Activity screen = SenseRun.openChannel(channel).get();
        action(screen).performClick();
        // getNextStartedActivity removes the intent it returns, so it is read once and kept in
        // open.
        Intent open = shadowOf(screen).getNextStartedActivity();
        Activity replies = Robolectric.buildActivity(ReplyListActivity.class, open).setup().get();
        ((EditText) replies.findViewById(R.id.send_et)).setText("带伞了吗");
        replies.findViewById(R.id.send_button_tv).performClick();

        // The test waits until both conditions hold, the reply shown in the list and the input
        // cleared.
        assertTrue(SenseRun.until(() -> AppRun.texts(SenseRun.root(replies)).contains("带伞了吗")
                && ((EditText) replies.findViewById(R.id.send_et)).getText().length() == 0, 5000));
        assertEquals(Collections.singletonList("带伞了吗"), SenseRoutes.replies(id));
        // The channel screen is still alive and lists the reply as the reader's name, a space,
        // then the text.
        assertTrue("the channel shows the latest replies", SenseRun.until(
                () -> AppRun.texts(SenseRun.root(screen)).contains("小明 带伞了吗"), 5000));
    }

    @Test
    public void aVoteCountsOnceAndTheVoterIsListedUnderTheChoice() {
        long channel = channel("选择", 6);
        String id = SenseRoutes.addVote(channel, owner, "午饭吃什么", "面", "饭").get("id").getAsString();

        Activity screen = SenseRun.openChannel(channel).get();
        // around() climbs from the choice's text view to the ProgressRelativeLayout holding it,
        // and text() throws with the shown texts if the choice is missing. The second choice is
        // tapped first.
        SenseRun.around(SenseRun.text(SenseRun.root(screen), "饭"), ProgressRelativeLayout.class).performClick();
        SenseRun.around(SenseRun.text(SenseRun.root(screen), "面"), ProgressRelativeLayout.class).performClick();
        assertTrue(SenseRun.until(() -> b.calls.stream().anyMatch(c -> c.path.equals("/sense/" + id + "/vote")), 5000));
        // After the first vote call, a further 300 ms of settling gives any second vote request
        // time to show up.
        AppRun.settle(300);
        assertEquals(1, b.calls.stream().filter(c -> c.path.equals("/sense/" + id + "/vote")).count());
        // One vote out of one gives the tapped choice 100%.
        assertTrue(AppRun.texts(SenseRun.root(screen)).contains("100%"));

        footer(screen).performClick();
        Activity voters = Robolectric.buildActivity(VoteUsersActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        // The voters list shows the first-tapped choice with a count of 1, so the later tap was
        // not counted.
        assertTrue(SenseRun.until(() -> AppRun.texts(SenseRun.root(voters)).contains("饭(1)"), 5000));
    }

    @Test
    public void theOwnerSeesTheVotesHisSensesGot() {
        long channel = channel("选择", 6);
        String id = SenseRoutes.addVote(channel, owner, "午饭吃什么", "面", "饭").get("id").getAsString();
        Activity screen = SenseRun.openChannel(channel).get();
        SenseRun.around(SenseRun.text(SenseRun.root(screen), "面"), ProgressRelativeLayout.class).performClick();
        // The test polls the vote total stored on the backend, not the screen, before switching
        // users.
        assertTrue(SenseRun.until(() -> ChannelRoutes.sense(Long.parseLong(id)).getAsJsonObject("media").getAsJsonObject("vote").get("total").getAsInt() == 1, 5000));

        AppRun.loginAs(owner);
        Activity notices = Robolectric.buildActivity(VoteNoticeActivity.class).setup().get();
        assertTrue(SenseRun.until(() -> AppRun.texts(SenseRun.root(notices)).contains("投给了[面]"), 5000));
        List<String> texts = AppRun.texts(SenseRun.root(notices));
        assertTrue(texts.toString(), texts.contains("小明") && texts.contains("午饭吃什么"));
    }

    @Test
    public void aLikeReachesTheOwnersNotices() {
        long channel = channel("心情", 1, "like");
        String id = ChannelRoutes.addSense(channel, owner, "下雨了", null).get("id").getAsString();

        Activity screen = SenseRun.openChannel(channel).get();
        action(screen).performClick();
        assertTrue(SenseRun.until(() -> SenseRoutes.likers(id).contains(me.id), 5000));

        // Login moves to the owner, and the notices screen is built with no intent.
        AppRun.loginAs(owner);
        Activity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        // Each poll hands the service starts the app queued to SendDraftService or ChatService.
        // shown() lays the screen out at 1080 by 1920 before reading its texts. This check waits
        // up to about 8000 ms.
        assertTrue(SenseRun.until(() -> {
            SenseRun.startServices();
            return SenseRun.shown(notices).contains("小明喜欢了你的内容");
        }, 8000));
    }
}
