/*
 * Posts senses from a channel screen and checks both the backend and the list shown. Sending only
 * queues a draft; the draft service does the upload, and it runs only once SenseRun.startServices
 * starts the queued services by hand, so each test clicks send, then starts services, then polls.
 * Pickers are skipped by delivering their results directly with receiveResult. The last test
 * drives the channel screen to destroy and checks that the senses shown were reported as viewed.
 */
package com.nortarix.android.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ChooseChannelActivity;
import com.nortarix.android.activity.ImageFilterActivity;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.SenseRoutes;

/** Posting a sense through the draft service, and the service's telling which senses were seen. */
@RunWith(RobolectricTestRunner.class)
public class PostSenseTest {

    @Test
    public void aTextPostedInAChannelIsListedThere() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000000", null, "secret");
        long channel = ChannelRoutes.addChannel(me, "心情", 1, "").get("id").getAsLong();
        AppRun.loginAs(me);

        Activity screen = SenseRun.openChannel(channel).get();
        ((EditText) screen.findViewById(R.id.send_et)).setText("今天好开心");
        screen.findViewById(R.id.send_button_tv).performClick();
        // Must follow the click: the click only asks for the draft service, and startServices runs
        // what has been asked for so far.
        SenseRun.startServices();

        // All three must hold together: the backend has the sense, the list shows its text, and
        // the sending marker is gone. Any one of them alone could hold while the post is still in
        // progress.
        assertTrue("the draft was sent and its sense shown", SenseRun.until(() -> !ChannelRoutes.senses(channel).isEmpty()
                && AppRun.texts(SenseRun.root(screen)).contains("今天好开心")
                && !AppRun.texts(SenseRun.root(screen)).contains("发送中"), 5000));
        JsonObject sense = ChannelRoutes.senses(channel).get(0);
        assertEquals("今天好开心", sense.get("txt").getAsString());
        assertEquals(me.id, sense.getAsJsonObject("user").get("id").getAsLong());
        // The input is cleared after a successful send.
        assertEquals("", ((EditText) screen.findViewById(R.id.send_et)).getText().toString());
    }

    @Test
    public void aChannelRecommendationCarriesThePickedChannel() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000000", null, "secret");
        Backend.User other = b.addUser("小红", "+86-13800000001", null, "secret");
        JsonObject songs = ChannelRoutes.addChannel(other, "好听的歌", 3, "");
        long channel = ChannelRoutes.addChannel(me, "推荐频道", 5, "").get("id").getAsLong();
        AppRun.loginAs(me);

        Activity screen = SenseRun.openChannel(channel).get();
        ((EditText) screen.findViewById(R.id.send_et)).setText("这个频道的歌都好听");
        // In this channel the type button opens the channel picker for a result instead of
        // attaching a picture.
        screen.findViewById(R.id.send_type_iv).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ChooseChannelActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Hands back the pick as the picker would, with the chosen channel's id, name and icon as
        // extras.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("channel_id", songs.get("id").getAsString()).putExtra("channel_name", "好听的歌")
                .putExtra("channel_icon", songs.get("icon").getAsString()));
        screen.findViewById(R.id.send_button_tv).performClick();
        SenseRun.startServices();

        assertTrue(SenseRun.until(() -> !ChannelRoutes.senses(channel).isEmpty()
                && AppRun.texts(SenseRun.root(screen)).contains("这个频道的歌都好听")
                && !AppRun.texts(SenseRun.root(screen)).contains("发送中"), 5000));
        JsonObject sense = ChannelRoutes.senses(channel).get(0);
        // The picked channel is sent as the sense's media, not as its text.
        assertEquals(songs.get("id").getAsLong(), sense.getAsJsonObject("media").getAsJsonObject("channel").get("id").getAsLong());
        assertTrue(AppRun.texts(SenseRun.root(screen)).contains("好听的歌"));
    }

    @Test
    public void aPicturePostedInAPictureChannelShowsThere() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000000", null, "secret");
        long channel = ChannelRoutes.addChannel(me, "晚霞", 2, "").get("id").getAsLong();
        AppRun.loginAs(me);
        File photo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "photo.png");
        // A 400 × 300 picture filled with one colour, so the row's bitmap can later be recognised
        // by its width.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Activity screen = SenseRun.openChannel(channel).get();
        screen.findViewById(R.id.send_type_iv).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // the gallery (PictureTest) opens the filter screen on the picture picked and hands back its crop
        Intent filterIntent = new Intent(RuntimeEnvironment.getApplication(), ImageFilterActivity.class)
                .putExtra("image_uri", Uri.fromFile(photo).toString()).putExtras(pick.intent);
        Activity filter = Robolectric.buildActivity(ImageFilterActivity.class, filterIntent).setup().get();
        // The right action bar button finishes the filter screen with the crop rectangle as
        // rec-data in its result.
        filter.findViewById(R.id.action_bar_right_tv).performClick();
        // The channel screen receives the file path and the filter's crop, as it would after a
        // real pick.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtras(pick.intent)
                .putExtra("image_uri", photo.getAbsolutePath())
                .putExtra("rec-data", (RectF) shadowOf(filter).getResultIntent().getParcelableExtra("rec-data")));
        screen.findViewById(R.id.send_button_tv).performClick();
        SenseRun.startServices();

        assertTrue(SenseRun.until(() -> !ChannelRoutes.senses(channel).isEmpty()
                && !AppRun.texts(SenseRun.root(screen)).contains("发送中"), 5000));
        // the row loads the sense's photo from the stand-in: the picture, 400 x 300
        assertTrue(SenseRun.until(() -> {
            ImageView shown = (ImageView) SenseRun.root(screen).findViewById(R.id.photo);
            return shown != null && shown.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 400;
        }, 5000));
    }

    @Test
    public void aTextSharedFromAnotherAppIsReadyToPostInTheChannel() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000000", null, "secret");
        long channel = ChannelRoutes.addChannel(me, "心情", 1, "").get("id").getAsLong();
        AppRun.loginAs(me);

        // A share intent with this action and a channel_id extra opens the channel with the shared
        // text already in the input.
        Intent share = new Intent("com.nortarix.android.action_share_picture_and_txt_to_same")
                .putExtra("channel_id", "" + channel).putExtra("txt", "从别的应用分享过来的一句话");
        Activity screen = Robolectric.buildActivity(ChannelInfoActivity.class, share).setup().get();
        // The input field appears only once the screen has loaded, so the test waits before
        // reading it.
        assertTrue(SenseRun.until(() -> screen.findViewById(R.id.send_et) != null, 5000));
        assertEquals("从别的应用分享过来的一句话", ((EditText) screen.findViewById(R.id.send_et)).getText().toString());
        screen.findViewById(R.id.send_button_tv).performClick();
        SenseRun.startServices();

        assertTrue(SenseRun.until(() -> !ChannelRoutes.senses(channel).isEmpty(), 5000));
        assertEquals("从别的应用分享过来的一句话", ChannelRoutes.senses(channel).get(0).get("txt").getAsString());
    }

    @Test
    public void sensesSeenInAChannelAreReportedAsViewedOnLeaving() {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("小红", "+86-13800000001", null, "secret");
        Backend.User me = b.addUser("小明", "+86-13800000000", null, "secret");
        long channel = ChannelRoutes.addChannel(owner, "心情", 1, "").get("id").getAsLong();
        String sense = ChannelRoutes.addSense(channel, owner, "下雨了", null).get("id").getAsString();
        AppRun.loginAs(me);

        // Runs the screen through its whole lifecycle without any interaction; only opening and
        // leaving should report views.
        SenseRun.openChannel(channel).pause().stop().destroy();
        AppRun.settle(200);
        // The viewed report goes out through a started service, so services are run after the
        // screen is destroyed.
        SenseRun.startServices();

        assertTrue(SenseRun.until(() -> SenseRoutes.viewers(sense).contains(me.id), 5000));
        // Exactly one view is counted, so leaving the screen must not report the same sense twice.
        assertEquals(1, ChannelRoutes.sense(Long.parseLong(sense)).get("views").getAsInt());
        // Only the viewing user is recorded; the author, who never opened the screen, is not.
        assertFalse(SenseRoutes.viewers(sense).contains(owner.id));
    }
}
