/*
 * Checks downloading one liked song and then playing it offline. The song menu's download item
 * must leave one entry in the offline data within 5 s. The action bar's right icon then opens the
 * offline screen, which must show the title. With the backend's files cleared, clicking the first
 * child of group 1 must make PlaybackService play that song from its local file named m<id>.wav.
 * The shadow media player's data source must be that file's URI.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.net.Uri;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.MyOfflineMediaActivity;
import com.nortarix.android.service.music.MyMediaUtils;
import com.nortarix.android.service.music.PlaybackService;

import stubs.Backend;
import stubs.MediaRoutes;

/** Download a liked song for offline and play it from the phone. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMusicTest {

    private Backend b;
    private Backend.User me;

    @Before
    public void setUp() {
        b = AppRun.backend();
        me = MediaRun.start(b);
    }

    @Test
    public void aDownloadedSongPlaysFromItsFileOnTheOfflineScreen() throws Exception {
        MediaRun.call(b, me, "POST", "/user/song/add/" + MediaRoutes.addSong("晴天", "周杰伦", "叶惠美").id);
        Activity liked = MediaRun.likedMusic("晴天");

        liked.findViewById(R.id.iv_media_more).performClick();
        // The download item is found by the app's string inside the latest dialog, which is the
        // menu opened by the click above.
        MediaRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), liked.getString(R.string.btn_download_song));
        assertTrue(MediaRun.settleUntil(() -> MyMediaUtils.getOfflineMusicData(true).size() == 1, 5000));

        liked.findViewById(R.id.action_bar_right_iv).performClick();
        Activity offline = AppRun.followStartedActivity();
        AppRun.settle(100);
        assertTrue(offline instanceof MyOfflineMediaActivity);
        assertTrue(AppRun.texts(offline.getWindow().getDecorView()).contains("晴天"));
        // With the backend's files cleared, a song that plays can only come from the phone.
        b.files.clear();
        ExpandableListView list = (ExpandableListView) offline.findViewById(R.id.lv_offline);
        // performItemClick needs a flat list position, so group 1, child 0 is packed and then
        // converted; the song is expected as the first child of the second group.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        PlaybackService service = MediaRun.service(PlaybackService.class);
        MediaRun.settleUntil(service::isPlaying, 2000);

        assertEquals("晴天", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        File file = new File(service.getCurrentItem().local_path);
        // The name must be m followed by the song id and .wav, and a non-zero length shows the
        // download wrote data.
        assertTrue(file.getName(), file.getName().equals("m" + service.getCurrentItem().id + ".wav") && file.length() > 0);
        assertEquals(DataSource.toDataSource(service, Uri.fromFile(file)), shadowOf(service.currentMediaPlayer()).getDataSource());
    }
}
