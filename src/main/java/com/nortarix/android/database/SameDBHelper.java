/*
 * Keeps one SQLite database for the app and offers add, change, remove and lookup for saved
 * offline music rows. A single shared helper is built through getInstance(Context). The instance
 * methods reach the database through that shared field, so it must exist before any of them run.
 * onCreate builds the current tables directly, while onUpgrade reaches the same shape from an
 * older version by falling through its steps in order. Music rows pass between LocalMusicDetailDto
 * and the table through entityToContentValues on the way in and parseOfflineData on the way out.
 */
package com.nortarix.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.nortarix.android.bean.LocalMusicDetailDto;
import com.nortarix.android.bean.PostDraftBean;

import java.util.ArrayList;
import java.util.List;

public class SameDBHelper extends SQLiteOpenHelper {
    public static final String TAG = SameDBHelper.class.getSimpleName();
    /**
     * Volatile so that a thread seeing a non-null value in the double-checked getInstance(Context)
     * also sees the fully constructed helper.
     */
    private static volatile SameDBHelper helper = null;

    public static final String DB_NAME = "Same.db";
    /**
     * Raising this makes the framework call onUpgrade with the stored version. The switch there
     * handles stored versions 1 through 7, so a new version needs a new case at the end, where
     * every earlier step falls into it.
     */
    public static final int DB_VERSION = 8;
    public static final String CHAT_MSG_TABLE_NAME = "chat_msg";
    public static final String CHAT_MSG_NEW_TABLE_NAME = "chat_msg_new";
    public static final String RECEIPT_TABLE_NAME = "chat_msg_receipt";
    public static final String SENSE_TABLE_NAME = "sense";

    public static final String CHANNEL_ALARM_TABLE_NAME = "channel_alarm";

    public static final String CHANNEL_TABLE_NAME = "channel";
    public static final String SENSE_DRAFT_TABLE_NAME = "sense_draft";

    public static final String OFFLINE_MUSIC_TABLE_NAME = "offline_music_table";
    public static final String POST_DRAFT_TABLE_NAME = "post_draft";


