/*
 * One entry in a check-in channel's history: a moment id, its creation timestamp and the
 * PunchContentDto describing its content.
 */
package com.nortarix.android.bean;

/**
 * 卡片频道 - 打卡记录Item
 * 
 * 
 */
public class CardHistoryItemDto extends BaseDto {

    private static final long serialVersionUID = 3977021643182297482L;

    /** 时刻Id */
    public String id;
    /** 时刻创建时间，时间戳 */
    public long created_at;
    /** 时刻内容，仅type为sense的时候有意义，普通时刻为第一条时刻的内容信息，打卡时刻为打卡时刻信息 */
    public PunchContentDto content;

}
