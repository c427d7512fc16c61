/*
 * Tracks the current user's offline downloads in my_offline_music, each row tying an item to its
 * source URL, local file path and download status. A new task starts as waiting. addNewTask
 * inserts it, or, if a row with the same ids already exists, rewrites only that row's status.
 * Status 1 marks a finished download: the downloaded list and the URL-to-path map read only those
 * rows, and the downloading list reads the rest. Every insert, status update and delete is
 * followed by MyMediaUtils.invalidCacheOfflineMap().
 */
package com.nortarix.android.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;
import com.nortarix.android.bean.PlayItemBean;
import com.nortarix.android.service.music.MyMediaUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

@Table(name = "my_offline_music")
public class OfflineMusic extends Common implements Serializable
{
    private static final String TAG = "OfflineMusic";

    private static final String TABLE = "my_offline_music";
    private static final String WHERE_USER_SAME = "user_id=?";

    private static final String COLUMN_USER_ID = "user_id";
    private static final String COLUMN_SOURCE_URL = "source_url";
    /** "本地存储路径" */
    private static final String COLUMN_LOCAL_PATH = "local_path";
	private static final String COLUMN_DATA = "data";
	private static final String COLUMN_SONG_ID = "song_id";
	private static final String COLUMN_SOUND_ID = "sound_id";
	private  static final String COLUMN_OFFLINE_STATUS = "offline_status";
	/**
	 * Arguments are user id, song id and sound id. A row matches on either a positive song_id or a
	 * positive sound_id: with songId 0 and soundId 9, the song branch fails and the row with
	 * sound_id 9 matches.
	 */
	private static final String WHERE_ID_SAME = "(user_id=? AND ((song_id>0 AND song_id=?) or (sound_id>0 AND sound_id=?)))";
	
    public DownloadInfo loading_info_temp;

    @Column(name = COLUMN_LOCAL_PATH)
    public String localPath;

    @Column(name = COLUMN_USER_ID)
    private long userID = LocalUserInfoUtils.getUserID();

    @Column(name = COLUMN_SOURCE_URL)
    public String sourceUrl;

    @Column(name = COLUMN_SONG_ID)
    public long songId;

    @Column(name = COLUMN_SOUND_ID)
    public long soundId = 0;

    @Column(name = COLUMN_DATA)
    public PlayItemBean data;

    @Column(name = COLUMN_OFFLINE_STATUS)
    public int offlineStatus;    
    
    public OfflineMusic()
    {
    }

    /**
     * Builds a pending task from the item; itemBean must not be null.
     */
    public OfflineMusic(PlayItemBean itemBean, String saveFilePath)
    {
    	super();    	
    	
    	songId = itemBean.id;
        soundId = itemBean.soundId;
        data = itemBean;
        localPath = saveFilePath;
        sourceUrl = itemBean.source_url;
        offlineStatus = MyMediaUtils.STATUS_WAIT_DOWNLOAD;
    }

    /**
     * For an existing row only offlineStatus is updated; the new object's path and URL are not
     * written.
     */
    public static void addNewTask(OfflineMusic music)
    {
    	OfflineMusic dbI = get(music.songId, music.soundId);
        if(null == dbI)
        {
        	music.save();
        	MyMediaUtils.invalidCacheOfflineMap();
        	LogUtils.d(TAG, "add new offline music = " + music);
        }   
        else
        {
        	LogUtils.d(TAG, "uodate offline music = " + music);
        	updateTaskStatus(music);
        }
    }
    
    public static void updateTaskStatus(OfflineMusic music)
    {
    	// Writes only offline_status to the rows matched by the current user and the music's ids.
    	new Update(OfflineMusic.class).set("offline_status=?", music.offlineStatus).where(WHERE_ID_SAME, LocalUserInfoUtils.getUserID(), music.songId, music.soundId).execute();
    	
    	MyMediaUtils.invalidCacheOfflineMap();
    }
    
