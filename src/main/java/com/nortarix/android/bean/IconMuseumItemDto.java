/*
 * One row of the icon museum: a title and an English title, an icon, a colour string, a start time
 * in seconds and a list of IconMuseumChannelDto, the type IconMuseumItemAdapter displays. All
 * fields are read-only. To build a java.util.Date from start_dt, multiply by 1000, since Date
 * counts milliseconds.
 */
package com.nortarix.android.bean;

import java.util.List;

public class IconMuseumItemDto extends BaseDto {

    private static final long serialVersionUID = 6418204861421624996L;

    private String title;
    private String en_title;
    private String icon;
    private String color;
    // 秒
    private long start_dt;
    private List<IconMuseumChannelDto> channels;

    public String getTitle() {
        return title;
    }

    public String getEn_title() {
        return en_title;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public long getStart_dt() {
        return start_dt;
    }

    public List<IconMuseumChannelDto> getChannels() {
        return channels;
    }
}
