/*
 * Schedules one-shot and repeating RTC_WAKEUP alarms that broadcast ACTION_SAME_ALARM to
 * AlarmReceiver. The caller's id is used as the PendingIntent request code, so each id names one
 * alarm. Scheduling again with the same id updates that alarm, and cancelAlarm removes it.
 */
package com.nortarix.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nortarix.android.receiver.AlarmReceiver;

import java.util.Calendar;

public class AlarmUtils {
    public static final String ACTION_SAME_ALARM = "com.nortarix.android.ACTION_ALARM";
    public static final String ACTION_RECEIVE_ALARM = "com.nortarix.android.ACTION_RECEIVE_ALARM";

    public static final int ALAMR_DISABLE = 0;
    public static final int ALARM_ENABLE = 1;
    public static int ALARM_NOTIFICATION_ID = -2;
    /**
     * This is 86,400,000 ms, one day, which fits in an int.
     */
    public static final int INTERVAL_DAY = 1 * 24 * 60 * 60 * 1000;	
    public static void setAlarm(Context c, int id, long alarmTime) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(c, AlarmReceiver.class);
        intent.setAction(ACTION_SAME_ALARM);
        // The receiver gets the id back as a string in the "msg" extra.
        intent.putExtra("msg", id + "");
        // Pending intents match on request code, action and component but not on extras.
        // FLAG_UPDATE_CURRENT reuses a matching one and replaces its extras, and set() on it
        // replaces the earlier alarm instead of adding a second.
        PendingIntent pendIntent = PendingIntent.getBroadcast(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarmTime);
        // Fires at alarmTime, in wall-clock ms.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() , pendIntent);
    }

    // alarm time: when to receive first 
    public static void setRepeatAlarm(Context c, int id, long alarmTime, long interval, String channleName, String channel_id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(c, AlarmReceiver.class);
        intent.setAction(ACTION_SAME_ALARM);
        intent.putExtra("channel_id", channel_id);
         intent.putExtra("channel_name", channleName);
         
        PendingIntent pendIntent = PendingIntent.getBroadcast(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarmTime);
        // The first broadcast comes at alarmTime and the next ones every interval ms after it. The
        // channel extras let the receiver choose where to post.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval , pendIntent);
    }

    public static void cancelAlarm(Context c, int id) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(c, AlarmReceiver.class);
        intent.setAction(ACTION_SAME_ALARM);
        // The intent carries no extras, but it still matches the PendingIntent made by either
        // setter for the same id, because extras are not part of the match.
        PendingIntent pendIntent = PendingIntent.getBroadcast(c, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pendIntent);
    }
}
