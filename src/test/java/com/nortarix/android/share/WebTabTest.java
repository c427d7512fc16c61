/*
 * Checks the page that a channel's web tab loads. The tab URL holds {channel_id} and
 * {current_uid}, which are expected to be replaced by the channel's id and the logged-in user's
 * id. For example, b.url() + "/web/channel/{channel_id}?uid={current_uid}" becomes b.url() +
 * "/web/channel/42?uid=" + me.id.
 */
package com.nortarix.android.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.Gson;
import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChannelInfoContentAbstractFragment;
import com.nortarix.android.activity.ChannelInfoWebFragment;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChannelDetailTabContentDto;

import stubs.Backend;

/** A web tab inside a channel's home. */
@RunWith(RobolectricTestRunner.class)
public class WebTabTest {

    @Test
    public void aChannelsWebTabOpensItsPageForThisChannelAndUser() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000006", null, "secret");
        AppRun.loginAs(me);
        ChannelDetailDto channel = new Gson().fromJson("{id:42,name:'读书会',cate:1}", ChannelDetailDto.class);
        ChannelDetailTabContentDto tab = new Gson().fromJson("{title:'活动',style:'web',url:'"
                + b.url() + "/web/channel/{channel_id}?uid={current_uid}'}", ChannelDetailTabContentDto.class);
        // 频道页的标题栏，同 ChannelInfoActivity
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The custom action bar is set before the fragment is added, so its view exists when the
        // fragment starts.
        screen.getActionBar().setDisplayShowCustomEnabled(true);
        screen.getActionBar().setCustomView(R.layout.layout_channel_info_action_bar);

        // For style 'web' the test expects create to return a ChannelInfoWebFragment, which the
        // cast below relies on.
        ChannelInfoContentAbstractFragment tabPage = ChannelInfoContentAbstractFragment.create(screen, channel, tab);
        // commitNow attaches the fragment at once. The 200 ms settle that follows gives the page
        // time to load.
        screen.getFragmentManager().beginTransaction().add(android.R.id.content, tabPage).commitNow();
        AppRun.settle(200);

        WebView page = ((ChannelInfoWebFragment) tabPage).getWebView();
        assertEquals(b.url() + "/web/channel/42?uid=" + me.id, shadowOf(page).getLastLoadedUrl());
    }
}
