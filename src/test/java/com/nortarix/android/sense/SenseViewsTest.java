package com.nortarix.android.sense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.nortarix.android.AppRun;

import stubs.Backend;
import stubs.ChannelRoutes;
import stubs.SenseRoutes;

/** The draft service's side job of telling the server which senses were seen (its own JVM: the service keeps statics). */
@RunWith(RobolectricTestRunner.class)
public class SenseViewsTest {

    @Test
    public void sensesSeenInAChannelAreReportedAsViewedOnLeaving() {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("小红", "+86-13800000001", null, "secret");
        Backend.User me = b.addUser("小明", "+86-13800000000", null, "secret");
        long channel = ChannelRoutes.addChannel(owner, "心情", 1, "").get("id").getAsLong();
        String sense = ChannelRoutes.addSense(channel, owner, "下雨了", null).get("id").getAsString();
        AppRun.loginAs(me);

        SenseRun.openChannel(channel).pause().stop().destroy();
        AppRun.settle(200);
        SenseRun.startServices();

        assertTrue(SenseRun.until(() -> SenseRoutes.viewers(sense).contains(me.id), 5000));
        assertEquals(1, ChannelRoutes.sense(Long.parseLong(sense)).get("views").getAsInt());
        assertFalse(SenseRoutes.viewers(sense).contains(owner.id));
    }
}
