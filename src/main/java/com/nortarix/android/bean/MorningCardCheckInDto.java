/*
 * Read-only check-in entry: string id, text and creation time, plus a nested ChannelMediaInfoDto;
 * no setters exist, so nothing in the class changes them.
 */
package com.nortarix.android.bean;

public class MorningCardCheckInDto extends BaseDto {

    private static final long serialVersionUID = 6220373630236679771L;

    private String id;
    private String txt;
    private String created_at;
    private ChannelMediaInfoDto media;

    public String getId() {
        return id;
    }

    public String getTxt() {
        return txt;
    }

    public String getCreated_at() {
        return created_at;
    }

    public ChannelMediaInfoDto getMedia() {
        return media;
    }
}
