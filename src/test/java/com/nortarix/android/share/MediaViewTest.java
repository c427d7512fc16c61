/*
 * Sense rows are built straight from CommonSenseViewCreatorGroup on a bare Activity, from posts
 * that Gson parses out of JSON, and the tests then drive their views. One test starts a video and
 * broadcasts a list scroll whose visible range leaves the row out. Another opens a post's picture
 * full screen and saves it to external storage. A third steps through the three-page guide for a
 * first liked song and checks that it is not offered again.
 */
package com.nortarix.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.google.gson.Gson;
import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ImageViewActivity;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.widget.VideoSenseItemLayout;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;
import com.nortarix.android.widget.sense.CommonSenseViewCreatorGroup;

import stubs.Backend;

/** Video posts, full-screen pictures, picture pagers. */
@RunWith(RobolectricTestRunner.class)
public class MediaViewTest {

    @Test
    public void aVideoPostPlaysOnTapAndStopsWhenScrolledAway() throws Exception {
        Backend b = AppRun.backend();
        String video = b.url() + "/files/v1";
        // Gson's lenient parsing accepts the single-quoted values and unquoted names in this JSON.
        ChannelSenseDto post = new Gson().fromJson("{id:'9',txt:'海边',user:{id:5,username:'阿花'},"
                + "channel:{id:13,name:'视频',cate:13},media:{video:{src:'" + video + "',cover:'" + b.url() + "/files/c1'}}}",
                ChannelSenseDto.class);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The row is made for position 3, which falls outside the broadcast's visible range of 6
        // to 9 whether or not the one header is counted.
        View row = CommonSenseViewCreatorGroup.createForSenseData(screen).getCreator(post).getView(3, post, null, null);
        VideoSenseItemLayout item = (VideoSenseItemLayout) row.findViewById(R.id.channel_info_video);
        VideoView player = (VideoView) item.findViewById(R.id.video_view);

        item.findViewById(R.id.video_image_play).performClick();
        // Tapping play hands the post's video URL to the player and shows it.
        assertEquals(video, shadowOf(player).getVideoURIString());
        assertEquals(View.VISIBLE, player.getVisibility());

        // The prepared callback is fired by hand through the shadow, with a new MediaPlayer, to
        // start playback.
        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        AppRun.settle(500);
        assertEquals(View.INVISIBLE, item.findViewById(R.id.video_cover).getVisibility());
        assertTrue(player.isPlaying());

        // The scroll extras give first and last visible items, header, footer and total counts,
        // and the row's position lies outside them.
        screen.sendBroadcast(new Intent(VideoSenseItemLayout.ACTION_VIDEO_LISTVIEW_SCROLL)
                .putExtra(VideoSenseItemLayout.EXTRA_FIRST_VISIBLE_ITEM, 6).putExtra(VideoSenseItemLayout.EXTRA_LAST_VISIBLE_ITEM, 9)
                .putExtra(VideoSenseItemLayout.EXTRA_HEADER_COUNT, 1).putExtra(VideoSenseItemLayout.EXTRA_FOOTER_COUNT, 1)
                .putExtra(VideoSenseItemLayout.EXTRA_TOTAL_COUNT, 20));
        AppRun.settle(100);
        // Once the row scrolls away the cover returns and the player is GONE, not just INVISIBLE.
        assertEquals(View.VISIBLE, item.findViewById(R.id.video_cover).getVisibility());
        assertEquals(View.GONE, player.getVisibility());
    }

    @Test
    public void aPostsPictureOpensFullScreenAndItsAuthorSavesItToTheAlbum() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("阿花", "+86-13800000003", null, "secret");
        AppRun.loginAs(me);
        // External storage is marked mounted so the save has a directory to write into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String photo = ShareTest.picture(b, "p2");
        // The post's user id is the signed-in user's id, which makes the viewer's user the
        // picture's author.
        ChannelSenseDto post = new Gson().fromJson("{id:'10',txt:'晚霞',photo:'" + photo + "',"
                + "user:{id:" + me.id + ",username:'阿花'},channel:{id:12,name:'晚霞',cate:2}}", ChannelSenseDto.class);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        View row = CommonSenseViewCreatorGroup.createForSenseData(screen).getCreator(post).getView(0, post, null, null);

        row.findViewById(R.id.photo).performClick();
        Activity viewer = AppRun.followStartedActivity();
        assertEquals(ImageViewActivity.class, viewer.getClass());
        View save = viewer.findViewById(R.id.image_view_save_tv);
        ShareTest.waitFor(() -> save.getVisibility() == View.VISIBLE);
        save.performClick();
        ShareTest.click(ShadowDialog.getLatestDialog(), "确定");
        // album.list() is null until the directory exists, so the wait checks that first and then
        // expects exactly one file.
        File album = new File(Environment.getExternalStorageDirectory(), "NortaRix/same");
        ShareTest.waitFor(() -> album.list() != null && album.list().length == 1);
        assertEquals(1, album.list().length);
    }

    @Test
    public void theFirstLikedSongPagesThroughItsGuideOnce() throws Exception {
        AppRun.backend();
        ChannelSenseDto post = new Gson().fromJson("{id:'11',txt:'好听',user:{id:5,username:'阿花'},"
                + "channel:{id:3,name:'音乐',cate:3},media:{music:{id:'8',title:'晨曲',author:'某乐队',src:'http://127.0.0.1/m.mp3'}}}",
                ChannelSenseDto.class);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        CommonSenseViewCreator creator = CommonSenseViewCreatorGroup.createForSenseData(screen).getCreator(post);

        // The first call returns true and shows the guide dialog.
        assertTrue(creator.ensureIfNeedShowFirstMusicLikeDialog());
        Dialog guide = ShadowDialog.getLatestDialog();
        ViewPager pages = (ViewPager) guide.findViewById(R.id.images_vp);
        TextView next = (TextView) guide.findViewById(R.id.next_action_tv);
        assertEquals(3, pages.getAdapter().getCount());
        // Two taps move from page 0 to page 2, the last of three, where the button's text changes.
        next.performClick();
        next.performClick();
        assertEquals(2, pages.getCurrentItem());
        assertEquals("知道了", next.getText().toString());
        // A third tap on the last page closes the dialog, and the next ensure call returns false.
        next.performClick();
        assertFalse(guide.isShowing());
        assertFalse(creator.ensureIfNeedShowFirstMusicLikeDialog());
    }
}
