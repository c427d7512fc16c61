/*
 * Checks the notices page and the received-votes page. Both read every text in the window through
 * texts. votesPage seeds one vote from another user, logs in and builds VoteNoticeActivity, and
 * two tests share it. One of them starts a load-more while the first page is still pending, and
 * the first page must still be shown afterwards.
 */
package com.nortarix.android.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import android.app.Activity;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.NoticeActivity;
import com.nortarix.android.activity.VoteNoticeActivity;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import stubs.Backend;
import stubs.ChatRoutes;

/** The notices page and the votes received. */
@RunWith(RobolectricTestRunner.class)
public class ChatNoticeTest {

    /**
     * Reads from the decor view, so every text on the page counts, not just one list.
     */
    private static List<String> texts(Activity a) {
        return ChatRun.texts(a.getWindow().getDecorView());
    }

    @Test
    public void noticesAreListedAndANewOneShowsUpLive() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRoutes.notice(me, friend, 1, "小红关注了你", 0);
        ChatRun.login(b, me);
        // Waits for the socket log-in so that the second notice reaches the open page live.
        assertTrue(ChatRun.until(() -> ChatRoutes.online(me.id)));

        Activity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        assertTrue(ChatRun.until(() -> texts(notices).contains("小红关注了你")));

        // The notice is added after the page has loaded, so it can only show up through a live
        // update.
        ChatRoutes.notice(me, friend, 1, "小红回复了你", 0);
        assertTrue(ChatRun.until(() -> texts(notices).contains("小红回复了你")));
    }

    @Test
    public void votesReceivedAreListed() {
        Activity votes = votesPage();

        // A choice's text is matched with contains on each string, because it appears inside a
        // longer line on the page.
        assertTrue(ChatRun.until(() -> texts(votes).contains("小红") && texts(votes).stream().anyMatch(t -> t.contains("看电影"))));
    }

    @Test
    public void aLoadMoreWhileTheFirstPageIsComingStillShowsIt() {
        Activity votes = votesPage();
        // Advances the main looper by only 10 ms, so the first page is likely still pending when
        // the load-more starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        SwipeRefreshListView swipe = (SwipeRefreshListView) votes.findViewById(R.id.swipe_lv);
        ListView list = swipe.getRefreshableView();
        // onScroll with first item 0 and visible count equal to total count means the list's end
        // is in view. The IDLE state change that follows starts the load-more.
        swipe.onScroll(list, 0, list.getCount(), list.getCount());
        swipe.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

        assertTrue(ChatRun.until(() -> texts(votes).contains("小红")));
    }

    private static Activity votesPage() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        JsonObject vote = new JsonObject();
        vote.addProperty("title", "周末去哪");
        JsonArray choices = new JsonArray();
        for (String t : new String[]{"爬山", "看电影"}) {
            JsonObject choice = new JsonObject();
            choice.addProperty("title", t);
            choices.add(choice);
        }
        vote.add("choices", choices);
        // Records that the other user voted on item 7001 with the vote object built above. The
        // other arguments are passed as ChatRoutes.voted takes them.
        ChatRoutes.voted(me, friend, 7001, null, vote, 2);
        ChatRun.login(b, me);

        return Robolectric.buildActivity(VoteNoticeActivity.class).setup().get();
    }
}
