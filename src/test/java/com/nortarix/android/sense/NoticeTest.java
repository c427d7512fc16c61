package com.nortarix.android.sense;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.nortarix.android.AppRun;
import com.nortarix.android.activity.NoticeActivity;
import com.nortarix.android.widget.sense.SenseActionView;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.SenseRoutes;

/** What others do with one's senses reaches one's notices. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    @Test
    public void aLikeOfMySenseIsInMyNotices() {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小红", "+86-13800000001", null, "secret");
        Backend.User fan = b.addUser("小明", "+86-13800000000", null, "secret");
        JsonObject ch = ChannelRoutes.addChannel(me, "心情", 1, "");
        JsonObject like = new JsonObject();
        like.addProperty("action", "like");
        JsonArray actions = new JsonArray();
        actions.add(like);
        JsonObject sense = new JsonObject();
        sense.add("actions", actions);
        ch.getAsJsonObject("config").add("sense", sense);
        String id = ChannelRoutes.addSense(ch.get("id").getAsLong(), me, "下雨了", null).get("id").getAsString();

        AppRun.loginAs(fan);
        Activity channel = SenseRun.openChannel(ch.get("id").getAsLong()).get();
        SenseRun.views(SenseRun.root(channel), SenseActionView.class).get(0).performClick();
        assertTrue(SenseRun.until(() -> SenseRoutes.likers(id).contains(fan.id), 5000));

        AppRun.loginAs(me);
        Activity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        assertTrue(SenseRun.until(() -> {
            SenseRun.startServices();
            return SenseRun.shown(notices).contains("小明喜欢了你的内容");
        }, 8000));
    }
}
