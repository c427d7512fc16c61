/*
 * Three Robolectric tests. The first sends a query to the Ledongli app's service and feeds its
 * reply into LedongliService. The second builds a sticker post's list row, plays the downloaded
 * sound and checks the play/stop icon. The third speaks an announcement until it ends. Each test
 * starts from AppRun.backend(). App time moves only through AppRun.settle or ShareTest.waitFor.
 */
package com.nortarix.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import com.google.gson.Gson;
import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.http.SameFileRequest;
import com.nortarix.android.service.LedongliService;
import com.nortarix.android.widget.sense.CommonSenseViewCreator;
import com.nortarix.android.widget.sense.CommonSenseViewCreatorGroup;

import stubs.Backend;

/** Short sounds, spoken announcements, step counts from the Ledongli app. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndStepsTest {

    @Test
    public void theStepCountComesBackFromTheLedongliApp() throws Exception {
        AppRun.backend();
        // The service component and its intent filter are registered, so a service intent with
        // that action can resolve to the Ledongli query service.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName ldl = new ComponentName("cn.ledongli.ldl", "cn.ledongli.ldl.service.QueryService");
        pm.addServiceIfNotPresent(ldl);
        pm.addIntentFilterForService(ldl, new IntentFilter("cn.ledongli.ldl.ledongliservice"));
        // A one-element array lets the lambda hand back its result, because locals captured by a
        // lambda must be effectively final.
        final LedongliService.LedongliData[] got = new LedongliService.LedongliData[1];

        LedongliService.query(RuntimeEnvironment.getApplication(), "step,km", (error, msg, data) -> got[0] = data);
        // This is the intent that LedongliService.query started. The test expects it to name the
        // component and to carry the query text "step,km".
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ldl, asked.getComponent());
        assertEquals("step,km", asked.getStringExtra("query_ledongli_data"));

        // 乐动力回答：启动我们的服务，带上步数和里程
        Intent answer = new Intent().setComponent(new ComponentName(asked.getStringExtra("package_name"), LedongliService.class.getName()))
                .putExtra("step", 8000).putExtra("km\u200d", 5.6f).putExtra("time", 1700000000L);
        // The reply is addressed to the package named in the query's package_name extra. The test
        // builds the service and calls onStartCommand directly. The callback is then expected to
        // give 8000 steps and 5.6 km, within 0.001.
        Robolectric.buildIntentService(LedongliService.class, answer).create().get().onStartCommand(answer, 0, 1);
        ShareTest.waitFor(() -> got[0] != null);
        assertNotNull(got[0]);
        assertEquals(8000, got[0].step);
        assertEquals(5.6f, got[0].km, 0.001f);
    }

    @Test
    public void aStickerPostPlaysItsSoundOnceDownloaded() throws Exception {
        Backend b = AppRun.backend();
        // The three bytes are not real audio. ShadowMediaPlayer does not decode the file; the
        // duration comes from the MediaInfo added below.
        b.files.put("a1.mp3", new byte[]{1, 2, 3});
        String sound = b.url() + "/files/a1.mp3";
        // Gson parses this single-quoted, unquoted-name JSON because fromJson reads leniently.
        ChannelSenseDto post = new Gson().fromJson("{id:'12',user:{id:5,username:'阿花'},channel:{id:100,name:'表情',cate:8},"
                + "media:{sticker:{id:'3',text:'早',photo:'" + ShareTest.picture(b, "st") + "',audio:'" + sound + "'}}}", ChannelSenseDto.class);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A minimal owner: a fixed channel path, no adapter, the test activity, and no-op removal.
        CommonSenseViewCreator.SenseListOwner owner = new CommonSenseViewCreator.SenseListOwner() {
            public String getRefencePath() { return "same2.0://channel/100"; }
            public CommonSenseViewCreator.SenseListAdapter getAdaptar() { return null; }
            public Activity getActivity() { return screen; }
            public void removeItem(String item) { }
        };
        // The group picks the creator for this post and builds the row for position 0, with no
        // view to reuse and no parent.
        View row = CommonSenseViewCreatorGroup.createForListAdapter(owner, SameApplication.sameApp.mHttp).getCreator(post).getView(0, post, null, null);
        ImageView icon = (ImageView) row.findViewById(R.id.play_audio_iv);

        row.findViewById(R.id.sticker_niv).performClick();
        // 下载下来的声音文件放在 SameFileRequest 的缓存里，时长 2 秒
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(SameFileRequest.getFilePath(sound)).getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShareTest.waitFor(() -> MediaPlayWorker.getInstance().isPlaying());
        assertTrue(MediaPlayWorker.getInstance().isPlaying());
        // While playing, the icon comes from channe_audio_stop. After 2500 ms, more than the 2000
        // ms duration, the sound has ended and the icon is back to channe_audio_play.
        assertEquals(R.drawable.channe_audio_stop, shadowOf(icon.getDrawable()).getCreatedFromResId());
        AppRun.settle(2500);
        assertFalse(MediaPlayWorker.getInstance().isPlaying());
        assertEquals(R.drawable.channe_audio_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anAnnouncementIsSpokenUntilItsEnd() throws Exception {
        AppRun.backend();
        MediaPlayWorker worker = MediaPlayWorker.getInstance();

        // The announcement is expected to be speaking 100 ms after it starts and no longer
        // speaking 4000 ms later.
        worker.speakSpeechSynthesizer("即将播放小明为阿花点播的晨曲");
        AppRun.settle(100);
        assertTrue(worker.isSpeakingSpeech());
        AppRun.settle(4000);
        assertFalse(worker.isSpeakingSpeech());
    }
}
