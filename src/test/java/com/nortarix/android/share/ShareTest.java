package com.nortarix.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.Gson;
import com.nortarix.android.AppRun;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.utils.ShareUtils;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.ShareRoutes;

/** Posts shared to QQ are reported. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Registers a PackageInfo that carries only the package name with Robolectric's shadow package
     * manager, so the app sees that package as installed.
     */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A picture the stand-in serves, as an upload would leave it. */
    static String picture(Backend b, String key) {
        // A 40×30 bitmap filled red, stored as PNG. PNG is lossless, so the quality of 100 has no
        // effect. For key "p1" the returned URL is b.url() + "/files/p1".
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        b.files.put(key, out.toByteArray());
        return b.url() + "/files/" + key;
    }

    /** Lets the app run until cond holds (at most about 20 seconds). */
    static void waitFor(java.util.function.BooleanSupplier cond) {
        // 20_000_000_000 ns is 20 s of wall time. Each round lets the app run for 200 ms. A true
        // condition ends the loop before any settling. Running out of time does not fail the test,
        // so callers assert afterwards.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!cond.getAsBoolean() && System.nanoTime() < end) {
            AppRun.settle(200);
        }
    }

    static void click(Dialog dialog, String title) {
        // The lookup searches depth-first from the decor view. The assertion message names the
        // missing title.
        View v = find(dialog.getWindow().getDecorView(), title);
        assertNotNull("dialog button " + title, v);
        v.performClick();
    }

    static View find(View v, String text) {
        // Buttons are TextViews, so they match too. The text must be equal in full, and the first
        // match in child order wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void postsSharedToQQAreReported() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        AppRun.loginAs(me);
        install("com.tencent.mobileqq");
        // a picture post, and a text post whose card shows its channel's icon (none uploaded: the stand-in's own)
        long channel = ChannelRoutes.addChannel(me, "晚霞", 2, "").get("id").getAsLong();
        ChannelSenseDto picture = new Gson().fromJson(ChannelRoutes.addSense(channel, me, "今天的晚霞", picture(b, "p1")), ChannelSenseDto.class);
        ChannelSenseDto text = new Gson().fromJson(ChannelRoutes.addSense(channel, me, "明天再来看", null), ChannelSenseDto.class);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        for (ChannelSenseDto post : new ChannelSenseDto[]{picture, text}) {
            // The count is taken per post, so the wait ends only when this post's report has
            // arrived. That keeps the report order asserted below equal to the sharing order.
            int before = ShareRoutes.sharesOf(me.id).size();
            ShareUtils.shareSenseByDialog(screen, post, null);
            // The latest dialog is the one shareSenseByDialog has just shown.
            click(ShadowDialog.getLatestDialog(), "QQ好友");
            waitFor(() -> ShareRoutes.sharesOf(me.id).size() > before);
        }

        List<Map<String, String>> reports = ShareRoutes.sharesOf(me.id);
        assertEquals(2, reports.size());
        // shareTo is checked only on the second report, which came from the text post.
        assertEquals("6", reports.get(1).get("shareTo"));
        assertEquals(picture.id, reports.get(0).get("sense_id"));
        assertEquals(text.id, reports.get(1).get("sense_id"));
    }
}
