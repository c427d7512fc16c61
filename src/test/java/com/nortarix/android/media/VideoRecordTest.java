/*
 * Exercises VideoRecordActivity without real camera hardware. A back-facing camera is registered
 * with ShadowCamera, and a posting config with a 3 to 15 second range is passed in. The test
 * switches the filter label once, then starts and stops recording about half a second apart. It
 * expects a toast naming the 3 second minimum while the activity stays open.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.VideoRecordActivity;
import com.nortarix.android.bean.ChannelPostingConfigDto;

/** Record a video post, as far as it runs without a camera and OpenGL. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordTest {

    @Before
    public void setUp() {
        MediaRun.start(AppRun.backend());
    }

    @Test
    public void filtersSwitchAndATooShortVideoIsRefused() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registering camera 0 as back-facing gives the activity a camera to find when it sets up.
        ShadowCamera.addCameraInfo(0, back);
        ChannelPostingConfigDto posting = new ChannelPostingConfigDto();
        posting.min_duration = 3;
        posting.max_duration = 15;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoRecordActivity.class).putExtra("posting", posting);
        Activity recorder = Robolectric.buildActivity(VideoRecordActivity.class, intent).setup().get();
        TextView filter = (TextView) recorder.findViewById(R.id.video_record_filter_tv);
        assertEquals("原图", filter.getText().toString());
        filter.performClick();
        assertEquals("黑白", filter.getText().toString());

        recorder.findViewById(R.id.video_record_iv).performClick();
        AppRun.settle(500);
        // Only about 500 ms pass between the start and stop taps, which is below the min_duration
        // of 3 s. The stop is therefore expected to be refused with a toast instead of finishing
        // the screen.
        recorder.findViewById(R.id.video_record_iv).performClick();
        AppRun.settle(100);

        assertEquals("视频最短要录3秒", ShadowToast.getTextOfLatestToast());
        assertFalse(recorder.isFinishing());
    }
}
