/*
 * Checks batch download of every liked song and offline play of each one. Two songs are liked on
 * the server, and in the liked-music screen's edit mode all are selected and downloaded. Within 5
 * s the offline data must hold two entries. On the offline screen, with the backend's files
 * cleared, each child of group 1 is clicked in turn. Each wait ends when a song not yet played is
 * playing; its local file must be named from its id, hold data and be the media player's data
 * source.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import android.app.Activity;
import android.net.Uri;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.service.music.MyMediaUtils;
import com.nortarix.android.service.music.PlaybackService;

import stubs.Backend;
import stubs.MediaRoutes;

/**
 * Every liked song selected in edit mode is downloaded to its own file and plays from it. A class of its own:
 * the app makes its folder on the phone's storage once a process (OfflineMusicTest's JVM has moved on to a new one).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineSongsTest {

    @Test
    public void everyLikedSongSelectedIsDownloadedAndPlaysFromItsOwnFile() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = MediaRun.start(b);
        MediaRun.call(b, me, "POST", "/user/song/add/" + MediaRoutes.addSong("晴天", "周杰伦", "叶惠美").id);
        MediaRun.call(b, me, "POST", "/user/song/add/" + MediaRoutes.addSong("七里香", "周杰伦", "七里香").id);
        Activity liked = MediaRun.likedMusic("晴天", "七里香");

        liked.findViewById(R.id.tv_list_edit).performClick();
        liked.findViewById(R.id.check_select_all).performClick();
        liked.findViewById(R.id.tv_edit_download_songs).performClick();
        // Two entries must appear, so the selection covered every song and not just the first.
        assertTrue(MediaRun.settleUntil(() -> MyMediaUtils.getOfflineMusicData(true).size() == 2, 5000));

        liked.findViewById(R.id.action_bar_right_iv).performClick();
        Activity offline = AppRun.followStartedActivity();
        AppRun.settle(100);
        // From here playback cannot fetch anything from the backend, so each song must play from
        // its downloaded file.
        b.files.clear();
        ExpandableListView list = (ExpandableListView) offline.findViewById(R.id.lv_offline);
        PlaybackService service = MediaRun.service(PlaybackService.class);
        // Holds the ids already checked; the wait below needs a new id, so the second click is not
        // judged by the first song still playing.
        Set<Long> played = new HashSet<Long>();
        for (int i = 0; i < 2; i++) {
            list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, i)), 0);
            // The wait's result is not asserted; a timeout shows up in the file checks or in the
            // final count.
            MediaRun.settleUntil(() -> service.isPlaying() && !played.contains(service.getCurrentItem().id), 2000);
            File file = new File(service.getCurrentItem().local_path);
            assertTrue(file.getName(), file.getName().equals("m" + service.getCurrentItem().id + ".wav") && file.length() > 0);
            assertEquals(DataSource.toDataSource(service, Uri.fromFile(file)), shadowOf(service.currentMediaPlayer()).getDataSource());
            played.add(service.getCurrentItem().id);
        }
        // Two distinct ids show that the two clicks played two different songs.
        assertEquals(2, played.size());
    }
}
