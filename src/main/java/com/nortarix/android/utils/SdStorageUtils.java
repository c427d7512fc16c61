package com.nortarix.android.utils;

import android.content.Context;
import android.os.Environment;

import com.nortarix.android.R;

import java.io.File;

public class SdStorageUtils {

    private static final String TAG = "SdStorageUtils";

    public static final String DOWNLOAD_DIR = "/NortaRix/";
    public static final String TEMP_DIR = "temp/"; // 临时文件夹
    public static final String LOG_DIR = "iamlog/"; // Log文件夹
    public static final String MUSIC_DIR = "music/";
    public static final String IMAGE_DIR = "same/";
    public static final String QR_CODE_DIR = "image/";

    /**
     * Unlike the other folder names, this one has no trailing slash, so a separator must be added
     * when joining paths with it.
     */
    public static final String VIDEO_RECORD_DIR = "video_record";   //视频录制
    public static final String SCREENSHOT_DIR = "screenshot/"; // 截屏保存目录
    public static final String OFFLINE_DEFAULT_MUSIC_EXTENSION = ".mp3";

    /**
     * The path always ends in "/NortaRix/temp/". It is returned even when mkdirs fails. Failure is
     * only logged, so callers cannot tell.
     */
    public static String getTempDir() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + DOWNLOAD_DIR
                + TEMP_DIR;
        File file = new File(path);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                LogUtils.e(TAG, "sd error");
            }
        }
        return path;
    }

    public static String getTempFile(String fileName) {
        return new File(getTempDir(), fileName).getAbsolutePath();
    }

    /**
     * mkdirs also creates the NortaRix folder when it is missing; this returns null only when
     * creation fails. The toast appears only when formatError is true.
     */
    public static String getDownloadMusicDir(Context ctx, boolean formatError) {
        String saveMusicPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + DOWNLOAD_DIR + MUSIC_DIR;
        File saveMusicFile = new File(saveMusicPath);
        if (!saveMusicFile.exists()) {
            if (!saveMusicFile.mkdirs()) {
                if(formatError) {
                    ToastUtil.showToast(ctx, R.string.msg_err_sd_mkdir_error);
                }
                saveMusicPath = null;
            }
        }
        return saveMusicPath;
    }


}
