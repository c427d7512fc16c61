/*
 * Checks the music player's heart against the backend's liked-song list. The song is liked on the
 * server first, and the liked-music screen's random play starts PlaybackService. The player
 * screen, built after playback starts, must show the heart selected. Each click must flip the
 * heart within 3 s, and the server's /user/songs answer must follow it.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.MusicPlayerActivity;
import com.nortarix.android.service.music.PlaybackService;

import stubs.Backend;
import stubs.MediaRoutes;

/** Like and unlike a song. */
@RunWith(RobolectricTestRunner.class)
public class LikeSongTest {

    private Backend b;
    private Backend.User me;

    @Before
    public void setUp() {
        b = AppRun.backend();
        me = MediaRun.start(b);
    }

    @Test
    public void thePlayersHeartUnlikesAndLikesTheSongOnTheServer() throws Exception {
        // The song is liked through a direct request, as another device would, so the app learns
        // of it only from the server.
        MediaRun.call(b, me, "POST", "/user/song/add/" + MediaRoutes.addSong("晴天", "周杰伦", "叶惠美").id);
        Activity list = MediaRun.likedMusic("晴天");
        list.findViewById(R.id.tv_random_play).performClick();
        PlaybackService service = MediaRun.service(PlaybackService.class);
        // The player is built only after the service plays, so its heart reflects the song now
        // playing.
        MediaRun.settleUntil(() -> service.getPlayState() == PlaybackService.PLAYBACKSERVICE_PLAYSTATE_PLAYING, 2000);
        Activity player = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        View heart = player.findViewById(R.id.iv_player_like);
        assertTrue(heart.isSelected());

        heart.performClick();
        assertTrue(MediaRun.settleUntil(() -> !heart.isSelected(), 3000));
        // The server is read right after the heart flips, so the unlike must already have reached
        // it.
        assertFalse(MediaRun.call(b, me, "GET", "/user/songs").contains("晴天"));

        heart.performClick();
        assertTrue(MediaRun.settleUntil(heart::isSelected, 3000));
        assertTrue(MediaRun.call(b, me, "GET", "/user/songs").contains("晴天"));
    }
}
