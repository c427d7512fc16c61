/*
 * Data access for the channel_alarm table, reaching the database through the SameDBHelper
 * singleton and routing queries, inserts and updates through NBSSQLiteInstrumentation. Every
 * public method first assigns a fresh readable or writable database to the shared db field, so no
 * call depends on an earlier one having opened it. getARecord turns each cursor row into a
 * ChannelAlarmDto for the read methods. insertOrUpdateAlarm combines getByChannelId with either
 * the public addARecord or updateAlarmInfo, so it keeps channel_id effectively unique when all
 * writes go through it.
 */
package com.nortarix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.nortarix.android.bean.ChannelAlarmDto;

import java.util.ArrayList;
import java.util.List;

public class ChannelAlarmDAO {

    private SameDBHelper dbHelper;

    private SQLiteDatabase db;

    public ChannelAlarmDAO(Context context) {
        dbHelper = SameDBHelper.getInstance(context);
    }

    /**
     * Looks columns up by name, so getColumnIndexOrThrow throws IllegalArgumentException if the
     * query result lacks any of the five columns.
     */
    private ChannelAlarmDto getARecord(Cursor cursor) {
        Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        Long channel_id = cursor.getLong(cursor.getColumnIndexOrThrow("channel_id"));
        String channel_name = cursor.getString(cursor.getColumnIndexOrThrow("channel_name"));
        String alarm_enable = cursor.getString(cursor.getColumnIndexOrThrow("alarm_enable"));
        String alarm_time = cursor.getString(cursor.getColumnIndexOrThrow("alarm_time"));
        ChannelAlarmDto channelAlarmDto = new ChannelAlarmDto();
        channelAlarmDto.setId(id);
        channelAlarmDto.setChannelId(channel_id);
        channelAlarmDto.setChannelName(channel_name);
        channelAlarmDto.setAlarmEnable(alarm_enable);
        channelAlarmDto.setAlarmTime(alarm_time);
        return channelAlarmDto;
    }

    public List<ChannelAlarmDto> getAllRecordList() {
        List<ChannelAlarmDto> list = new ArrayList<ChannelAlarmDto>();
        Cursor cursor = null;
        db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        try {
            // The read runs inside a transaction that is marked successful before the rows are
            // iterated; an empty table yields an empty list, never null.
            cursor = NBSSQLiteInstrumentation.rawQuery(db, "select * from channel_alarm", null);
            db.setTransactionSuccessful();
            while (cursor.moveToNext()) {
                ChannelAlarmDto entity = getARecord(cursor);
                list.add(entity);
            }
        } finally {
            // Ending the transaction and closing the cursor in finally releases both even if
            // getARecord throws.
            db.endTransaction();
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    public void insertRecordList(List<ChannelAlarmDto> entityList) {
        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        // A null or empty list still begins and commits an empty transaction.
        if (entityList != null && entityList.size() > 0) {
            for (ChannelAlarmDto entity : entityList) {
                // Passes the transaction's database so every row is inserted within the one
                // transaction.
                addARecord(db, entity);
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();

    }

    public void deleteByChannelId(String channelId) {
        db = dbHelper.getWritableDatabase();
        db.execSQL("delete from channel_alarm where channel_id = ?",
                new Object[]{String.valueOf(channelId)});
    }

    /**
     * Batch variant that writes to the given database instead of the field, so insertRecordList
     * can keep its rows in one transaction; the _id column is not put and is left to the table.
     */
    private void addARecord(SQLiteDatabase db, ChannelAlarmDto entity) {
        ContentValues values = new ContentValues();
        Long channelId = entity.getChannelId();
        String channelName = entity.getChannelName();
        String alarmEnable = entity.getAlarmEnable();
        String alarmTime = entity.getAlarmTime();
        values.put("channel_id", channelId);
        values.put("channel_name", channelName);
        values.put("alarm_enable", alarmEnable);
        values.put("alarm_time", alarmTime);
        NBSSQLiteInstrumentation.insert(db, "channel_alarm", null, values);
    }

    public Long addARecord(ChannelAlarmDto entity) {
        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        Long channelId = entity.getChannelId();
        String channelName = entity.getChannelName();
        String alarmEnable = entity.getAlarmEnable();
        String alarmTime = entity.getAlarmTime();
        values.put("channel_id", channelId);
        values.put("channel_name", channelName);
        values.put("alarm_enable", alarmEnable);
        values.put("alarm_time", alarmTime);
        // Returns whatever row id the instrumented insert reports.
        return NBSSQLiteInstrumentation.insert(db, "channel_alarm", null, values);
    }

    public void updateAlarmInfo(ChannelAlarmDto channelAlarm) {
        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only alarm_enable and alarm_time change; channel_name and _id keep their stored values.
        values.put("alarm_enable", channelAlarm.getAlarmEnable());
        values.put("alarm_time", channelAlarm.getAlarmTime());
        NBSSQLiteInstrumentation.update(db, "channel_alarm", values,
                "channel_id=?", new String[]{channelAlarm.getChannelId() + ""});
    }

    public Long insertOrUpdateAlarm(ChannelAlarmDto channelAlarm) {
        // Example: for channel 7 with no stored row, addARecord inserts it and its new row id is
        // returned; if a row exists, its alarm fields are overwritten and its existing _id is
        // returned.
        ChannelAlarmDto channelAlarmDb = getByChannelId(channelAlarm.getChannelId() + "");
        Long sid;
        if (channelAlarmDb == null) {
            sid = addARecord(channelAlarm);
        } else {
            updateAlarmInfo(channelAlarm);
            sid = channelAlarmDb.getId();
        }
        return sid;
    }

    public ChannelAlarmDto getByChannelId(String channelId) {
        List<ChannelAlarmDto> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = NBSSQLiteInstrumentation.rawQuery(db,
                    "select * from channel_alarm where channel_id = ?",
                    new String[]{String.valueOf(channelId)});
            // All matching rows are read, but only the first is returned, so duplicates for one
            // channel are ignored.
            while (cursor.moveToNext()) {
                ChannelAlarmDto entity = getARecord(cursor);
                list.add(entity);
            }
            if (list.size() <= 0) {
                return null;
            }
            return list.get(0);
        } catch (Exception e) {
            // Any failure is printed and the method falls through to return null, the same result
            // as no match.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public void deleteAllRecordings() {
        db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        String sql = "delete from channel_alarm";
        // Removes every row of the table inside its own transaction.
        NBSSQLiteInstrumentation.execSQL(db, sql);
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.i("CatalogsDAO", "clear channel alarm records----------------");
    }

}
