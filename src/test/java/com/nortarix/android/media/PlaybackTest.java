/*
 * Checks that tapping random play on the liked-music screen hands both liked songs to
 * PlaybackService in shuffle mode, and that next() moves to a different song. setUp gets a backend
 * and a user from MediaRun.start. The test then likes two songs through the backend's song routes,
 * opens the liked-music screen, and polls the service state before it asserts.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.service.music.PlaybackService;

import stubs.Backend;
import stubs.MediaRoutes;

/** A list of music played by the playback service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Backend b;
    private Backend.User me;

    @Before
    public void setUp() {
        b = AppRun.backend();
        me = MediaRun.start(b);
    }

    @Test
    public void randomPlayOfMyLikedMusicPlaysItInThePlaybackService() throws Exception {
        for (String title : new String[]{"晴天", "七里香"}) {
            // Each song is first created in MediaRoutes, and its returned id is then liked through
            // the user's add route. The playlist size check below expects exactly these two.
            MediaRun.call(b, me, "POST", "/user/song/add/" + MediaRoutes.addSong(title, "周杰伦", "专辑").id);
        }
        Activity screen = MediaRun.likedMusic("晴天", "七里香");

        screen.findViewById(R.id.tv_random_play).performClick();
        PlaybackService service = MediaRun.service(PlaybackService.class);
        // Playback starts asynchronously. Polling for up to 2000 ms keeps the assertions from
        // running before the service reaches the playing state.
        MediaRun.settleUntil(() -> service.getPlayState() == PlaybackService.PLAYBACKSERVICE_PLAYSTATE_PLAYING, 2000);

        assertEquals(PlaybackService.PLAYBACKSERVICE_PLAYSTATE_PLAYING, service.getPlayState());
        assertEquals(2, service.getPlayList().size());
        assertEquals(PlaybackService.PLAYBACKSERVICE_MODE_SHUFFLE, service.getPlayMode());
        String first = service.getCurrentItem().title;
        service.next();
        AppRun.settle(500);
        // With two songs in the list, the test expects next() to land on the other title even in
        // shuffle mode.
        assertNotEquals(first, service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