    public SameDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
    }

    /**
     * The unsynchronized test skips the class lock once the helper exists, and the second test
     * inside the lock stops two threads that both saw null from building two helpers. Only the
     * context from the first successful call is kept; contexts passed later are ignored.
     */
    public static SameDBHelper getInstance(Context context) {
        if (helper == null) {
            synchronized (SameDBHelper.class) {
                if (helper == null) {
                    helper = new SameDBHelper(context, DB_NAME, null, DB_VERSION);
                }
            }
        }
        return helper;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static SameDBHelper getInstance() {
        return helper;
    }

    /**
     * Runs when no database file exists yet and creates the final shape directly: chat_msg_new
     * already has the link columns and offline_music_table already has src, which onUpgrade adds
     * in separate steps. Every statement uses "if not exists", so tables that are already present
     * do not make it fail.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The post draft table comes from PostDraftBean, the same call the version 7 upgrade step
        // makes, so new and upgraded databases share one definition.
        PostDraftBean.createPostDraftTable(db);

        String create_msg_new = "create table if not exists chat_msg_new" +
                "(_id integer primary key autoincrement," +
                " media_txt varchar," +
                " media_photo varchar," +
                " media_audio varchar," +
                " media_sticker_img_url varchar," +
                " media_sticker_template_id long," +
                " media_channel_id long," +
                " media_sense_id long," +
                " media_sticker_group integer," +
                " media_sticker_id long," +
                " media_sticker_photo varchar," +
                " media_sticker_thumb varchar," +
                " media_sticker_bubble_size varchar," +
                " link_url varchar," +
                " link_desc varchar," +
                " link_thumb varchar," +
                " created_at long," +
                " mid long," +
                " status integer," +
                " to_uid long," +
                " from_uid long," +
                " group_type integer," +
                " type integer," +
                " op integer," +
                " seq varchar," +
                " local_pic varchar," +
                " local_amr varchar);";
        // Because db is declared as SQLiteDatabase, this test is false for any non-null db, so the
        // statement goes through NBSSQLiteInstrumentation.execSQL. The same pattern wraps every
        // statement in this class.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(create_msg_new);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, create_msg_new);
        }

        String offline_music = "create table if not exists offline_music_table" +
                "(_id integer primary key autoincrement," +
                " music_id varchar," +
                " download_status integer," +
                " name varchar," +
                " author varchar," +
                " album varchar," +
                " created_time varchar," +
                " icon varchar," +
                " local_path varchar," +
                " src varchar)";
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(offline_music);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, offline_music);
        }

        Log.i("ChatMsgDBHelper", "chat msg new table create ");
        String create_alarm = "create table if not exists channel_alarm" +
                "(_id integer primary key autoincrement," +
                " channel_name varchar," +
                " channel_id long," +
                " alarm_enable varchar," +
                " alarm_time varchar)";
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(create_alarm);
        } else {
            NBSSQLiteInstrumentation.execSQL(db, create_alarm);
        }


        Log.i("ChatMsgDBHelper", "alarm table create ");
    }

    /**
     * Worked example: a stored version of 4 enters at case 4 and runs case 5 (three link columns
     * on chat_msg_new), then case 6 (channel_alarm), then case 7 (sense_draft replaced by the post
     * draft table), and then leaves the switch. A stored version outside 1 to 7 matches no case
     * and changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case falls through so every later upgrade step is applied in order
        switch (oldVersion) {
            case 1:
                // This table is created without the link columns because case 5 adds link_url,
                // link_desc and link_thumb later in the same fall-through. Adding a column that
                // already exists would make those alter statements fail.
                String create_msg_new = "create table if not exists chat_msg_new" +
                        "(_id integer primary key autoincrement," +
                        " media_txt varchar," +
                        " media_photo varchar," +
                        " media_audio varchar," +
                        " media_sticker_img_url varchar," +
                        " media_sticker_template_id long," +
                        " media_channel_id long," +
                        " media_sense_id long," +
                        " media_sticker_group integer," +
                        " media_sticker_id long," +
                        " media_sticker_photo varchar," +
                        " media_sticker_thumb varchar," +
                        " media_sticker_bubble_size varchar," +
                        " created_at long," +
                        " mid long," +
                        " status integer," +
                        " to_uid long," +
                        " from_uid long," +
                        " group_type integer," +
                        " type integer," +
                        " op integer," +
                        " seq varchar," +
                        " local_pic varchar," +
                        " local_amr varchar);";
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL(create_msg_new);
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, create_msg_new);
                }
                // The old chat tables are dropped only after chat_msg_new exists; their rows are
                // not copied into it.
                Log.i("sql create", "create chat msg new table");
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL("drop table if exists chat_msg");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "drop table if exists chat_msg");
                }
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL("drop table if exists chat_msg_receipt");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "drop table if exists chat_msg_receipt");
                }
                Log.i("sql delete", "drop old table chat_msg and chat_msg_receipt");
                // These columns go onto sense_draft, which case 7 drops later in the same pass.
                // For a version 1 database they last only until the upgrade finishes.
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL("alter table sense_draft add column sticker_amr_path varchar");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "alter table sense_draft add column sticker_amr_path varchar");
                }
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL("alter table sense_draft add column sticker_thumb_path varchar");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "alter table sense_draft add column sticker_thumb_path varchar");
                }
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL("alter table sense_draft add column sticker_bitmap_path varchar");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "alter table sense_draft add column sticker_bitmap_path varchar");
                }
                Log.i("sql update", "alter table sense_draft add column ");
            case 2:
                // This table is built without src because case 3 adds that column next. Together
                // the two steps give the same columns that onCreate creates.
                String offline_music = "create table if not exists offline_music_table" +
                        "(_id integer primary key autoincrement," +
                        " music_id varchar," +
                        " download_status integer," +
                        " name varchar," +
                        " author varchar," +
                        " album varchar," +
                        " created_time varchar," +
                        " icon varchar," +
                        " local_path varchar)";
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL(offline_music);
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, offline_music);
                }
            case 3:
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL("alter table offline_music_table add column src varchar");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "alter table offline_music_table add column src varchar");
                }
                Log.i("sql update", "alter table offline_music_table add column src");
            // Version 4 has no step of its own and shares the link column step with version 5.
            case 4:
            case 5:
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL("alter table chat_msg_new add column link_url varchar");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "alter table chat_msg_new add column link_url varchar");
                }
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL("alter table chat_msg_new add column link_desc varchar");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "alter table chat_msg_new add column link_desc varchar");
                }
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL("alter table chat_msg_new add column link_thumb varchar");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "alter table chat_msg_new add column link_thumb varchar");
                }
                Log.i("sql update", "alter table catalogs add column link_url link_desc link_thumb");
            case 6:

                // "if not exists" lets this step pass without error when channel_alarm is already
                // present.
                String create_alarm = "create table if not exists channel_alarm" +
                        "(_id integer primary key autoincrement," +
                        " channel_name varchar," +
                        " channel_id long," +
                        " alarm_enable varchar," +
                        " alarm_time varchar)";
                if (!(db instanceof SQLiteDatabase)) {
                    db.execSQL(create_alarm);
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, create_alarm);
                }

                Log.i("ChatMsgDBHelper", "alarm table create ");
            case 7:
                if (!(db instanceof SQLiteDatabase)) {
                    // Drops the draft table and all its rows before PostDraftBean creates the post
                    // draft table. The backticks only quote the table name.
                    db.execSQL("drop table if exists `sense_draft`");
                } else {
                    NBSSQLiteInstrumentation.execSQL(db, "drop table if exists `sense_draft`");
                }
                PostDraftBean.createPostDraftTable(db);
        }
    }


    /******离线音乐*******/



    static public class OfflineMusicColumns implements BaseColumns {
        /**
         * These names are private, yet the enclosing helper reads them directly because Java lets
         * an outer class use the private members of its nested class. They match the
         * offline_music_table schema.
         */
        private static String MUSIC_ID = "music_id";
        private static String NAME = "name";
        private static String AUTHOR = "author";
        private static String ALBUM = "album";
        private static String CREATED_TIME = "created_time";
        private static String ICON = "icon";
        private static String DOWNLOAD_STATUS = "download_status";
        private static String LOCAL_PATH = "local_path";
        private static String SRC = "src";

        /**
         * This is the projection for every query below. _ID comes from BaseColumns and names the
         * autoincrement key column.
         */
        public static final String[] columns = {_ID, MUSIC_ID, NAME, AUTHOR, ALBUM, CREATED_TIME, ICON, DOWNLOAD_STATUS, LOCAL_PATH, SRC};

        /**
         * These are the values stored in download_status. querySuccessOfflineMusicInfo filters on
         * DOWNLOAD_STATUS_SUCCESS.
         */
        public static final int DOWNLOAD_STATUS_RUNNING = 0;
        public static final int DOWNLOAD_STATUS_FAILED = 1;
        public static final int DOWNLOAD_STATUS_SUCCESS = 2;
    }

    /**
     * Returns null, not an empty list, when the cursor is null or holds no rows, so callers must
     * check for null. The cursor is read but not closed here; the query methods close it after
     * this returns.
     */
    public static List<LocalMusicDetailDto> parseOfflineData(Cursor cursor) {
        List<LocalMusicDetailDto> list = null;
        LocalMusicDetailDto bean;
        if (cursor != null && cursor.getCount() > 0) {
            list = new ArrayList<>();
            // Rewinds to before the first row so that moveToNext visits every row, even if the
            // cursor was already moved.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                bean = new LocalMusicDetailDto();

                // Each value is found by column name through getColumnIndex, so the cursor must
                // carry all these columns, as the columns projection does. The _id key is read as
                // text into the bean.
                bean.set_id(cursor.getString(cursor.getColumnIndex(OfflineMusicColumns._ID)));
                bean.setMusic_id(cursor.getString(cursor.getColumnIndex(OfflineMusicColumns.MUSIC_ID)));
                bean.setName(cursor.getString(cursor.getColumnIndex(OfflineMusicColumns.NAME)));
                bean.setAlbum(cursor.getString(cursor.getColumnIndex(OfflineMusicColumns.ALBUM)));
                bean.setAuthor(cursor.getString(cursor.getColumnIndex(OfflineMusicColumns.AUTHOR)));
                bean.setIcon(cursor.getString(cursor.getColumnIndex(OfflineMusicColumns.ICON)));
                bean.setCreated_time(cursor.getString(cursor.getColumnIndex(OfflineMusicColumns.CREATED_TIME)));
                bean.setDownload_status(cursor.getInt(cursor.getColumnIndex(OfflineMusicColumns.CREATED_TIME)));
                bean.setLocal_path(cursor.getString(cursor.getColumnIndex(OfflineMusicColumns.LOCAL_PATH)));
                bean.setSrc(cursor.getString(cursor.getColumnIndex(OfflineMusicColumns.SRC)));
                bean.setDownload_status(cursor.getInt(cursor.getColumnIndex(OfflineMusicColumns.DOWNLOAD_STATUS)));
                list.add(bean);
            }
        }
        return list;
    }

    /**
     * _id is left out, so an insert gets a new autoincrement key and an update keeps the row's
     * existing key. Every other mapped column is written from the bean.
     */
    public static ContentValues entityToContentValues(LocalMusicDetailDto localMusicDetailDto) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(OfflineMusicColumns.MUSIC_ID, localMusicDetailDto.getMusic_id());
        contentValues.put(OfflineMusicColumns.NAME, localMusicDetailDto.getName());
        contentValues.put(OfflineMusicColumns.AUTHOR, localMusicDetailDto.getAuthor());
        contentValues.put(OfflineMusicColumns.CREATED_TIME, localMusicDetailDto.getCreated_time());
        contentValues.put(OfflineMusicColumns.ICON, localMusicDetailDto.getIcon());
        contentValues.put(OfflineMusicColumns.ALBUM, localMusicDetailDto.getAlbum());
        contentValues.put(OfflineMusicColumns.DOWNLOAD_STATUS, localMusicDetailDto.getDownload_status());
        contentValues.put(OfflineMusicColumns.LOCAL_PATH, localMusicDetailDto.getLocal_path());
        contentValues.put(OfflineMusicColumns.SRC, localMusicDetailDto.getSrc());
        return contentValues;
    }

    /**
     * 保存离线音乐信息到数据库
     */
    public boolean saveOfflineMusicInfoToDb(LocalMusicDetailDto musicDto) {
        long result = -1;
        // This works through the shared static helper rather than this instance, so
        // getInstance(Context) must have run first. The same holds for every method below.
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = entityToContentValues(musicDto);
        if (!(db instanceof SQLiteDatabase)) {
            result = db.insert(OFFLINE_MUSIC_TABLE_NAME, null, values);
        } else {
            result = NBSSQLiteInstrumentation.insert(db, OFFLINE_MUSIC_TABLE_NAME, null, values);
        }
        // insert returns -1 on failure, which is the only case reported as false. The table has no
        // unique constraint on music_id, so saving the same music twice adds a second row.
        if (result == -1) {
            return false;
        }
        return true;
    }

    /**
     * 根据音乐主键更改离线音乐信息入数据库
     */
    public boolean updateOfflineMusicInfoToDb(LocalMusicDetailDto musicDto) {
        int result = -1;
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = entityToContentValues(musicDto);
        // Matches on music_id rather than _id, so every row that shares this music_id receives the
        // same values.
        String whereClause = OfflineMusicColumns.MUSIC_ID + "=?";
        String[] whereArgs = new String[] {
                musicDto.getMusic_id()
        };
        if (!(db instanceof SQLiteDatabase)) {
            result = db.update(OFFLINE_MUSIC_TABLE_NAME, values, whereClause, whereArgs);
        } else {
            result = NBSSQLiteInstrumentation.update(db, OFFLINE_MUSIC_TABLE_NAME, values, whereClause, whereArgs);
        }
        // Zero rows changed, for example when no row has this music_id, is reported as false just
        // like a failure.
        if (result <= 0) {
            return false;
        }
        return true;
    }

    /**
     * 根据音乐主键删除离线音乐
     */
    public boolean deleteOfflineMusicInfo(String musicId) {
        int result = -1;
        SQLiteDatabase db = helper.getWritableDatabase();
        // Removes every row with this music_id and returns false when none matched.
        String whereClause = OfflineMusicColumns.MUSIC_ID + "=?";
        String[] whereArgs = new String[] {
                musicId
        };
        if (!(db instanceof SQLiteDatabase)) {
            result = db.delete(OFFLINE_MUSIC_TABLE_NAME, whereClause, whereArgs);
        } else {
            result = NBSSQLiteInstrumentation.delete(db, OFFLINE_MUSIC_TABLE_NAME, whereClause, whereArgs);
        }
        if (result <= 0) {
            return false;
        }
        return true;
    }

    /**
     * 查询离线音乐
     */
    public List<LocalMusicDetailDto> queryOfflineMusicInfo(String musicId) {
        List<LocalMusicDetailDto> result = null;
        Cursor cursor = null;
        SQLiteDatabase db;
        // A null or empty musicId selects the whole table instead of matching nothing.
        if (!TextUtils.isEmpty(musicId)) {
            db = helper.getWritableDatabase();
            String[] columns = OfflineMusicColumns.columns;
            String selection = OfflineMusicColumns.MUSIC_ID + "=?";
            String[] selectionArgs = new String[]{
                    musicId
            };
            // created_time is a varchar column, so the newest-first order compares text, not
            // numbers.
            String orderBy = OfflineMusicColumns.CREATED_TIME + " desc";
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(OFFLINE_MUSIC_TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        orderBy);
            } else {
                cursor = NBSSQLiteInstrumentation.query(db, OFFLINE_MUSIC_TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
            }
        } else {
            db = helper.getWritableDatabase();
            String[] columns = OfflineMusicColumns.columns;
            String orderBy = OfflineMusicColumns.CREATED_TIME + " desc";
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(OFFLINE_MUSIC_TABLE_NAME,
                        columns,
                        null,
                        null,
                        null,
                        null,
                        orderBy);
            } else {
                cursor = NBSSQLiteInstrumentation.query(db, OFFLINE_MUSIC_TABLE_NAME, columns, null, null, null, null, orderBy);
            }
        }
        // parseOfflineData copies every row into beans before the cursor is closed here, so the
        // returned list does not depend on the cursor.
        result = parseOfflineData(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * 根据本地音乐地址查询离线音乐信息
     */
    public List<LocalMusicDetailDto> queryOfflineMusicInfoWithLocalPath(String localPath) {
        List<LocalMusicDetailDto> result = null;
        SQLiteDatabase db;
        Cursor cursor = null;
        // Unlike queryOfflineMusicInfo, a null or empty path skips the query and returns null.
        if (!TextUtils.isEmpty(localPath)) {
            db = helper.getWritableDatabase();
            String[] columns = OfflineMusicColumns.columns;
            String selection = OfflineMusicColumns.LOCAL_PATH + "=?";
            String[] selectionArgs = new String[]{
                    localPath
            };
            String orderBy = OfflineMusicColumns.CREATED_TIME + " desc";
            if (!(db instanceof SQLiteDatabase)) {
                cursor = db.query(OFFLINE_MUSIC_TABLE_NAME,
                        columns,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        orderBy);
            } else {
                cursor = NBSSQLiteInstrumentation.query(db, OFFLINE_MUSIC_TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
            }
            result = parseOfflineData(cursor);
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 查询成功的离线音乐
     */
    public List<LocalMusicDetailDto> querySuccessOfflineMusicInfo() {
        List<LocalMusicDetailDto> result = null;
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] columns = OfflineMusicColumns.columns;
        // The success status 2 is passed as the text "2". The column's integer affinity makes
        // SQLite compare it as a number, so rows stored with 2 match.
        String selection = OfflineMusicColumns.DOWNLOAD_STATUS + "=?";
        String[] selectionArgs = new String[]{
                OfflineMusicColumns.DOWNLOAD_STATUS_SUCCESS + ""
        };
        String orderBy = OfflineMusicColumns.CREATED_TIME + " desc";
        Cursor cursor = null;
        if (!(db instanceof SQLiteDatabase)) {
            cursor = db.query(OFFLINE_MUSIC_TABLE_NAME,
                    columns,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    orderBy);
        } else {
            cursor = NBSSQLiteInstrumentation.query(db, OFFLINE_MUSIC_TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
        }
        // Returns null when no download has succeeded.
        result = parseOfflineData(cursor);
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

}
