/*
 * Keeps the current user's liked items in the my_music table, one row per item keyed by user id,
 * song id and sound id. Likes are added one at a time or as a batch of server favourites inside a
 * single transaction. They are removed by item, by row or by list, and read back as one row, song
 * lists, sound lists or counts. Every query is scoped to LocalUserInfoUtils.getUserID() at call
 * time, so results follow whichever user is current. addLike checks isLiked first, so this code
 * does not insert the same user, song and sound triple twice.
 */
package com.nortarix.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.bean.UserSongsDto;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The row key column is named _id, which leaves the column named id free to hold the server's id
 * for the like.
 */
@Table(id = "_id", name = "my_music")
public class MyMusic extends Common implements Serializable
{
    private static final String TAG = "MyMusic";

    private static final String TABLE = "my_music";
    private static final String WHERE_SERVER_ID_SAME = "user_id=? AND id=?";
    private static final String WHERE_USER_SAME = "user_id=?";
    /**
     * The placeholders take the user id, song id and sound id, in that order.
     */
    private static final String WHERE_ID_SAME_AND =  "user_id=? AND song_id=? AND sound_id=?";

    private static final String COLUMN_SERVER_ID = "id";
    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_CREATE_TIME = "create_time";
    private static final String COLUMN_SONG_ID = "song_id";
    private static final String COLUMN_SENSE_ID = "sense_id";
    private static final String COLUMN_SOUND_ID = "sound_id";
    private static final String COLUMN_DATA = "data";

    /**
     * Server-side id of the like, as passed to addLike; it is separate from the local _id row key.
     */
    @Column(name = COLUMN_SERVER_ID)
    public long serverSongId;
    
    @Column(name = COLUMN_USER_ID)
    private long userID;

    @Column(name = COLUMN_CREATE_TIME)
    public long create_time;

    @Column(name = COLUMN_SONG_ID)
    public long songId;

    @Column(name = COLUMN_SENSE_ID)
    public long senseId;

    /**
     * Defaults to 0; the sound queries below select only rows where sound_id>0.
     */
    @Column(name = COLUMN_SOUND_ID)
    public long soundId = 0;

    /**
     * The whole item is kept with the row; disLike(MyMusic) needs it to be non-null to find what
     * to delete.
     */
    @Column(name = COLUMN_DATA)
    public PlayItemBean data;

