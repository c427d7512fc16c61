/*
 * Checks the shuffle button in a music channel page's action bar. A channel with two posts, each
 * given a song in its media, is added on the backend, and the channel screen is built with its id.
 * Once the shuffle view is attached and the channel title shows, a click must leave
 * PlaybackService playing a two-song list in shuffle mode. MediaRun.start supplies the logged-in
 * user and the bound services.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.service.music.PlaybackService;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.MediaRoutes;

/** A music channel's songs played at random from the channel page's action bar. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPlayTest {

    @Test
    public void aMusicChannelsShuffleButtonPlaysItsSongs() {
        Backend.User me = MediaRun.start(AppRun.backend());
        long channel = ChannelRoutes.addChannel(me, "夏天的歌", 3, "").get("id").getAsLong();
        for (String title : new String[]{"晴天", "七里香"}) {
            JsonObject post = ChannelRoutes.addSense(channel, me, title, null);
            // The song is attached by adding a music entry to the media of the post object
            // returned by addSense.
            post.getAsJsonObject("media").add("music", MediaRoutes.songJson(MediaRoutes.addSong(title, "周杰伦", "专辑").id));
        }
        Activity screen = Robolectric.buildActivity(ChannelInfoActivity.class, new Intent().putExtra("channel_id", channel)).setup().get();
        // The button lives in the action bar's custom view, not in the activity's content, so it
        // is looked up there.
        View shuffle = screen.getActionBar().getCustomView().findViewById(R.id.shuffle_play_iv);
        // the page is on screen with its detail
        assertTrue(MediaRun.settleUntil(() -> shuffle.isAttachedToWindow() && AppRun.texts(screen.getWindow().getDecorView()).contains("夏天的歌"), 2000));

        shuffle.performClick();
        PlaybackService service = MediaRun.service(PlaybackService.class);
        // The wait's result is not asserted; the assertions below report which state was actually
        // reached.
        MediaRun.settleUntil(() -> service.getPlayState() == PlaybackService.PLAYBACKSERVICE_PLAYSTATE_PLAYING, 2000);

        assertEquals(PlaybackService.PLAYBACKSERVICE_PLAYSTATE_PLAYING, service.getPlayState());
        // Two songs, one for each post added above.
        assertEquals(2, service.getPlayList().size());
        assertEquals(PlaybackService.PLAYBACKSERVICE_MODE_SHUFFLE, service.getPlayMode());
    }
}
