package com.nortarix.android.media;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.nortarix.android.AppRun;
import com.nortarix.android.activity.MyLikeMusicActivity;

import stubs.Backend;
import stubs.MediaRoutes;

/** J4: my liked music. */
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
        MediaRun.call(b, me, "POST", "/user/song/add/" + song.id);

        Activity screen = Robolectric.buildActivity(MyLikeMusicActivity.class).setup().get();

        assertTrue(MediaRun.settleUntil(() -> AppRun.texts(screen.getWindow().getDecorView()).contains("晴天"), 5000));
    }
}
