package com.nortarix.android.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.SenseRoutes;

/** Posting a sense through the draft service. */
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
        SenseRun.startServices();

        assertTrue("the draft was sent and its sense shown", SenseRun.until(() -> !ChannelRoutes.senses(channel).isEmpty()
                && AppRun.texts(SenseRun.root(screen)).contains("今天好开心")
                && !AppRun.texts(SenseRun.root(screen)).contains("发送中"), 5000));
        JsonObject sense = ChannelRoutes.senses(channel).get(0);
        assertEquals("今天好开心", sense.get("txt").getAsString());
        assertEquals(me.id, sense.getAsJsonObject("user").get("id").getAsLong());
        assertEquals("", ((EditText) screen.findViewById(R.id.send_et)).getText().toString());
    }
}
