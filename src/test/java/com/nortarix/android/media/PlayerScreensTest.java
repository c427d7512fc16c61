/*
 * Follows one playing song through three screens: the mini bar on the liked-music list, the
 * MusicPlayerActivity it opens, and the LockScreenActivity started after a screen-off broadcast.
 * Playback begins with random play on two liked songs, and the current title is read from
 * PlaybackService. Every screen is then checked against that title and against the service's play
 * state. A next tap on the lock screen must change the title shown both there and on the player,
 * which stays open.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.MusicPlayerActivity;
import com.nortarix.android.widget.music.LockScreenActivity;
import com.nortarix.android.service.music.PlaybackService;

import stubs.Backend;
import stubs.MediaRoutes;

/** The mini bar, the full-screen player and the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    private Backend b;
    private Backend.User me;

    @Before
    public void setUp() {
        b = AppRun.backend();
        me = MediaRun.start(b);
    }

    @Test
    public void theMiniBarOpensThePlayerAndTheLockScreenControlsPlayback() throws Exception {
        MediaRun.call(b, me, "POST", "/user/song/add/" + MediaRoutes.addSong("晴天", "周杰伦", "叶惠美").id);
        MediaRun.call(b, me, "POST", "/user/song/add/" + MediaRoutes.addSong("七里香", "周杰伦", "七里香").id);
        Activity list = MediaRun.likedMusic("晴天", "七里香");
        list.findViewById(R.id.tv_random_play).performClick();
        PlaybackService service = MediaRun.service(PlaybackService.class);
        MediaRun.settleUntil(() -> service.getPlayState() == PlaybackService.PLAYBACKSERVICE_PLAYSTATE_PLAYING, 2000);
        // A further 100 ms lets the UI catch up with the playing item before its title is read and
        // compared on each screen.
        AppRun.settle(100);
        String title = service.getCurrentItem().title;

        View miniBar = list.findViewById(R.id.music_widget);
        assertEquals(View.VISIBLE, miniBar.getVisibility());
        assertTrue(AppRun.texts(miniBar).contains(title));
        miniBar.performClick();
        Activity player = AppRun.followStartedActivity();
        AppRun.settle(100);
        assertTrue(player instanceof MusicPlayerActivity);
        assertEquals(title, ((TextView) player.findViewById(R.id.tv_player_title)).getText().toString());
        // The first tap pauses playback, and that is checked at once without settling. The second
        // tap resumes it, and the test allows 500 ms before isPlaying must be true again.
        player.findViewById(R.id.iv_player_playorpause).performClick();
        assertFalse(service.isPlaying());
        player.findViewById(R.id.iv_player_playorpause).performClick();
        AppRun.settle(500);
        assertTrue(service.isPlaying());

        // The test expects the app to start the lock screen in response to this broadcast. That
        // activity is then followed with AppRun.followStartedActivity.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppRun.settle(100);
        Activity lock = AppRun.followStartedActivity();
        AppRun.settle(100);
        assertTrue(lock instanceof LockScreenActivity);
        assertEquals(title, ((TextView) lock.findViewById(R.id.screen_music_name_tv)).getText().toString());
        lock.findViewById(R.id.screen_next_iv).performClick();
        AppRun.settle(500);
        assertNotEquals(title, ((TextView) lock.findViewById(R.id.screen_music_name_tv)).getText().toString());
        // The player screen was never closed, so this shows it also follows the track change made
        // from the lock screen.
        assertNotEquals(title, ((TextView) player.findViewById(R.id.tv_player_title)).getText().toString());
    }
}
