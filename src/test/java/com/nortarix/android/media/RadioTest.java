/*
 * Checks a channel's radio page: the session on air, the upcoming schedule with a friend's song
 * order, and the user's own orders. It also checks that the page's play and like buttons work
 * through PlaybackService and the radio like route. The channel is created with category 12 via
 * radioChannel and given price 0. A friend orders the third song for the user before the page
 * opens, so the order is already part of the schedule the page loads.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.bean.RadioSessionDto;
import com.nortarix.android.service.music.PlaybackService;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.MediaRoutes;

/** Listen to a radio channel in step with its schedule and like what it plays. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private Backend b;
    private Backend.User me;

    @Before
    public void setUp() {
        b = AppRun.backend();
        me = MediaRun.start(b);
    }

    /** A radio channel (cate 12) in the channel store. */
    static long radioChannel(Backend.User owner) {
        // The channel id is read from the JSON the channel route returns. That id then builds the
        // radio paths and the session ids checked below.
        return ChannelRoutes.addChannel(owner, "嘿电台", 12, "").get("id").getAsLong();
    }

    @Test
    public void theRadioPageShowsTheScheduleAndPlaysAndLikesTheSessionOnAir() throws Exception {
        MediaRoutes.addSong("晴天", "周杰伦", "叶惠美");
        MediaRoutes.addSong("七里香", "周杰伦", "七里香");
        MediaRoutes.Song ordered = MediaRoutes.addSong("稻香", "周杰伦", "魔杰座");
        long channel = radioChannel(me);
        MediaRoutes.setRadioPrice(channel, 0);
        Backend.User friend = b.addUser("小红", "+86-13900000000", null, "secret");
        MediaRun.call(b, friend, "POST", "/app/order_radio.php?channel_id=" + channel + "&friend_id=" + me.id
                + "&to_user_type=same&song_id=" + ordered.id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelInfoActivity.class).putExtra("channel_id", channel);
        Activity page = Robolectric.buildActivity(ChannelInfoActivity.class, intent).setup().get();
        // The my-orders list may not exist until the page has loaded, so the null check must come
        // before its texts are read. Up to 5 s is allowed.
        MediaRun.settleUntil(() -> page.findViewById(R.id.my_order_songs_lv) != null
                && AppRun.texts(page.findViewById(R.id.my_order_songs_lv)).contains("稻香"), 5000);
        ListView coming = (ListView) page.findViewById(R.id.coming_songs_lv);

        // The session on air is the first song added, shown as title, dash, artist. The ordered
        // song is expected at the head of the upcoming adapter, with a caption naming who ordered
        // it for whom.
        assertEquals("晴天 - 周杰伦", ((TextView) page.findViewById(R.id.cur_song_name_tv)).getText().toString());
        assertEquals("稻香", ((RadioSessionDto) coming.getAdapter().getItem(0)).song.name);
        assertTrue(AppRun.texts(coming).contains("小红 为 小明 点歌"));
        assertTrue(AppRun.texts(page.findViewById(R.id.my_order_songs_lv)).contains("稻香"));

        page.findViewById(R.id.radio_play_iv).performClick();
        PlaybackService service = MediaRun.service(PlaybackService.class);
        assertTrue(MediaRun.settleUntil(service::isPlaying, 2000));
        // Session ids join the channel id and a sequence number with a dash. For channel 5, the
        // session expected on air would be 5-1.
        assertEquals(channel + "-1", service.getCurrentItem().sessionId);

        page.findViewById(R.id.song_like_iv).performClick();
        // The like is confirmed in two ways. The app must have called the session's like path, and
        // a fresh upcoming list fetched afterwards must report liked as true.
        assertTrue(MediaRun.settleUntil(() -> b.calls.stream().anyMatch(c -> c.path.equals("/radio/" + channel + "/sessions/" + channel + "-1/like")), 3000));
        assertTrue(MediaRun.call(b, me, "GET", "/radio/" + channel + "/upcoming").contains("\"liked\":true"));
    }
}