    public static OfflineMusic get(long songId, long soundId)
    {
        // Returns the first of any matching rows, or null when there are none.
        List<OfflineMusic> res = new Select().from(OfflineMusic.class).where(WHERE_ID_SAME, LocalUserInfoUtils.getUserID(), songId, soundId).execute();
        return null != res && res.size() > 0 ? res.get(0) : null;
    }

    public static OfflineMusic get(String localPath, String sourceUrl)
    {
        List<OfflineMusic> res = new Select().from(OfflineMusic.class).where(WHERE_USER_SAME, LocalUserInfoUtils.getUserID()).where("local_path=?", localPath).where("source_url=?", sourceUrl)
                .execute();
        return null != res && res.size() > 0 ? res.get(0) : null;
    }

    public static String getLocalPathBySourceUrl(String sourceUrl)
    {
        java.lang.String localPath = null;
        // Not scoped to a user: any row with this URL can supply the path, and the result is null
        // when none exists.
        OfflineMusic music = new Select().from(OfflineMusic.class).where("source_url=?", sourceUrl).executeSingle();
        if(null != music)
        {
        	localPath = music.localPath;
        }
        
        return localPath;
    }
    
    public static HashMap<String,String> getOfflineUrl2PathMap()
    {
    	HashMap<String,String> ret = new HashMap<String, String>();
    	
    	// Reads finished rows for all users, not just the current one. When two rows share a URL,
    	// the later row in the list overwrites the earlier one in the map.
    	List<OfflineMusic> mm = new Select().from(OfflineMusic.class).where("offline_status=1").execute();
        if(null != mm && !mm.isEmpty())
        {
        	OfflineMusic om = null;
            for (int i = 0, length = mm.size(); i < length; i++)
            {
                om = mm.get(i);
				ret.put(om.sourceUrl, om.localPath);
            }
        }
    	    	
    	return ret;
    }
    
    public static List<OfflineMusic> getDownloadedList()
    {
        return new Select().from(OfflineMusic.class).where("user_id=?", LocalUserInfoUtils.getUserID()).where("offline_status=1").execute();
    }

    public static List<OfflineMusic> getDownloadingList()
    {
        // Every status other than 1 counts as still downloading, including waiting.
        return new Select().from(OfflineMusic.class).where("user_id=?", LocalUserInfoUtils.getUserID()).where("offline_status<>1").execute();
    }

    
    /**
     * 当前用户所有离线记录（含下载中）的数量
     * */
    public static int getOfflineMediaCount()
    {
        // Stays 0 when the cursor is null or has no first row.
        int count = 0;

        String sql = "SELECT COUNT(*) as count FROM " + TABLE + " where " + WHERE_USER_SAME;
        SQLiteDatabase database = ActiveAndroid.getDatabase();
        String[] selectionArgs = new String[]
        { "" + LocalUserInfoUtils.getUserID() };

        // When the database is a SQLiteDatabase the query runs through the instrumentation
        // wrapper; otherwise it calls rawQuery directly.
        Cursor cursor = database instanceof SQLiteDatabase ? NBSSQLiteInstrumentation.rawQuery(database, sql, selectionArgs) : database.rawQuery(sql, selectionArgs);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        LogUtils.d(TAG, "getOfflineMediaCount = " + count);

        return count;
    }
    
    public static void delete( PlayItemBean itemBean )
    {
    	if( null != itemBean )
    	{
    		// Uses the same either-id match as get, so a row matching on song_id or on sound_id is
    		// removed.
    		new Delete().from(OfflineMusic.class).where(WHERE_ID_SAME, LocalUserInfoUtils.getUserID(), itemBean.id, itemBean.soundId).execute(); 
    		
    		MyMediaUtils.invalidCacheOfflineMap();
    	}
    }

	@Override
	public String toString() {
		// Used by the log lines in addNewTask to print a task's ids, path, URL and status.
		String ls = "songId = %s, soundId = %s, localPath = %s, sourceUrl =%s, status = %s";
		return 	String.format(ls, this.songId,this.soundId, this.localPath,this.sourceUrl, this.offlineStatus);
	}
    
    
}
