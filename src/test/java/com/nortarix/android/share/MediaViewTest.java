package com.nortarix.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;
import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.widget.VideoSenseItemLayout;
import com.nortarix.android.widget.sense.CommonSenseViewCreatorGroup;

import stubs.Backend;

/** Video posts, full-screen pictures, picture pagers (J13, J19, J20). */
@RunWith(RobolectricTestRunner.class)
public class MediaViewTest {

    @Test
    public void aVideoPostPlaysOnTapAndStopsWhenScrolledAway() throws Exception {
        Backend b = AppRun.backend();
        String video = b.url() + "/files/v1";
        ChannelSenseDto post = new Gson().fromJson("{id:'9',txt:'海边',user:{id:5,username:'阿花'},"
                + "channel:{id:13,name:'视频',cate:13},media:{video:{src:'" + video + "',cover:'" + b.url() + "/files/c1'}}}",
                ChannelSenseDto.class);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        View row = CommonSenseViewCreatorGroup.createForSenseData(screen).getCreator(post).getView(3, post, null, null);
        VideoSenseItemLayout item = (VideoSenseItemLayout) row.findViewById(R.id.channel_info_video);
        VideoView player = (VideoView) item.findViewById(R.id.video_view);

        item.findViewById(R.id.video_image_play).performClick();
        assertEquals(video, shadowOf(player).getVideoURIString());
        assertEquals(View.VISIBLE, player.getVisibility());

        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        AppRun.settle(500);
        assertEquals(View.INVISIBLE, item.findViewById(R.id.video_cover).getVisibility());
        assertTrue(player.isPlaying());

        screen.sendBroadcast(new Intent(VideoSenseItemLayout.ACTION_VIDEO_LISTVIEW_SCROLL)
                .putExtra(VideoSenseItemLayout.EXTRA_FIRST_VISIBLE_ITEM, 6).putExtra(VideoSenseItemLayout.EXTRA_LAST_VISIBLE_ITEM, 9)
                .putExtra(VideoSenseItemLayout.EXTRA_HEADER_COUNT, 1).putExtra(VideoSenseItemLayout.EXTRA_FOOTER_COUNT, 1)
                .putExtra(VideoSenseItemLayout.EXTRA_TOTAL_COUNT, 20));
        AppRun.settle(100);
        assertEquals(View.VISIBLE, item.findViewById(R.id.video_cover).getVisibility());
        assertEquals(View.GONE, player.getVisibility());
    }
}
