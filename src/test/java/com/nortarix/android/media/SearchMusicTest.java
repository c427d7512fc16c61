/*
 * Checks SearchMusicActivity in two stages. Before any search it lists recently played songs, and
 * after a query it returns the tapped song to its caller. A play is first tracked through the
 * backend so the recent list has content. The activity is then started for a channel, searched
 * with a prefix, and its first result row tapped, after which the test reads the choose_music
 * extra from the result intent.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.SearchMusicActivity;
import com.nortarix.android.bean.SearchMusicItemDto;
import com.nortarix.android.widget.swiperefresh.SwipeRefreshListView;

import stubs.Backend;
import stubs.MediaRoutes;

/** Search a song for a music post. */
@RunWith(RobolectricTestRunner.class)
public class SearchMusicTest {

    private Backend b;
    private Backend.User me;

    @Before
    public void setUp() {
        b = AppRun.backend();
        me = MediaRun.start(b);
    }

    @Test
    public void theSongFoundAndTappedIsHandedBackForThePost() throws Exception {
        MediaRoutes.Song played = MediaRoutes.addSong("晴天", "周杰伦", "叶惠美");
        MediaRoutes.addSong("七里香", "周杰伦", "七里香");
        // Tracking a play of the first song on channel 75 gives the recently played list something
        // to show when the screen opens. The screen itself is started with channel 42.
        MediaRun.call(b, me, "POST", "/track/music/play/channel/75/song/" + played.id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchMusicActivity.class).putExtra("channel_id", 42L);
        Activity search = Robolectric.buildActivity(SearchMusicActivity.class, intent).setup().get();
        // The first argument is only the assertion message. The check waits up to 3 s for the
        // played title to appear anywhere on the screen.
        assertTrue("最近播放", MediaRun.settleUntil(() -> AppRun.texts(search.getWindow().getDecorView()).contains("晴天"), 3000));

        ((EditText) search.findViewById(R.id.search_et)).setText("七里");
        search.findViewById(R.id.search_btn).performClick();
        ListView list = ((SwipeRefreshListView) search.findViewById(R.id.search_result_lv)).getRefreshableView();
        assertTrue(MediaRun.settleUntil(() -> AppRun.texts(list).contains("七里香"), 3000));
        // Row 0 is tapped because, of the two songs added, only one matches the query.
        list.performItemClick(list.getChildAt(0), 0, 0);

        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        SearchMusicItemDto chosen = (SearchMusicItemDto) shadowOf(search).getResultIntent().getSerializableExtra("choose_music");
        assertEquals("七里香", chosen.getTitle());
    }
}
