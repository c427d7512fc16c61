/*
 * Sends the app events from outside its screens and checks what it does with them. The events are
 * a push click broadcast, a fired alarm, connectivity broadcasts, a server clock offset, a
 * contacts provider query and the analytics page's script callback. Small helper types stand in
 * for the receiving side: a receiver that records alarm intents, an EventBus subscriber that
 * records network event types and a provider that answers contact queries. Each test settles for a
 * fixed time or until a condition holds before it asserts.
 */
package com.nortarix.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nortarix.android.AppRun;
import com.nortarix.android.activity.AboutSameActivity;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ProductInfoDto;
import com.nortarix.android.receiver.XMMessageReceiver;
import com.nortarix.android.service.socket.NetworkChangeEvent;
import com.nortarix.android.utils.AlarmUtils;
import com.nortarix.android.utils.SameAnalyticHelper;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import de.greenrobot.event.EventBus;
import stubs.Backend;
import stubs.ProfileRoutes;

/** What reaches the app from the phone and the outside: pushes, alarms, the network, the clock, contacts, analytics. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void clickingAMessagePushOpensTheChatWithItsSender() throws Exception {
        Backend b = AppRun.backend();
        ProfileRun.login(b, "小明", null);
        Application app = RuntimeEnvironment.getApplication();
        Intent click = new Intent(PushMessageReceiver.ACTION_MESSAGE_CLICKED).setClass(app, XMMessageReceiver.class)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage(5, "{\"type\":1,\"link_url\":\"same2.0://open-msg/1234\"}"));
        app.sendBroadcast(click);
        AppRun.settle(100);

        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatMsgActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1234L, chat.getLongExtra("uid", 0));
    }

    /** Any receiver behind the screen in front, which the screen's alarm receiver stops. */
    public static class Behind extends BroadcastReceiver {
        /**
         * Every intent this receiver gets is kept, so an empty list shows the alarm broadcast
         * never reached it.
         */
        final List<Intent> got = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    }

    @Test
    public void aChannelAlarmIsTakenByTheScreenInFront() throws Exception {
        Backend b = AppRun.backend();
        ProfileRun.login(b, "小明", null);
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(AboutSameActivity.class).setup().get();
        Behind behind = new Behind();
        // Registered on the application for the same alarm action, so it is a second listener
        // beside the screen's own receiver.
        app.registerReceiver(behind, new IntentFilter(AlarmUtils.ACTION_RECEIVE_ALARM));
        // The channel id goes in as the string "321" but is read back from the broadcast as the
        // long 321.
        AlarmUtils.setRepeatAlarm(screen, 3, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, "晨跑", "321");

        AlarmManager alarms = (AlarmManager) screen.getSystemService(Context.ALARM_SERVICE);
        // The shadow alarm manager only records the alarm, so its pending intent is sent by hand
        // to fire it now.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        AppRun.settle(100);

        // Robolectric hands a receiver the ContextImpl it was registered on, where Android hands it
        // the activity: the "去频道" dialog itself needs a device
        Intent sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AlarmUtils.ACTION_RECEIVE_ALARM.equals(i.getAction())).findFirst().get();
        assertEquals(321L, sent.getLongExtra("channel_id", 0));
        assertEquals("晨跑", sent.getStringExtra("channel_name"));
        assertTrue(behind.got.isEmpty());
    }

    public static class NetworkEvents {
        /**
         * EventBus finds subscriber methods named onEvent by their parameter type, so this class
         * needs no annotation.
         */
        final List<NetworkChangeEvent.NetworkChangeEventType> seen = new ArrayList<>();

        public void onEvent(NetworkChangeEvent e) {
            seen.add(e.mType);
        }
    }

    @Test
    public void aNetworkChangeTellsWhichNetworkIsUp() throws Exception {
        AppRun.backend();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkEvents events = new NetworkEvents();
        // The subscriber is unregistered after both broadcasts so that later posts to the default
        // bus do not reach it.
        EventBus.getDefault().register(events);

        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.settle(100);
        // Only the WiFi entry changes to disconnected, yet the second event is expected to be
        // NET_MOBILE.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.settle(100);
        EventBus.getDefault().unregister(events);

        assertEquals(NetworkChangeEvent.NetworkChangeEventType.NET_WIFI, events.seen.get(0));
        assertEquals(NetworkChangeEvent.NetworkChangeEventType.NET_MOBILE, events.seen.get(1));
    }

    @Test
    public void aSaleStartsByTheServersClock() throws Exception {
        AppRun.backend();
        // The stub server's clock runs two hours (7,200,000 ms) ahead, and the sale starts one
        // hour after local now. It should therefore count as started only by the server's clock:
        // false at first, true after settling.
        ProfileRoutes.clockOffset = 2 * 3600 * 1000L;
        // start_at is in seconds, hence the millisecond clock divided by 1000 before 3600 is
        // added.
        ProductInfoDto product = new Gson().fromJson("{\"start_at\":" + (System.currentTimeMillis() / 1000 + 3600) + "}", ProductInfoDto.class);

        assertFalse(product.isStarted());
        ProfileRun.settleUntil(product::isStarted);
        assertTrue(product.isStarted());
    }

    /** The phone's address book, holding one contact. */
    public static class Contacts extends ProfileRun.QueryOnlyProvider {
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The contacts list query gets one row with id 1. Any other query counts as a phone
            // lookup and gets a number only when the selection is exactly the contact id column
            // "=1".
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                c.addRow(new Object[]{1, "王老师"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            if ((ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=1").equals(selection)) {
                // The number is stored with spaces, and the upload is expected to carry it without
                // them, "13800000009".
                c.addRow(new Object[]{"138 0000 0009"});
            }
            return c;
        }
    }

    @Test
    public void theAddressBookIsUploaded() throws Exception {
        Backend b = AppRun.backend();
        Backend.User u = ProfileRun.login(b, "小明", null);
        // The provider is registered under the contacts authority so the app's contact queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        SameApplication.sameApp.uploadMobileContacts();
        ProfileRun.settleUntil(() -> ProfileRoutes.addressBook(u.id) != null);

        JsonObject contact = ProfileRoutes.addressBook(u.id).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("王老师", contact.get("name").getAsString());
        assertEquals("13800000009", contact.get("number").getAsString());
    }

    @Test
    public void openingTheAppIsCountedOnceTheDeviceIdIsKnown() throws Exception {
        AppRun.backend();
        Robolectric.buildActivity(AboutSameActivity.class).setup();
        AppRun.settle(100);
        assertTrue(ProfileRoutes.events.isEmpty());

        // the hidden page's script: it computes the device id and the page finishes loading
        Field f = SameAnalyticHelper.class.getDeclaredField("webView");
        f.setAccessible(true);
        WebView page = (WebView) f.get(null);
        Object js = shadowOf(page).getJavascriptInterface("_jsInterface");
        Method set = js.getClass().getMethod("setAnalyticDeviceID", String.class);
        set.setAccessible(true);
        // No event is expected until the page reports a device id; the id is set first, and then
        // the page-finished callback is fired on the last loaded URL.
        set.invoke(js, "device-1");
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ProfileRun.settleUntil(() -> !ProfileRoutes.events.isEmpty());

        JsonObject event = ProfileRoutes.events.get(0);
        assertEquals("app", event.get("type").getAsString());
        assertEquals("打开", event.get("name").getAsString());
    }
}
