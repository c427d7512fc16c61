/*
 * Tests the check-in side of card channels against a seeded backend. The first test toggles the
 * reminder on ChannelStateActivity: it must subscribe first, then save the picked time and enabled
 * flag in the backend, schedule a daily alarm, and broadcast ACTION_RECEIVE_ALARM for the channel
 * when that alarm fires. The second punches a number into a configured channel; the send goes
 * through SendDraftService, which ChannelRun.runStartedServices creates. Afterwards the punch
 * label turns full and the history shows the value. The third delivers an alarm broadcast to
 * AlarmReceiver and follows the morning alarm and music screens, then finds the check-in's day in
 * the morning history.
 */
package com.nortarix.android.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.google.gson.JsonObject;
import com.nortarix.android.activity.ChannelCardHistoryActivity;
import com.nortarix.android.activity.ChannelInfoActivity;
import com.nortarix.android.activity.ChannelStateActivity;
import com.nortarix.android.activity.MorningCardAlarmActivity;
import com.nortarix.android.activity.MorningCardHistoryActivity;
import com.nortarix.android.activity.MorningCardPlayMusicActivity;
import com.nortarix.android.receiver.AlarmReceiver;

import stubs.Backend;
import stubs.ChannelRoutes;

/** Card channels: the daily check-in reminder, punching, the morning card. */
@RunWith(RobolectricTestRunner.class)
public class PunchAlarmTest {