    /**
     * True only when a row exists for the current user with the item's id as song_id and its
     * soundId; a null item gives false without a query.
     */
    public static boolean isLiked(PlayItemBean itemBean)
    {
        boolean ret = false;
        if (itemBean != null)
        {
            MyMusic md = get(itemBean.id, itemBean.soundId);
            if (md != null)
            {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns true only when a row was inserted. A null item or an item that is already liked
     * gives false and writes nothing.
     */
    public static boolean addLike(long serverId, PlayItemBean itemBean, long createTime)
    {
        boolean ret = false;
        if (itemBean != null)
        {
            if (!isLiked(itemBean))
            {
                MyMusic e = new MyMusic();
                e.serverSongId = serverId;
                e.userID = LocalUserInfoUtils.getUserID();
                e.songId = itemBean.id;
                // An item with a positive id is stored with senseId 0. Only when id <= 0 is its
                // senseId kept: id 42 gives senseId 0, while id 0 with senseId 7 gives senseId 7.
                if (e.songId > 0)
                {
                    e.senseId = 0;
                }
                else
                {
                    e.senseId = itemBean.senseId;
                }
                e.soundId = itemBean.soundId;
                e.data = itemBean;
                e.create_time = createTime;
                e.save();

                ret = true;
            }
            else
            {
                LogUtils.d(TAG, "has like " + serverId + ", item = " + itemBean);
            }
        }
        LogUtils.d(TAG, "add like " + itemBean + " = " + ret);
        return ret;
    }

    /**
     * Null or empty input does nothing. Each favourite goes through addLike, so entries already
     * liked are skipped rather than duplicated.
     */
    public static void addLikes(List<UserSongsDto.FavDto> results)
    {
        if (results != null && results.size() > 0)
        {
            try
            {
                ActiveAndroid.beginTransaction();
                for (UserSongsDto.FavDto dto: results)
                {
                    addLike(dto.id, PlayItemBean.playitemWithSongDTO(dto), dto.created_at);
                }
                ActiveAndroid.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                return;
            }
            finally
            {
                // The transaction is ended in finally on every path. If setTransactionSuccessful
                // was not reached, the inserts made in the loop are rolled back instead of
                // committed.
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Returns true only when at least one item was given and every item reported success. For
     * example, three rows that all have data give count 3 and true; if one row has null data,
     * count is 2 and the result is false.
     */
    public static boolean disLike(ArrayList<MyMusic> items)
    {
        boolean ret = false;
        int count = 0;
        if (items != null && items.size() > 0)
        {
            ActiveAndroid.beginTransaction();
            for (MyMusic item : items)
            {
                ret = disLike(item);
                if (ret)
                {
                    count++ ;
                }
            }
            ActiveAndroid.setTransactionSuccessful();
            ActiveAndroid.endTransaction();
        }
        LogUtils.d(TAG, "disLike " + (items == null ? 0: items.size()) + " = " + count);
        ret = (count > 0 && count == items.size());
        return ret;
    }

    /**
     * Deletes by the stored item; a null row or a row with null data returns false without
     * touching the database.
     */
    public static boolean disLike(MyMusic music)
    {
        boolean ret = false;
        if (music != null && music.data != null)
        {
            ret = disLike(music.data);
        }

        return ret;
    }

    /**
     * Deletes every row matching the current user, the item's id as song_id and its soundId. It
     * reports true for any non-null item, even when no row matched.
     */
    public static boolean disLike(PlayItemBean itemBean)
    {
        boolean ret = false;
        if (itemBean != null)
        {
            List<MyMusic> myMusic = new Delete().from(MyMusic.class).where(WHERE_ID_SAME_AND, LocalUserInfoUtils.getUserID(), itemBean.id, itemBean.soundId).execute();
            ret = true;

            LogUtils.d(TAG, "disLike " + myMusic + " = " + ret);
        }
        return ret;
    }

    public static MyMusic get(long songId, long soundId)
    {

        // The item's id is matched against song_id, and soundId is matched as well, so a song like
        // and a sound like with the same id stay distinct.
        From from = new Select().from(MyMusic.class).where(WHERE_ID_SAME_AND, LocalUserInfoUtils.getUserID(), songId, soundId);

        // executeSingle yields one matching row or null when there is none.
        return (MyMusic) from.executeSingle();
    }

    public static List<MyMusic> getMyLikeMusic()
    {
        // Song likes are the rows with a positive song_id.
        List<MyMusic> ret = new Select().from(MyMusic.class).where(WHERE_USER_SAME + " AND song_id>0", LocalUserInfoUtils.getUserID()).execute();
        LogUtils.d(TAG, "getMyLikeMusic = " + ret);
        return ret;
    }

    public static List<MyMusic> getMyLikeSound()
    {
        // Sound likes are the rows with a positive sound_id.
        List<MyMusic> ret = new Select().from(MyMusic.class).where(WHERE_USER_SAME + " AND sound_id>0", LocalUserInfoUtils.getUserID()).execute();
        LogUtils.d(TAG, "getMyLikeSound = " + ret);
        return ret;
    }

    /**
     * Counts the current user's rows with a positive sound_id through raw SQL; it returns 0 when
     * the cursor is null or empty.
     */
    public static int getLikeAudioCount()
    {
        String sql = "SELECT COUNT(*) as count FROM " + TABLE + " where " + WHERE_USER_SAME + " and sound_id>0";
        SQLiteDatabase database = ActiveAndroid.getDatabase();
        String[] selectionArgs = new String[]
        { "" + LocalUserInfoUtils.getUserID() };

        // When the database is a SQLiteDatabase the query runs through the instrumentation
        // wrapper; otherwise it calls rawQuery directly.
        Cursor cursor = database instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery(database, sql, selectionArgs) : database.rawQuery(sql, selectionArgs);

        int count = 0;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        LogUtils.d(TAG, "getLikeMediaCount = " + count);
        return count;
    }

    /**
     * Same counting path as getLikeAudioCount but with no sound_id filter, so song and sound likes
     * are counted together.
     */
    public static int getLikeMediaCount()
    {
        int count = 0;

        String sql = "SELECT COUNT(*) as count FROM " + TABLE + " where " + WHERE_USER_SAME;
        SQLiteDatabase database = ActiveAndroid.getDatabase();
        String[] selectionArgs = new String[]
        { "" + LocalUserInfoUtils.getUserID() };

        Cursor cursor = database instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery(database, sql, selectionArgs) : database.rawQuery(sql, selectionArgs);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        LogUtils.d(TAG, "getLikeMediaCount = " + count);

        return count;
    }
}
