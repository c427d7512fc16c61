/*
 * Holds the settings for posting a video to a channel: speed, duration and file-size limits, video
 * quality, filter, gallery, crop and camera flags, stickers and a play type, plus constants for
 * the allowed values.
 */
package com.nortarix.android.bean;

import java.util.List;

public class ChannelPostingConfigDto extends BaseDto {

    private static final long serialVersionUID = 1971360419337012617L;

    /**
     * These evaluate to -1, 0, 1 and 2, the values for video_quality.
     */
    public static final int VIDEO_QUALITY_LEVEL_ONE = 0 - 1;
    public static final int VIDEO_QUALITY_LEVEL_TWO = 0 - 0;
    public static final int VIDEO_QUALITY_LEVEL_THREE = 0 - (0 - 1);
    public static final int VIDEO_QUALITY_LEVEL_FOUR = 0 - (0 - 2);

    public static final int CAMERA_FRONT = 0;
    public static final int CAMERA_BACK = 1;

    public static final int PLAY_TYPE_NORMAL = 0;
    public static final int PLAY_TYPE_REVERSE = 1;
    /**
     * Evaluates to 2, the value for alternating normal and reverse play in play_type.
     */
    public static final int PLAY_TYPE_SWITCH = 1 + 1;

    public static final String FILTER_ALL = "*";
    public static final String FILTER_BW = "mono";
    public static final String FILTER_RAW = "raw";

    public double speed;
    public int min_duration;
    public int max_duration;
    public int max_file_size;
    public int video_quality;
    public String filter;//"*"/""/"mono"/"raw"
    public int allow_gallery;
    public boolean no_gallery;
    public boolean no_crop;
    public int front_camera;
    public boolean no_front_camera;
    public boolean no_back_camera;
    public boolean no_filter;
    public List<String> sticker_array;
    public int play_type; //0 = normal; 1 = reverse; 2 = switch between normal and reverse

    public ChannelPostingConfigDto() {

    }

    /**
     * @return true if the initial camera is front camera.
     */
    public boolean getInitiallyFrontCamera() {
        // Any nonzero value, such as 1 or -1, gives true; only 0 gives false.
        return this.front_camera != 0;
    }

}
