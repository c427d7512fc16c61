package com.nortarix.android.utils;

import android.content.Context;

import com.nortarix.android.app.SameApplication;

import java.io.File;

/**
 * Subdirectory names end with a slash so they append directly to DOWNLOAD_DIR. For example,
 * DOWNLOAD_DIR + MUSIC_DIR gives "/NortaRix/music/".
 */
public class DownloadUtils {
    public static final String VIDEO_RECORD_DIR = "video_record";

    // 下载文件目录
    public static final String DOWNLOAD_DIR = "/NortaRix/";
    // 临时文件目录
    public static final String TEMP_DIR = "temp/";
    // 音乐目录
    public static final String MUSIC_DIR = "music/";
    // 图片目录
    public static final String IMAGE_DIR = "same/";
    // 日志临时文件目录
    public static final String LOG_DIR = "iamlog/";
    // 截屏文件目录
    public static final String SCREENSHOT_DIR = "screenshot/";

    // 二维码文件目录
    public static final String QR_CODE_DIR = "image/";

    // 下载歌曲完成Action
    public static final String ACTION_DOWNLOAD_SONG_SUCCESS = "action_download_song_success";

    public static final String OFFLINE_DEFAULT_MUSIC_EXTENSION = ".mp3"; // 离线音乐默认后缀

    /**
     * Retrieves the video record temp directory under the application cache dir,
     * creating it if it does not exist.
     *
     * @param context
     * @return the video record temp directory
     */

    public static File getVideoRecordTempDir(Context context) {
        File cache = new File(SameApplication.cacheDir, VIDEO_RECORD_DIR);

        // mkdir() creates only the last level, so SameApplication.cacheDir must already exist. Its
        // result is not checked, and the File is returned either way.
        if (!cache.exists()) {
            cache.mkdir();
        }

        return cache;
    }

}
