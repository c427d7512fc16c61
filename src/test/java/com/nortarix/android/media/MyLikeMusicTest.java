/*
 * Checks the liked-music screen against the backend in two ways. The first test likes a song
 * through a direct request and waits up to 5 s for its title to show. The second publishes one
 * post with music and one without, in separate channels, and waits for a published-music count of
 * one. It then follows the header's click to the feed screen, which must show only the music post.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.CommonSenseFlowActivity;
import com.nortarix.android.activity.MyLikeMusicActivity;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.MediaRoutes;

/** My liked music. */
@RunWith(RobolectricTestRunner.class)
public class MyLikeMusicTest {

    private Backend b;
    private Backend.User me;

    @Before
    public void setUp() {
        b = AppRun.backend();
        me = MediaRun.start(b);
    }

    @Test
    public void myLikedMusicListsTheSongsLikedOnTheServer() throws Exception {
        MediaRoutes.Song song = MediaRoutes.addSong("晴天", "周杰伦", "叶惠美");
        // The song is liked on the server before the screen is built, so the title can only come
        // from the screen's own load.
        MediaRun.call(b, me, "POST", "/user/song/add/" + song.id);

        Activity screen = Robolectric.buildActivity(MyLikeMusicActivity.class).setup().get();

        assertTrue(MediaRun.settleUntil(() -> AppRun.texts(screen.getWindow().getDecorView()).contains("晴天"), 5000));
    }

    @Test
    public void myPublishedMusicIsCountedAndListed() throws Exception {
        long channel = ChannelRoutes.addChannel(me, "夏天的歌", 3, "").get("id").getAsLong();
        // Only this post gets a music entry in its media; the post in the second channel has none,
        // which is why the expected count is 1.
        ChannelRoutes.addSense(channel, me, "送给你", null).getAsJsonObject("media")
                .add("music", MediaRoutes.songJson(MediaRoutes.addSong("晴天", "周杰伦", "叶惠美").id));
        ChannelRoutes.addSense(ChannelRoutes.addChannel(me, "日记", 1, "").get("id").getAsLong(), me, "今天下雨", null);

        Activity screen = Robolectric.buildActivity(MyLikeMusicActivity.class).setup().get();
        // The expected label comes from the app's own format string filled with 1, so the check
        // does not depend on the wording of the resources.
        String count = screen.getString(R.string.label_my_publish_music_count, 1);
        assertTrue(MediaRun.settleUntil(() -> AppRun.texts(screen.getWindow().getDecorView()).contains(count), 5000));
        screen.findViewById(R.id.rl_publish_head_content).performClick();
        Activity list = AppRun.followStartedActivity();

        assertTrue(list instanceof CommonSenseFlowActivity);
        assertTrue(MediaRun.settleUntil(() -> AppRun.texts(list.getWindow().getDecorView()).contains("送给你"), 5000));
        // This is checked after the music post shows, so the list has loaded and the other post is
        // really left out.
        assertFalse(AppRun.texts(list.getWindow().getDecorView()).contains("今天下雨"));
    }
}
