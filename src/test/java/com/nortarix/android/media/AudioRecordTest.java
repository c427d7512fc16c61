/*
 * Drives the audio recorder screen through one recording and checks what it hands back. A touch
 * down on the record button starts recording, and about 1.5 s of real time passes while the looper
 * is settled. The stop button then ends it. The activity must finish with RESULT_OK and an intent
 * naming a non-empty audio file, meta JSON with the duration and sample rate, and a non-empty
 * waveform file.
 */
package com.nortarix.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.AudioRecordActivity;
import com.nortarix.android.bean.SenseAudioMetaDto;
import com.nortarix.android.utils.GsonHelper;

/** Record audio for an audio post. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordTest {

    @Before
    public void setUp() {
        MediaRun.start(AppRun.backend());
    }

    @Test
    public void aRecordingLongEnoughIsHandedBackWithItsMetaAndWaveform() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioRecordActivity.class)
                .putExtra("min_duration", 1).putExtra("max_duration", 60);
        Activity recorder = Robolectric.buildActivity(AudioRecordActivity.class, intent).setup().get();

        recorder.findViewById(R.id.audio_record_iv).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        long start = System.currentTimeMillis();
        // The loop counts wall-clock time rather than settled time, because recording runs in real
        // time; each pass settles 100 ms of app time.
        while (System.currentTimeMillis() - start < 1500) {
            AppRun.settle(100);
        }
        recorder.findViewById(R.id.audio_record_stop_tv).performClick();

        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent result = shadowOf(recorder).getResultIntent();
        assertTrue(new File(result.getStringExtra("audio_path")).length() > 0);
        SenseAudioMetaDto meta = GsonHelper.getGson().fromJson(result.getStringExtra("meta"), SenseAudioMetaDto.class);
        // The duration is put in the failure message so a short recording shows how long it was.
        assertTrue(String.valueOf(meta.duration), meta.duration >= 1);
        assertEquals(0.1, meta.sample_rate, 0);
        assertTrue(new File(result.getStringExtra("waveform")).length() > 0);
    }
}