    @Test
    public void reminderNeedsASubscriptionIsSetAndRingsForTheChannel() throws Exception {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("主人", "+86-13700000001", null, "x");
        Backend.User me = b.addUser("早起的人", "+86-13700000002", null, "x");
        long id = ChannelRoutes.addChannel(owner, "早起打卡", 7, "").get("id").getAsLong();

        ChannelRun.login(me);
        Activity info = Robolectric.buildActivity(ChannelStateActivity.class, new Intent()
                .putExtra("channel_id", String.valueOf(id)).putExtra("channel_name", "早起打卡")).setup().get();
        // The alarm row becomes visible only after the channel data arrives, so clicks before that
        // would hit a hidden view.
        ChannelRun.until(() -> info.findViewById(R.id.channel_alarm_tab_rl).getVisibility() == View.VISIBLE);
        info.findViewById(R.id.channel_alarm_cb).performClick();
        // 没订阅时先问要不要订阅
        ChannelRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), info.getString(R.string.tv_book_channel_ok));
        TextView book = (TextView) info.findViewById(R.id.book_channel_tv);
        ChannelRun.until(() -> info.getString(R.string.btn_un_book_channel).equals(book.getText().toString()));
        // The reminder tap led to a real subscription, as seen in both the button label and the
        // backend.
        assertTrue(ChannelRoutes.isBooked(me.id, id));

        // Now subscribed, the same checkbox tap turns the reminder on directly, and the time row
        // opens the picker dialog.
        info.findViewById(R.id.channel_alarm_cb).performClick();
        info.findViewById(R.id.channel_alamr_time_ll).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = (TimePicker) picker.findViewById(R.id.time_picker);
        time.setCurrentHour(7);
        // Hour 7 and minute 30 are saved as "07:30:00" in the user's channel config, as asserted
        // below.
        time.setCurrentMinute(30);
        picker.findViewById(R.id.ok_tv).performClick();
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm is registered only after the OK tap's work runs, hence the poll on the shadow
        // AlarmManager.
        ChannelRun.until(() -> shadowOf(am).peekNextScheduledAlarm() != null);
        assertEquals("07:30:00", ChannelRoutes.userConfig(me.id, id).get("window").getAsString());
        assertEquals("1", ChannelRoutes.userConfig(me.id, id).get("alarm_enable").getAsString());

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // INTERVAL_DAY is 86,400,000 ms, so the reminder repeats once every day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Firing the alarm's PendingIntent and idling the main looper delivers it the way the
        // system would at the set time.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // 到点后交给前台页面的提醒（Abstract.mReceiver：响铃、"去频道"）；Robolectric 给动态注册的
        // receiver 的是 ContextImpl 而不是注册它的 Activity，所以这里只看提醒发到了哪个频道
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast is taken because it is the one sent in answer to the alarm.
        Intent ring = sent.get(sent.size() - 1);
        assertEquals("com.nortarix.android.ACTION_RECEIVE_ALARM", ring.getAction());
        assertEquals(id, ring.getLongExtra("channel_id", 0));
        assertEquals("早起打卡", ring.getStringExtra("channel_name"));
    }

    @Test
    public void numberPunchIsSentOnceADayAndShowsInTheHistory() throws Exception {
        Backend b = AppRun.backend();
        Backend.User owner = b.addUser("教练", "+86-13700000003", null, "x");
        Backend.User me = b.addUser("跑者", "+86-13700000004", null, "x");
        JsonObject run = ChannelRoutes.addChannel(owner, "跑步打卡", 7, "");
        JsonObject config = run.getAsJsonObject("config");
        config.addProperty("mode", 1);
        config.addProperty("unit", "公里");
        config.addProperty("emoji", ":runner:,:walking:");
        // A window spanning the whole day lets the punch succeed whatever the clock reads during
        // the test.
        config.addProperty("window", "00:00:00-23:59:59");
        // With one punch allowed, the single punch below is what turns the label to tv_punch_full.
        config.addProperty("limit_times", 1);
        long id = run.get("id").getAsLong();

        ChannelRun.login(me);
        Activity channel = Robolectric.buildActivity(ChannelInfoActivity.class,
                new Intent().putExtra("channel_id", id)).setup().get();
        ChannelRun.until(() -> channel.findViewById(R.id.punch_btn) != null);
        channel.findViewById(R.id.punch_btn).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.input_et)).setText("5.2");
        input.findViewById(R.id.btn_send).performClick();
        // The send goes through SendDraftService. The test does not run that service by itself, so
        // without this call the punch would never reach the backend.
        ChannelRun.runStartedServices();
        TextView punch = (TextView) channel.findViewById(R.id.punch_tv);
        ChannelRun.until(() -> channel.getString(R.string.tv_punch_full).equals(punch.getText().toString()));
        // The typed "5.2" reaches the backend as value1 of the first punch's content.
        assertEquals("5.2", ChannelRoutes.punches(me.id, id).get(0).getAsJsonObject("content").get("value1").getAsString());
        assertEquals(channel.getString(R.string.tv_punch_full), punch.getText().toString());

        channel.getWindow().getDecorView().findViewById(R.id.morning_card_iv).performClick();
        Activity history = ChannelRun.nextActivity();
        assertEquals(ChannelCardHistoryActivity.class, history.getClass());
        // Matches inside the joined text, so "5.2" is found even when the history shows it inside
        // a longer string.
        ChannelRun.until(() -> AppRun.texts(history.getWindow().getDecorView()).toString().contains("5.2"));
        List<String> texts = AppRun.texts(history.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.toString().contains("5.2"));
    }

    @Test
    public void morningAlarmChecksInGivesTheDaysSongAndKeepsItInTheHistory() throws Exception {
        Backend b = AppRun.backend();
        Backend.User editor = b.addUser("小编", "+86-13700000005", null, "x");
        Backend.User me = b.addUser("早起鸟", "+86-13700000006", null, "x");
        // The fixed id 1702 lets the alarm broadcast below name the channel as the String "1702",
        // the form AlarmReceiver gets from the alarm.
        ChannelRoutes.addChannel(1702, editor, "早安打卡", 7, "").getAsJsonObject("config").addProperty("mode", 0);
        // The song and cover URLs point into the backend's files route, so the music screen loads
        // them from the same backend.
        ChannelRoutes.addMorningSong("晨光", "小鸟乐队", b.url() + "/files/song", b.url() + "/files/cover", "早安，新的一天");

        ChannelRun.login(me);
        // 早安频道的提醒到点，和 AlarmManager 发出的一样
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), AlarmReceiver.class)
                .setAction("com.nortarix.android.ACTION_ALARM").putExtra("channel_id", "1702").putExtra("channel_name", "早安打卡"));
        // AlarmReceiver answers the broadcast by starting the morning alarm screen, which is
        // awaited here.
        Activity alarm = ChannelRun.nextActivity();
        assertEquals(MorningCardAlarmActivity.class, alarm.getClass());
        alarm.findViewById(R.id.checkin_btn).performClick();

        Activity card = ChannelRun.nextActivity();
        assertEquals(MorningCardPlayMusicActivity.class, card.getClass());
        assertTrue(AppRun.texts(card.getWindow().getDecorView()).contains("晨光"));
        // Checking in on the alarm screen records exactly one punch for this user and channel.
        assertEquals(1, ChannelRoutes.punches(me.id, 1702).size());

        long at = ChannelRoutes.punches(me.id, 1702).get(0).get("created_at").getAsLong();
        // created_at is in seconds, so it is multiplied by 1000 for Date, then formatted in the
        // default time zone as the history's day label.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(at * 1000));
        Activity history = Robolectric.buildActivity(MorningCardHistoryActivity.class).setup().get();
        assertTrue("the check-in's song is listed by its day", ChannelRun.untilShown(history.getWindow().getDecorView(), day).contains(day));
    }
}
