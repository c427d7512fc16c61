package com.nortarix.android.utils;

/**
 * Chooses the coarsest unit by strict greater-than tests, so a value exactly on a boundary falls
 * to the finer format.
 */
public class TimeUtils {

    /**
     * 将秒数格式化为天、时分秒或分秒的文字
     */
    public static String timeInterval(long timeInSeconds) {
        String str = "";
        // For example, 86400 gives 24小时0分0秒, 3600 gives 60分0秒, and 90000 gives only 1天, with the
        // remainder dropped.
        if (timeInSeconds > 86400) {
            str = String.format("%d天", timeInSeconds / 86400);
        } else if (timeInSeconds > 3600) {
            str = String.format("%d小时%d分%d秒", timeInSeconds / 3600, timeInSeconds % 3600 / 60, timeInSeconds % 60);
        } else if (timeInSeconds > 60) {
            str = String.format("%d分%d秒", timeInSeconds / 60, timeInSeconds % 60);
        } else {
            str = String.format("%d秒", timeInSeconds);
        }
        return str;
    }

}
